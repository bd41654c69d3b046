package com.tencent.ads.videoad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.tencent.ads.Recorder;
import com.tencent.ads.StandInServer;
import com.tencent.ads.service.AdSettings;
import com.tencent.ads.v2.utils.AdAnchorManager;
import com.tencent.ads.v2.PlayerAdView;
import com.tencent.ads.v2.videoad.preroll.PrerollAdView;
import com.tencent.ads.view.AdRequest;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PrerollFailureTest {
    @Rule
    public final StandInServer server = new StandInServer();

    @After
    public void stop() {
        AdSettings.getInstance().setAnchorAdEnabled(false);
        AdAnchorManager.reset();
    }

    @Test
    public void nullRequestAndMiniViewFailWithTheirCodes() {
        Recorder app = new Recorder();
        PrerollAdView view = new PrerollAdView(RuntimeEnvironment.getApplication());
        view.setAdListener(app);
        // A null request fails with 113; a mini view fails with 121 even for a vid that loads
        // elsewhere.
        view.loadAd(null);
        Recorder.waitFor(() -> true);
        assertEquals(Arrays.asList("failed:113"), app.events);

        Recorder mini = new Recorder();
        PrerollAdView miniView = new PrerollAdView(RuntimeEnvironment.getApplication());
        miniView.setAdListener(mini);
        miniView.setMiniView(true);
        miniView.loadAd(new AdRequest("v_preroll", "c1", 1));
        Recorder.waitFor(() -> true);
        assertEquals(Arrays.asList("failed:121"), mini.events);
    }

    /** Waits for the monitor ping that the destroy sends. */
    private void waitForDestroy() {
        Recorder.waitFor(() -> server.requests().stream().anyMatch(r -> r.startsWith("/report?kind=monitor")));
    }

    @Test
    public void noAdForAnUnknownVidFailsOnceAndRemovesTheView() {
        Recorder app = new Recorder();
        // The unknown vid must fail with 120 exactly once, and the view must be detached by the
        // time the destroy's monitor report arrives.
        PrerollAdView view = PrerollPlayTest.show(app, new AdRequest("v_unknown", "c1", 1));
        waitForDestroy();
        assertEquals(Arrays.asList("failed:120"), app.events);
        assertNull(view.getParent());
    }

    @Test
    public void aFailureWhileTheAnchorRequestRunsIsReportedOnceWhenItEnds() {
        AdSettings.getInstance().setAnchorAdEnabled(true);
        Recorder app = new Recorder();
        PrerollAdView view = PrerollPlayTest.show(app, new AdRequest("v_slow_anchor", "c1", 1));
        // The view has already failed while the anchor request still runs, yet failed:120 is held
        // back until the anchor request ends, and it is then reported once.
        Recorder.waitFor(() -> view.mErrorCode != null);
        assertTrue(AdAnchorManager.isRequesting());
        assertFalse(app.has("failed:120"));
        waitForDestroy();
        assertFalse(AdAnchorManager.isRequesting());
        assertEquals(Arrays.asList("failed:120"), app.events);
        assertNull(view.getParent());
    }

    @Test
    public void destroyReleasesTheAnchorRequest() throws Exception {
        AdSettings.getInstance().setAnchorAdEnabled(true);
        Recorder app = new Recorder();
        PrerollAdView view = PrerollPlayTest.show(app, new AdRequest("v_slow_anchor", "c1", 1));
        // Stopping before the anchor answers gives only finished:1. Exactly one adtype=15 request
        // goes out and no offline report follows, and the view reaches DESTROYED without waiting
        // for the anchor request.
        view.stop();
        Thread.sleep(3500); // the anchor answer comes after 3000 ms
        Recorder.waitFor(() -> true);
        assertEquals(Arrays.asList("finished:1"), app.events);
        assertEquals(1, server.requests().stream().filter(r -> r.startsWith("/ad?adtype=15")).count());
        assertFalse(server.requests().stream().anyMatch(r -> r.contains("adtype=15&offline"))); // its report
        assertEquals(PlayerAdView.ViewState.DESTROYED, view.mViewState); // teardown waits for no request
    }
}
