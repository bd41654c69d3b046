/*
 * A Robolectric test for a skippable preroll. It loads v_trueview through PrerollPlayTest's show
 * and drives playback with its playTo helper. A tap on the skip text before the skip point must
 * not end the ad, and a tap after it must. The test then waits for a monitor report marked
 * tvskipped=1.
 */
package com.tencent.ads.videoad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.tencent.ads.Recorder;
import com.tencent.ads.StandInServer;
import com.tencent.ads.v2.videoad.preroll.PrerollAdView;
import com.tencent.ads.view.AdRequest;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PrerollTrueViewTest {

    @Rule
    public final StandInServer server = new StandInServer();

    @Test
    public void skipIsRefusedBeforeTheSkipPointAndDoneAfterIt() {
        Recorder app = new Recorder();
        PrerollAdView view = PrerollPlayTest.show(app, new AdRequest("v_trueview", "c1", 1));
        Recorder.waitFor(() -> app.items != null);
        PrerollPlayTest.playTo(app, 1000);
        // The view bar's third child is the skip text, and its first child is the sponsored label.
        TextView skip = (TextView) view.mViewBar.getChildAt(2);
        assertEquals(View.VISIBLE, view.mViewBar.getChildAt(0).getVisibility()); // sponsored
        // At 1000 ms the skip text starts with 4, the seconds left before the skip point.
        assertTrue(skip.getText().toString().startsWith("4"));
        skip.performClick();
        // Playing on to 5200 ms passes the skip point. The earlier refused tap must not have been
        // queued, so the ad is still unfinished.
        PrerollPlayTest.playTo(app, 5200);
        assertFalse(app.has("finished:1"));
        skip.performClick();
        // The finish is checked only after a monitor request appears, because the skip's report
        // travels through the server asynchronously.
        Recorder.waitFor(() -> server.requests().stream().anyMatch(r -> r.contains("kind=monitor")));
        assertTrue(app.has("finished:1"));
        assertTrue(server.requests().stream().anyMatch(r -> r.contains("kind=monitor") && r.contains("tvskipped=1")));
    }
}
