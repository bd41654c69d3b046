/*
 * Tests SuperCornerView, a corner ad driven by the anchor data for v_anchor, using a fake AdPlayer
 * that the view obtains from a factory. setUp fetches the anchors and installs an AdServiceHandler
 * that records finished ad ids. It then attaches the view to an activity, loads a type-9 ad and
 * moves the app's playback position: at 59000 ms no player exists, and at 60000 ms exactly one has
 * been made. Each test then drives that player's listener or the position, and checks the player
 * view's removal, the finished list and any failure events. tick() advances the main looper so the
 * view's scheduled work sees the new position.
 */
package com.tencent.ads.normalad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.view.View;

import com.tencent.ads.Recorder;
import com.tencent.ads.StandInServer;
import com.tencent.ads.service.AppAdConfig;
import com.tencent.ads.v2.normalad.supercorner.SuperCornerView;
import com.tencent.ads.v2.utils.AdAnchorManager;
import com.tencent.ads.view.AdRequest;
import com.tencent.ads.view.AdServiceHandler;
import com.tencent.ads.view.ErrorCode;
import com.tencent.ads.view.wsj.AdPlayer;
import com.tencent.ads.view.wsj.AdPlayerListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SuperCornerTest {
    /** The app's player: records what it is told; the test drives its listener. */
    static class Player implements AdPlayer {
        final View view;
        /**
         * Set by the view through setAdPlayerListener; tests call onCompletion or onError on it to
         * stand in for the real player.
         */
        AdPlayerListener listener;
        String url;
        /**
         * Set by stop(); tests read it to see that the view released the player.
         */
        boolean stopped;

        Player(Context c) { view = new View(c); }
        public View getView() { return view; }
        public void play(String u) { url = u; }
        public void stop() { stopped = true; }
        public void setAdPlayerListener(AdPlayerListener l) { listener = l; }
    }

    @Rule
    public final StandInServer server = new StandInServer();
    private final Recorder app = new Recorder();
    private final List<Player> players = new ArrayList<>();
    private final List<String> finished = new ArrayList<>();
    private SuperCornerView view;

    @Before
    public void setUp() throws Exception {
        AdAnchorManager.reset();
        // An array so the anonymous callback can write it; either outcome ends the wait, because
        // setUp only needs the anchor request to be over.
        boolean[] done = {false};
        AdAnchorManager.requestAd(new AdRequest("v_anchor", "c1", 1), new AdAnchorManager.RequestCallback() {
            public void onComplete() { done[0] = true; }
            public void onError(ErrorCode e) { done[0] = true; }
        });
        Recorder.waitFor(() -> done[0]);
        AppAdConfig.getInstance().setAdServiceHandler(new AdServiceHandler() {
            public void onAdPlayFinished(String adId) { finished.add(adId); }
            public boolean checkPermission(Context c, String p) { return true; }
            public void requestPermission(Activity a, String p, PermissionHandler h) { }
        });
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        view = new SuperCornerView(activity);
        view.setAdListener(app);
        view.setAdVideoPlayerFactory(c -> { Player p = new Player(c); players.add(p); return p; });
        view.attachTo(activity.findViewById(android.R.id.content));
        view.loadAd(new AdRequest("v_anchor", "c1", 9));
        Recorder.waitFor(() -> app.has("receive:9"));
        // One second before 60000 ms no player is created, and at 60000 ms exactly one is, which
        // pins the anchor's start between the two ticks.
        app.position = 59000;
        tick();
        assertTrue(players.isEmpty());
        app.position = 60000;
        tick();
        assertEquals(1, players.size());
    }

    @After
    public void tearDown() {
        AdAnchorManager.reset();
        AppAdConfig.getInstance().setAdServiceHandler(null);
    }

    private static void tick() {
        // 600 ms of simulated main-looper time, run without real sleeping.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    }

    @Test
    public void anchorTimeStartsThePlayerAndCompletionReportsItFinished() {
        Player p = players.get(0);
        assertTrue(p.url.endsWith("/file/v2004.mp4"));
        assertTrue(p.view.isShown());
        p.listener.onCompletion(p);
        tick();
        assertNull(p.view.getParent());
        assertEquals(List.of("2004"), finished);
        // Moving on to 61000 ms after completion must not create a second player for the same
        // anchor.
        app.position = 61000;
        tick();
        assertEquals(1, players.size());
    }

    @Test
    public void theAnchorsEndStopsItsPlayer() {
        // At 65000 ms the anchor has ended, so its player must be stopped and its view detached
        // without any completion call.
        app.position = 65000;
        tick();
        assertTrue(players.get(0).stopped);
        assertNull(players.get(0).view.getParent());
    }

    @Test
    public void closeReleasesThePlayingAd() {
        view.close();
        tick();
        assertTrue(players.get(0).stopped);
    }

    @Test
    public void playerErrorFailsTheAd() {
        Player p = players.get(0);
        // A player error must fail the whole ad with code 204, detach both the player view and the
        // corner view, and add nothing to the finished list.
        p.listener.onError(p);
        tick();
        assertNull(p.view.getParent());
        assertTrue(app.events.toString(), app.has("failed:204"));
        assertNull(view.getParent());
        assertTrue(finished.isEmpty());
    }
}
