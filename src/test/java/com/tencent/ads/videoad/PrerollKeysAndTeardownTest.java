/*
 * Tests key handling and teardown on a loaded PrerollAdView. Key sequences that start with menu
 * open a secret screen, turn the config switch on, and enable debug logging with a video info
 * text, but only while strategies are present. Teardown must detach the view and send a single
 * monitor report, however often stop and close are called. The After step clears the debug flag
 * and the switch, and restores the strategies captured when the test object was built.
 */
package com.tencent.ads.videoad;

import static android.view.KeyEvent.*;
import static org.junit.Assert.*;

import android.app.Activity;
import android.view.KeyEvent;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.tencent.adcore.strategy.AdStrategyItem;
import com.tencent.adcore.strategy.AdStrategyManager;
import com.tencent.adcore.utility.AdLog;
import com.tencent.ads.Recorder;
import com.tencent.ads.StandInServer;
import com.tencent.ads.service.AdConfig;
import com.tencent.ads.v2.videoad.preroll.PrerollAdView;
import com.tencent.ads.view.AdRequest;
import com.tencent.ads.view.AdSecretView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PrerollKeysAndTeardownTest {
    @Rule
    public final StandInServer server = new StandInServer();
    private final Recorder app = new Recorder();
    private PrerollAdView view;
    private FrameLayout parent;
    /**
     * Captured at construction, before any test empties the strategies, so tearDown can restore
     * them.
     */
    private final List<AdStrategyItem> shipped = AdStrategyManager.getInstance().getStrategies(0, 1, null, null);

    @Before
    public void loadAndAttach() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        view = app.show(new PrerollAdView(activity), new AdRequest("v_preroll", "c1", 1));
        parent = (FrameLayout) view.getParent();
        Recorder.waitFor(() -> app.has("receive:1"));
    }

    @After
    public void tearDown() {
        AdLog.debugEnabled = false;
        AdConfig.getInstance().setSwitch(false, false);
        AdStrategyManager.getInstance().setStrategies(shipped);
    }

    /** Presses and releases the keys; returns whether the last press was consumed. */
    private boolean keys(int... codes) {
        boolean consumed = false;
        for (int code : codes) {
            // Only the down event's result is kept, so the return value says whether the last
            // key's press was consumed.
            consumed = view.onKeyEvent(new KeyEvent(ACTION_DOWN, code));
            view.onKeyEvent(new KeyEvent(ACTION_UP, code));
        }
        Recorder.waitFor(() -> true);
        return consumed;
    }

    private Object lastChild() {
        return view.getChildAt(view.getChildCount() - 1);
    }

    @Test
    public void keySequencesOpenTheSecretScreenFlipTheSwitchAndDebug() {
        // A lone center key is not consumed.
        assertFalse(keys(KEYCODE_DPAD_CENTER));
        // Menu, up, down, up, down opens AdSecretView as the top child and pauses the app; center
        // is then consumed on that screen, and back closes it and resumes the app.
        assertTrue(keys(KEYCODE_MENU, KEYCODE_DPAD_UP, KEYCODE_DPAD_DOWN, KEYCODE_DPAD_UP, KEYCODE_DPAD_DOWN));
        assertTrue(app.has("pause"));
        assertTrue(lastChild() instanceof AdSecretView);
        assertTrue(keys(KEYCODE_DPAD_CENTER));
        assertTrue(keys(KEYCODE_BACK));
        assertTrue(app.has("resume"));
        assertFalse(lastChild() instanceof AdSecretView);

        // Menu, left, right, left, right turns the config switch on.
        assertTrue(keys(KEYCODE_MENU, KEYCODE_DPAD_LEFT, KEYCODE_DPAD_RIGHT, KEYCODE_DPAD_LEFT, KEYCODE_DPAD_RIGHT));
        assertTrue(AdConfig.getInstance().isSwitchOn());
        // Menu, up, up, down, down enables debug logging and shows a visible TextView that
        // contains the vid.
        assertTrue(keys(KEYCODE_MENU, KEYCODE_DPAD_UP, KEYCODE_DPAD_UP, KEYCODE_DPAD_DOWN, KEYCODE_DPAD_DOWN));
        assertTrue(AdLog.debugEnabled);
        boolean shown = false;
        for (int i = 0; i < view.getChildCount(); i++) {
            if (view.getChildAt(i) instanceof TextView t && t.isShown() && t.getText().toString().contains("vid: v_preroll")) {
                shown = true;
            }
        }
        assertTrue("video info shown", shown);

        // With no strategies and a fresh load, even the menu key is no longer consumed.
        AdStrategyManager.getInstance().setStrategies(Collections.emptyList());
        view.loadAd(new AdRequest("v_preroll", "c1", 1));
        assertFalse(keys(KEYCODE_MENU));
    }

    @Test
    public void closeRemovesTheViewOnceAndDestroyRunsOnce() throws Exception {
        // stop() must detach the view and report finished exactly once.
        view.stop();
        Recorder.waitFor(() -> view.getParent() == null);
        assertEquals(1, app.events.stream().filter("finished:1"::equals).count());
        // Further close and stop calls after teardown must not add a second monitor report; the
        // 300 ms sleep gives a late duplicate time to arrive before counting.
        view.close();
        view.stop();
        Recorder.waitFor(() -> server.requests().stream().anyMatch(r -> r.contains("kind=monitor")));
        Thread.sleep(300);
        assertEquals(1, server.requests().stream().filter(r -> r.contains("kind=monitor")).count());
    }
}
