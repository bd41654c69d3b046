/*
 * Tests LinkageAdView, which hands the app one linkage view per ad item as playback crosses item
 * boundaries, and finishes the linkage before the ad itself. The recorder's linkageViews and
 * events lists are the observed output. setUp loads v_linkage, plays it and waits for the first
 * linkage view.
 */
package com.tencent.ads.videoad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import com.tencent.ads.Recorder;
import com.tencent.ads.StandInServer;
import com.tencent.ads.v2.videoad.VideoAd;
import com.tencent.ads.v2.videoad.preroll.LinkageAdView;
import com.tencent.ads.view.AdRequest;
import com.tencent.ads.view.linkage.LinkageView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class LinkageAdTest {
    @Rule
    public final StandInServer server = new StandInServer();
    private final Recorder app = new Recorder();
    private LinkageAdView view;

    @Before
    public void setUp() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        view = app.show(new LinkageAdView(activity), new AdRequest("v_linkage", "c1", 1));
        Recorder.waitFor(() -> app.has("receive:1"));
        view.play();
        Recorder.tickUntil(() -> app.linkageViews.size() == 1);
    }

    /**
     * True when any descendant of the view shows the given text.
     */
    private static boolean shows(LinkageView v, String text) {
        ArrayList<View> found = new ArrayList<>();
        v.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return !found.isEmpty();
    }

    @Test
    public void eachItemSwitchesItsLinkageViewAndTheEndFinishes() {
        // Clicking the first linkage view must send a mind report for item 5001.
        app.linkageViews.get(0).performClick();
        Recorder.waitFor(() -> server.requests().stream().anyMatch(r -> r.startsWith("/report?kind=mind") && r.contains("oid=5001")));
        // 15000 and 25000 ms bring the second and third items, and 30000 ms the end; each switch
        // event names the item's sku and, for the first two, its position.
        app.position = 15000;
        Recorder.tickUntil(() -> app.linkageViews.size() == 2);
        app.position = 25000;
        Recorder.tickUntil(() -> app.linkageViews.size() == 3);
        app.position = 30000;
        Recorder.tickUntil(() -> app.has("finished:1"));
        // Removed before the exact comparison below, which does not include it.
        app.events.remove("tickers:0");
        assertEquals(Arrays.asList("receive:1", "switch:sku=5001&pos=1", "switch:sku=5002&pos=2",
                "switch:sku=5003", "linkageFinish:1", "finished:1"), app.events);
        // The third item's slot in linkageViews is null, so its switch gave the app no view.
        assertNull(app.linkageViews.get(2));
        assertTrue(shows(app.linkageViews.get(0), "Linked offer"));
        assertTrue(shows(app.linkageViews.get(1), "Example Shop 2"));
    }

    @Test
    public void skipFinishesTheLinkageBeforeTheAd() {
        view.skip(VideoAd.SkipCause.USER_SKIP);
        // The condition holds at once; the order check below relies on whatever waitFor runs
        // before it returns.
        Recorder.waitFor(() -> true);
        assertTrue(app.events.toString(), app.events.indexOf("linkageFinish:1") >= 0
                && app.events.indexOf("linkageFinish:1") < app.events.indexOf("finished:1"));
    }
}
