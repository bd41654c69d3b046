package com.tencent.ads.videoad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.tencent.ads.Recorder;
import com.tencent.ads.utility.RequestUrlHelper;
import com.tencent.ads.v2.videoad.VideoAd;
import com.tencent.ads.v2.videoad.preroll.LinkageAdView;
import com.tencent.ads.view.AdRequest;
import com.tencent.ads.view.linkage.LinkageView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import stubs.AdServer;

@RunWith(RobolectricTestRunner.class)
public class LinkageAdTest {
    private AdServer server;
    private final Recorder app = new Recorder();
    private LinkageAdView view;

    @Before
    public void setUp() throws Exception {
        server = AdServer.start();
        RequestUrlHelper.setServerUrl(server.url());
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        view = new LinkageAdView(activity);
        view.setAdListener(app);
        view.loadAd(new AdRequest("v_linkage", "c1", 1));
        view.attachTo((ViewGroup) activity.findViewById(android.R.id.content));
        Recorder.waitFor(() -> app.has("receive:1"));
        view.play();
        playUntil(() -> app.linkageViews.size() == 1);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static void playUntil(BooleanSupplier cond) {
        Recorder.waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            return cond.getAsBoolean();
        });
    }

    private static boolean shows(LinkageView v, String text) {
        ArrayList<View> found = new ArrayList<>();
        v.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return !found.isEmpty();
    }

    @Test
    public void eachItemSwitchesItsLinkageViewAndTheEndFinishes() {
        app.linkageViews.get(0).performClick();
        Recorder.waitFor(() -> server.requests().stream().anyMatch(r -> r.startsWith("/report?kind=mind") && r.contains("oid=5001")));
        app.position = 15000;
        playUntil(() -> app.linkageViews.size() == 2);
        app.position = 25000;
        playUntil(() -> app.linkageViews.size() == 3);
        app.position = 30000;
        playUntil(() -> app.has("finished:1"));
        app.events.remove("tickers:0");
        assertEquals(Arrays.asList("receive:1", "switch:sku=5001&pos=1", "switch:sku=5002&pos=2",
                "switch:sku=5003", "linkageFinish:1", "finished:1"), app.events);
        assertNull(app.linkageViews.get(2));
        assertTrue(shows(app.linkageViews.get(0), "Linked offer"));
        assertTrue(shows(app.linkageViews.get(1), "Example Shop 2"));
    }

    @Test
    public void skipFinishesTheLinkageBeforeTheAd() {
        view.skip(VideoAd.SkipCause.USER_SKIP);
        Recorder.waitFor(() -> true);
        assertTrue(app.events.toString(), app.events.indexOf("linkageFinish:1") >= 0
                && app.events.indexOf("linkageFinish:1") < app.events.indexOf("finished:1"));
    }
}
