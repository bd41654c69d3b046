package com.tencent.ads.videoad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.TextView;

import com.tencent.adcore.strategy.AdStrategyManager;
import com.tencent.ads.Recorder;
import com.tencent.ads.StandInServer;
import com.tencent.ads.service.AdPlayController;
import com.tencent.ads.v2.videoad.VideoAd;
import com.tencent.ads.v2.videoad.preroll.PrerollAdView;
import com.tencent.ads.view.AdRequest;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class PrerollPlayTest {
    @Rule
    public final StandInServer server = new StandInServer();

    /** Loads the request into a new preroll attached to an activity's layout. */
    static PrerollAdView show(Recorder app, AdRequest request) {
        // The activity is built and set up before the view is made, so the view has a window and
        // content layout to attach to.
        return app.show(new PrerollAdView(Robolectric.buildActivity(Activity.class).setup().get()), request);
    }

    /** The test player reports ms and one poll runs. */
    static void playTo(Recorder app, int ms) {
        // Position is only read when the view polls. The 250 ms of looper time lets one poll run
        // before the caller asserts.
        app.position = ms;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
    }

    @Test
    public void prerollCountsDownToItsEndThenAContinuedPlayFails210() {
        Recorder app = new Recorder();
        PrerollAdView view = show(app, new AdRequest("v_preroll", "c1", 1));
        // The first step of each test waits for app.items to become non-null, because loading
        // finishes off the test thread.
        Recorder.waitFor(() -> app.items != null);
        assertEquals(2, app.items.length);
        // The view bar's second child is taken as the countdown text.
        TextView countdown = (TextView) view.mViewBar.getChildAt(1);
        playTo(app, 0);
        // At 0 ms the countdown shows 25, the full length of both items.
        assertEquals("25", countdown.getText().toString());
        playTo(app, 17400);
        // At 17400 ms, 25000 − 17400 = 7600 ms remain, and the assertion expects that to show as
        // 8.
        assertEquals("8", countdown.getText().toString());
        view.seekVideo(99000);
        view.seekVideo(3000);
        playTo(app, 25000);
        // Only events from "tickers:1" onward are compared, so load-time events before it are
        // ignored. The 99000 seek is expected as 25000, the end shown by the countdown.
        assertEquals(Arrays.asList("tickers:1", "receive:1", "seek:25000", "seek:18000", "finished:1"),
                app.events.subList(app.events.indexOf("tickers:1"), app.events.size()));
        assertNull(view.getParent());
        // Play info for the vid is still held after the ad finished and left the layout. The
        // second load then sees a previd and fails with 210.
        assertNotNull(AdPlayController.getInstance().getPlayInfo("v_preroll"));

        Recorder again = new Recorder();
        AdRequest request = new AdRequest("v_preroll", "c1", 1);
        request.setRequestInfoMap(Collections.singletonMap("previd", "v_before"));
        show(again, request);
        Recorder.waitFor(() -> !again.events.isEmpty());
        assertEquals(Arrays.asList("failed:210"), again.events);
    }

    /** The request id of each request to path, with its query. */
    private List<String[]> requestIds(String path) {
        List<String[]> ids = new ArrayList<>();
        for (String r : server.requests()) {
            // The pattern takes the requestid value after either "?" or "&", up to the next "&".
            Matcher m = Pattern.compile("[?&]requestid=([^&]+)").matcher(r);
            // A request counts only if it starts with the path and carries a request id. Each pair
            // is [id, full request], kept in server arrival order.
            if (r.startsWith(path) && m.find()) ids.add(new String[] {m.group(1), r});
        }
        return ids;
    }

    @Test
    public void aNewLoadOfAVidAsksWithItsOwnRequestIdAndMonitor() {
        Recorder first = new Recorder();
        // With TRUE_VIEW turned off, the first load is expected to fail with code 128. The feature
        // is turned back on only after that failure, so the second load can succeed.
        AdStrategyManager.getInstance().setEnabled(AdStrategyManager.Feature.TRUE_VIEW, false);
        show(first, new AdRequest("v_trueview", "c1", 1));
        Recorder.waitFor(() -> first.has("failed:128"));
        AdStrategyManager.getInstance().setEnabled(AdStrategyManager.Feature.TRUE_VIEW, true);

        Recorder app = new Recorder();
        PrerollAdView view = show(app, new AdRequest("v_trueview", "c1", 1));
        Recorder.waitFor(() -> app.items != null);
        view.skip(VideoAd.SkipCause.USER_SKIP);
        // Monitor reports are sent asynchronously, so the test waits until both loads have
        // reported before reading the request list.
        Recorder.waitFor(() -> requestIds("/report?kind=monitor").size() == 2);
        List<String[]> ads = requestIds("/ad"), monitors = requestIds("/report?kind=monitor");
        assertEquals(2, ads.size());
        // The two loads of the same vid must use different request ids. Each monitor report must
        // carry the id of its own ad request.
        assertNotEquals(ads.get(0)[0], ads.get(1)[0]);
        assertEquals(ads.get(0)[0], monitors.get(0)[0]);
        assertTrue(monitors.get(0)[1].contains("errorcode=128"));
        assertEquals(ads.get(1)[0], monitors.get(1)[0]);
        // The request itself is passed as the failure message, so a failing run shows which query
        // held an error code.
        assertFalse(monitors.get(1)[1], monitors.get(1)[1].contains("errorcode"));
    }

    @Test
    public void aSkipDuringPlayEndsTheAd() {
        Recorder app = new Recorder();
        PrerollAdView view = show(app, new AdRequest("v_download", "c1", 1));
        Recorder.waitFor(() -> app.items != null);
        // Only 3000 ms are played before the skip, well short of the 10 s exposure.
        playTo(app, 3000);
        view.skip(VideoAd.SkipCause.USER_SKIP);
        // One more poll after the skip comes before the finish and the detach are checked.
        playTo(app, 4000);
        assertEquals("finished:1", app.events.get(app.events.size() - 1));
        assertNull(view.getParent());
        // the skip's monitor ping counts the item's seconds, so the 10 s exposure is not yet due
        assertFalse(server.requests().stream().anyMatch(r -> r.contains("tp_exposure_10s")));
    }
}
