/*
 * Plays the host app's part in Robolectric tests. Every listener callback appends a short string
 * such as "finished:<adType>" to events, and the received items, tickers and linkage views are
 * kept. reportPlayPosition answers with whatever the test last stored in position. The static
 * helpers drive the main looper until a condition holds and fail after ten seconds. show makes the
 * recorder the listener before loading and attaching, so callbacks from the load are recorded.
 */
package com.tencent.ads;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.FrameLayout;

import com.tencent.ads.data.AdItem;
import com.tencent.ads.data.AdTickerInfo;
import com.tencent.ads.v2.PlayerAdView;
import com.tencent.ads.view.AdRequest;
import com.tencent.ads.view.ErrorCode;
import com.tencent.ads.view.linkage.LinkageAdListener;
import com.tencent.ads.view.linkage.LinkageView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The app's side in tests: records every callback and reports the play position it is given. */
public class Recorder implements LinkageAdListener {
    public final List<String> events = new ArrayList<>();
    public final List<LinkageView> linkageViews = new ArrayList<>();
    public AdItem[] items;
    public ArrayList<AdTickerInfo> tickers;
    public int position;

    /** Runs the main looper until the condition holds (background work may need a moment). */
    public static void waitFor(BooleanSupplier condition) {
        // The deadline is wall-clock time; the real sleeps between idles give background threads
        // time to post results.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
        // One last idle after the condition holds runs anything posted meanwhile.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits with the clock running, for work on delayed messages such as the play position poll. */
    public static void tickUntil(BooleanSupplier condition) {
        waitFor(() -> {
            // Each round moves the looper clock 200 ms forward, so a message delayed by 1000 ms
            // runs by the fifth round.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            return condition.getAsBoolean();
        });
    }

    /** Loads the request into the view, built on an activity, attached to a new layout of it. */
    public <V extends PlayerAdView> V show(V view, AdRequest request) {
        FrameLayout root = new FrameLayout(view.getContext());
        ((Activity) view.getContext()).setContentView(root);
        view.setAdListener(this);
        view.loadAd(request);
        view.attachTo(root);
        return view;
    }

    public boolean has(String event) { return events.contains(event); }

    public void onReceiveAd(AdItem[] items, int adType) { this.items = items; events.add("receive:" + adType); }
    public void onFailed(ErrorCode errorCode) { events.add("failed:" + errorCode.getCode()); }
    public void onAdFinished(int adType) { events.add("finished:" + adType); }
    public void onLandingViewWillPresent() { events.add("landingWillPresent"); }
    public void onLandingViewPresented() { events.add("landingPresented"); }
    public void onLandingViewClosed() { events.add("landingClosed"); }
    public int reportPlayPosition() { return position; }
    public void onPauseApplied() { events.add("pause"); }
    public void onResumeApplied() { events.add("resume"); }
    public void onVolumeChanged(boolean isMute) { events.add("mute:" + isMute); }
    public void onSeekAd(int position) { events.add("seek:" + position); }
    public void onGetTickerInfoList(ArrayList<AdTickerInfo> list) { tickers = list; events.add("tickers:" + list.size()); }
    /**
     * Records the command and its argument as "command:arg" and always returns null, so a command
     * that expects a result gets none.
     */
    public Object onCustomCommand(String command, Object arg) { events.add(command + ":" + arg); return null; }
    public void onFinishAd(int adType) { events.add("linkageFinish:" + adType); }
    public void onSwitchAd(int adType, String params, LinkageView view) { linkageViews.add(view); events.add("switch:" + params); }
}
