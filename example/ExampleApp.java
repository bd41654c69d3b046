/*
 * Drives the ad SDK end to end under Robolectric. The test starts an AdServer, points
 * RequestUrlHelper at it, and builds a PlayerActivity whose frame the ad views attach to. Player
 * serves as both the ad listener and the service handler, and it sets the flags that waitFor polls
 * while background HTTP finishes and the main looper is idled. Play time is
 * SystemClock.uptimeMillis, which advances only when play idles the looper. A preroll run covers
 * the countdown and a landing page click. A second run lets the anchor ticker list decide whether
 * a super corner ad loads, and the server's logged requests are printed last.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.tencent.ads.data.AdItem;
import com.tencent.ads.data.AdTickerInfo;
import com.tencent.ads.service.AdSettings;
import com.tencent.ads.service.AppAdConfig;
import com.tencent.ads.utility.RequestUrlHelper;
import com.tencent.ads.v2.PlayerAdView;
import com.tencent.ads.v2.normalad.supercorner.SuperCornerView;
import com.tencent.ads.v2.videoad.preroll.PrerollAdView;
import com.tencent.ads.view.AdListener;
import com.tencent.ads.view.AdRequest;
import com.tencent.ads.view.AdServiceHandler;
import com.tencent.ads.view.ErrorCode;
import com.tencent.ads.view.wsj.AdPlayer;
import com.tencent.ads.view.wsj.AdPlayerListener;

import java.time.Duration;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.AdServer;

/** A video app that embeds the ads, run under Robolectric against the stand-in ad server. */
@RunWith(RobolectricTestRunner.class)
public class ExampleApp {

    /** The app's screen: a player area that the ads attach to. */
    public static class PlayerActivity extends Activity {
        /**
         * Set in onCreate, so it exists only after the activity has been set up.
         */
        FrameLayout playerArea;

        @Override
        protected void onCreate(Bundle state) {
            super.onCreate(state);
            // Assigns the frame and installs it in one step, so playerArea is non-null once
            // setup() returns.
            setContentView(playerArea = new FrameLayout(this));
        }
    }

    /** The app's player. Its clock is the main looper's, so idling the looper plays it. */
    static class Player implements AdListener, AdServiceHandler {
        /**
         * The view that the landing page callbacks pause and resume; start sets it, so start must
         * run before a landing page can open.
         */
        PlayerAdView ad;
        boolean received, finished, superCorner;
        /**
         * origin is the clock time at play position 0; pausedAt is the clock time of the pause, or
         * -1 while playing.
         */
        long origin, pausedAt = -1;

        void start(PlayerAdView view) { ad = view; origin = SystemClock.uptimeMillis(); }
        /**
         * Position is the current clock (or the pause time) minus origin. With origin 1000 and a
         * pause at 17000, it stays 16000 until resume.
         */
        public int reportPlayPosition() { return (int) ((pausedAt >= 0 ? pausedAt : SystemClock.uptimeMillis()) - origin); }
        /**
         * Logs the live position first, then freezes it at the current clock.
         */
        public void onPauseApplied() { say("onPauseApplied: player pauses at " + reportPlayPosition()); pausedAt = SystemClock.uptimeMillis(); }
        /**
         * Moves origin forward by the paused span so the position continues from where it froze: a
         * pause at 17000 and a resume at 20000 shift origin by 3000. Expects a prior
         * onPauseApplied so that pausedAt holds a clock time.
         */
        public void onResumeApplied() { origin += SystemClock.uptimeMillis() - pausedAt; pausedAt = -1; say("onResumeApplied: player resumes at " + reportPlayPosition()); }
        public void onReceiveAd(AdItem[] items, int adType) {
            received = true;
            say("onReceiveAd type " + adType + (items == null ? "" : ", " + items.length + " items:"));
            // A null item array is logged without a count and iterated as empty.
            for (AdItem i : items == null ? new AdItem[0] : items) {
                say("  ad " + i.getAdId() + ", " + i.getDuration() + " ms, " + i.getVideoUrl());
            }
        }
        /**
         * Failure also sets finished, so a failed load ends the waits and the preroll loop just as
         * a finish does.
         */
        public void onFailed(ErrorCode e) { say("onFailed " + e.getCode() + " " + e.getMsg()); finished = true; }
        public void onAdFinished(int adType) { say("onAdFinished type " + adType + " at " + reportPlayPosition()); finished = true; }
        public void onLandingViewWillPresent() { say("onLandingViewWillPresent"); }
        public void onLandingViewPresented() { say("onLandingViewPresented: the app pauses the ad"); ad.pause(); }
        public void onLandingViewClosed() { say("onLandingViewClosed: the app resumes the ad"); ad.resume(); }
        public void onVolumeChanged(boolean mute) { say("onVolumeChanged " + mute); }
        public void onSeekAd(int position) { say("onSeekAd " + position); }
        public void onGetTickerInfoList(ArrayList<AdTickerInfo> list) {
            StringBuilder s = new StringBuilder("onGetTickerInfoList:");
            for (AdTickerInfo t : list) {
                s.append(" type ").append(t.getType()).append(" at ").append(t.getTime()).append(" s;");
                // Records whether any ticker entry has type 9, the same number later passed as the
                // ad type of the super corner request.
                superCorner |= t.getType() == 9;
            }
            say(s.toString());
        }
        public Object onCustomCommand(String command, Object arg) { return null; }
        // AdServiceHandler: the app's services for the ads
        public void onAdPlayFinished(String adId) { say("onAdPlayFinished ad " + adId + " at " + reportPlayPosition()); }
        /**
         * Grants every permission check, and completes every permission request at once.
         */
        public boolean checkPermission(Context c, String permission) { return true; }
        public void requestPermission(Activity a, String permission, PermissionHandler h) { h.success(); }
    }

    /** The app's small player for super corner ads: a clip ends after five seconds. */
    class CornerPlayer implements AdPlayer, Runnable {
        /**
         * Its message queue times the clip on the main looper, so the clip advances only as the
         * test idles the looper.
         */
        final View view;
        AdPlayerListener listener;

        CornerPlayer(Context context) { view = new View(context); }
        public View getView() { return view; }
        public void setAdPlayerListener(AdPlayerListener l) { listener = l; }
        /**
         * Schedules run after 5000 ms of looper time, so the clip ends only when the test idles
         * that far.
         */
        public void play(String url) { say("corner player: play " + url + " at " + main.reportPlayPosition()); view.postDelayed(this, 5000); }
        /**
         * Removes the pending completion, so a stopped clip never reports onCompletion.
         */
        public void stop() { say("corner player: stop at " + main.reportPlayPosition()); view.removeCallbacks(this); }
        public void run() { say("corner player: clip ended at " + main.reportPlayPosition()); listener.onCompletion(this); }
    }

    /**
     * Shared with CornerPlayer for its logged positions, and registered as the app-wide service
     * handler in the second scenario.
     */
    final Player main = new Player();

    static void say(String s) { System.out.println(s); }

    /** Lets background work (HTTP) finish while the main looper runs. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Polls at most 500 times with 20 ms sleeps, about 10 s. On timeout it returns silently
        // and the caller goes on with whatever flags are set.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            // Idling runs main-looper tasks posted by background threads, such as HTTP result
            // callbacks; sleeping alone would not deliver them.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Advances the Robolectric clock by ms and runs everything that comes due, which moves
     * Player's position and the ad's timers.
     */
    static void play(long ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); }

    static void tap(Activity activity, String text) {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        // Clicks only the first view showing the text, and throws if none does.
        found.get(0).performClick();
    }

    static WebView findPage(View v) {
        WebView w = v instanceof WebView ? (WebView) v : null;
        // Depth-first search that stops at the first WebView, so the earliest one in child order
        // wins.
        for (int i = 0; w == null && v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            w = findPage(((ViewGroup) v).getChildAt(i));
        }
        return w;
    }

    @Test
    public void run() throws Exception {
        AdServer server = AdServer.start();
        // Must run before any ad loads so that requests go to this test's server.
        RequestUrlHelper.setServerUrl(server.url());
        AdSettings.getInstance().setAnchorAdEnabled(true);
        PlayerActivity activity = Robolectric.buildActivity(PlayerActivity.class).setup().get();

        say("== video v_preroll: its preroll ad");
        Player player = new Player();
        PrerollAdView preroll = new PrerollAdView(activity);
        preroll.setAdListener(player);
        preroll.loadAd(new AdRequest("v_preroll", "c_example", 1));
        preroll.attachTo(activity.playerArea);
        // Waits for either ad data or a failure; start then sets origin so the position counts
        // from this point.
        waitFor(() -> player.received || player.finished);
        player.start(preroll);
        String countdown = "countdown:";
        boolean clicked = false;
        // Each pass records the countdown text and then advances one second, until onAdFinished or
        // onFailed sets finished.
        while (!player.finished) {
            // Takes the second child of the ad's bar as the countdown label, so it depends on that
            // child order.
            countdown += " " + ((TextView) preroll.mViewBar.getChildAt(1)).getText();
            // The click happens once, on the first pass at or past 16000 ms.
            if (!clicked && player.reportPlayPosition() >= 16000) {
                clicked = true;
                say(countdown);
                countdown = "countdown after the click:";
                say("the user clicks the ad at " + player.reportPlayPosition());
                tap(activity, "了解详情");
                WebView page = findPage(activity.getWindow().getDecorView());
                say("landing page: " + (page == null ? null : shadowOf(page).getLastLoadedUrl()));
                // Three seconds on the landing page; if onPauseApplied ran, Player's position
                // stays frozen over this span.
                play(3000);
                say("the user closes the landing page");
                tap(activity, "×");
            }
            play(1000);
        }
        say(countdown);

        say("== video v_anchor: no preroll ad; the anchor request brings a super corner ad");
        // Set before loading so that permission and play-finished callbacks reach main.
        AppAdConfig.getInstance().setAdServiceHandler(main);
        PrerollAdView none = new PrerollAdView(activity);
        none.setAdListener(main);
        none.loadAd(new AdRequest("v_anchor", "c_example", 1));
        none.attachTo(activity.playerArea);
        // superCorner is read once finished is set, so only ticker lists delivered by then count.
        waitFor(() -> main.finished);
        if (main.superCorner) {
            SuperCornerView corner = new SuperCornerView(activity);
            corner.setAdListener(main);
            corner.setAdVideoPlayerFactory(c -> new CornerPlayer(c));
            // Ad type 9 matches the ticker type that set superCorner.
            corner.loadAd(new AdRequest("v_anchor", "c_example", 9));
            corner.attachTo(activity.playerArea);
            waitFor(() -> main.received);
            main.start(corner);
            say("the main video plays");
            // Seventy seconds of looper time drive the corner ad and the CornerPlayer clips.
            play(70000);
            say("the main video is at " + main.reportPlayPosition());
        }
        // A real-time pause that lets background requests reach the server before its log is read.
        Thread.sleep(500);
        say("== requests the stand-in received:");
        for (String r : server.requests()) {
            // Shortens ad requests to adtype and vid: /ad?x=1&adtype=1&y=2&vid=v_preroll&z=3
            // becomes /ad?adtype=1&vid=v_preroll (ad request). A request without adtype before
            // &vid= is left unchanged.
            r = r.startsWith("/ad?") ? r.replaceAll("\\?.*(adtype=\\d+).*(&vid=[^&]*).*", "?$1$2 (ad request)") : r;
            // Lines longer than 90 characters are cut to 90 and marked with an ellipsis.
            say("  " + (r.length() > 90 ? r.substring(0, 90) + "..." : r));
        }
        server.stop();
    }
}
