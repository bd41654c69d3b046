/*
 * Loads anchor bindings through AdAnchorManager and keeps only TSJ-type bindings. Each bound ad
 * item becomes an AnchorAd plus a time window. A checker on the main looper then runs a
 * PlayPositionTask every 500 ms. handleAdPlay takes a play position, starts each window at most
 * once and stops its player at the window's end. anchorAds and windows are parallel lists, rebuilt
 * together in handlerAdResponse. pendingAdCount, together with the windows' started flags, decides
 * in handleAdFailed when the whole view fails. close and doDestroy stop the checker before the
 * players are released.
 */
package com.tencent.ads.v2.normalad.supercorner;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.tencent.adcore.utility.AdLog;
import com.tencent.ads.data.AdItem;
import com.tencent.ads.data.AdTypes;
import com.tencent.ads.data.NewAnchorBindingItem;
import com.tencent.ads.service.AdResponse;
import com.tencent.ads.v2.PlayerAdView;
import com.tencent.ads.v2.utils.AdAnchorManager;
import com.tencent.ads.view.AdRequest;
import com.tencent.ads.view.ErrorCode;
import com.tencent.ads.view.wsj.AdPlayer;
import com.tencent.ads.view.wsj.AnchorAd;

import java.util.ArrayList;
import java.util.List;

/**
 * Super corner ad (type 9): small video ads played in a corner over the app's video. Each anchor
 * starts when the app's play position reaches its open time and stops at its end.
 */
public class SuperCornerView extends PlayerAdView implements SuperCornerAd {

    static final String TAG = "SuperCornerView";
    static final long CHECK_INTERVAL = 500;

    /**
     * Index i here matches index i in windows; handlerAdResponse clears and refills both lists
     * together.
     */
    final List<AnchorAd> anchorAds = new ArrayList<AnchorAd>();
    /** Per anchor, same index as anchorAds: {start ms, end ms, started 0/1}. */
    private final List<long[]> windows = new ArrayList<long[]>();
    /**
     * Incremented in startAd each time a player starts. handleAdFailed returns early while it is
     * above zero.
     */
    int pendingAdCount;
    private final PlayPositionChecker checker = new PlayPositionChecker(this);

    public SuperCornerView(Context context) {
        super(context);
    }

    @Override
    protected void doLoadAd(AdRequest request) {
        super.doLoadAd(request);
        // The anchor request is made only when the base load accepted the request, that is, when
        // no error code was set.
        if (request != null && mErrorCode == null) {
            AdAnchorManager.createAdResponse(request, new SuperCornerLoadCallback(this, request));
        }
    }

    /** Runs on a pool thread: accepts the response when it has ad items. */
    ErrorCode checkAdItems(AdItem[] items) {
        return items != null && items.length > 0 ? null : new ErrorCode(120, "no super corner ad.");
    }

    @Override
    public void handlerAdResponse(AdResponse response) {
        super.handlerAdResponse(response);
        // Players from a previous response are released directly on the calling thread before the
        // lists are rebuilt.
        new ReleaseAdsTask(this).run();
        anchorAds.clear();
        windows.clear();
        pendingAdCount = 0;
        NewAnchorBindingItem[] bindings = response == null ? null : response.getAnchorBindingItems();
        if (bindings == null) {
            return;
        }
        for (NewAnchorBindingItem binding : bindings) {
            // Skips null bindings, bindings without order items, and bindings whose ad type is not
            // TSJ.
            if (binding == null || binding.getOrderItems() == null || !AdTypes.TSJ.equals(binding.getAdType())) {
                continue;
            }
            // Open time is in seconds; items bound to one anchor play one after another from it.
            long start = binding.getOpenTime() * 1000;
            for (NewAnchorBindingItem.OrderItem order : binding.getOrderItems()) {
                AdItem item = order == null ? null : AdAnchorManager.findAdItem(order);
                if (item == null) {
                    continue;
                }
                // Durations are added as ms. Each item's window runs from start to start +
                // duration, and the next item starts at that end. For example, open time 30 with
                // durations 15000 and 10000 gives windows [30000, 45000) and [45000, 55000). An
                // item without a positive duration gets an open end, so any later items on that
                // anchor begin at Long.MAX_VALUE and are never started.
                long end = item.getDuration() > 0 ? start + item.getDuration() : Long.MAX_VALUE;
                anchorAds.add(new AnchorAd(binding, item));
                windows.add(new long[] {start, end, 0});
                start = end;
            }
        }
        AdLog.debug(TAG, "anchor ads: " + anchorAds.size());
    }

    /**
     * Polling starts only when at least one anchor was built; with none, the checker never runs.
     */
    void onLoadFinished() {
        if (!anchorAds.isEmpty()) {
            checker.start();
        }
    }

    /** Starts anchors whose time has come and stops those past their end; curPos in ms. */
    void handleAdPlay(SuperCornerView view, long curPos) {
        for (int i = 0; i < anchorAds.size(); i++) {
            AnchorAd anchor = anchorAds.get(i);
            long[] w = windows.get(i);
            // A playing anchor is stopped once curPos reaches its window end: the player is
            // stopped, its view removed and the anchor marked state 3. startAd sets state 1.
            if (anchor.isPlaying()) {
                if (curPos >= w[1] && anchor.getPlayer() != null) {
                    AdPlayer player = anchor.getPlayer();
                    player.stop();
                    removeView(player.getView());
                    anchor.setPlayer(null);
                    anchor.setPlaying(false);
                    anchor.setState(3);
                }
            } else if (w[2] == 0 && curPos >= w[0] && curPos < w[1]) {
                // The flag is set before startAd, so a start that fails for lack of a factory or a
                // player still counts as started.
                w[2] = 1;
                startAd(anchor);
            }
        }
    }

    private void startAd(AnchorAd anchor) {
        if (adVideoPlayerFactory == null) {
            AdLog.warn(TAG, "no AdVideoPlayerFactory set");
            return;
        }
        AdPlayer player = adVideoPlayerFactory.createAdPlayer(getContext());
        if (player == null) {
            return;
        }
        player.setAdPlayerListener(new SuperCornerPlayListener(this, anchor, player));
        addView(player.getView(), cornerParams());
        anchor.setPlayer(player);
        anchor.setPlaying(true);
        anchor.setState(1);
        pendingAdCount++;
        AdLog.debug(TAG, "play anchor " + anchor.getAnchor().getId());
        player.play(anchor.getAdItem().getVideoUrl());
    }

    private FrameLayout.LayoutParams cornerParams() {
        // The corner player takes a third of this view's width at a 16:9 ratio; for example, width
        // 1080 gives 360 x 202. Before layout, when the width is 0, both sides wrap their content.
        int w = getWidth() > 0 ? getWidth() / 3 : ViewGroup.LayoutParams.WRAP_CONTENT;
        int h = w > 0 ? w * 9 / 16 : ViewGroup.LayoutParams.WRAP_CONTENT;
        return new FrameLayout.LayoutParams(w, h, Gravity.BOTTOM | Gravity.RIGHT);
    }

    /** Called after a player error; fails the view once no ad played and none is left to start. */
    void handleAdFailed(AnchorAd anchor, ErrorCode errorCode) {
        AdLog.warn(TAG, "anchor " + anchor.getAnchor().getId() + " failed: " + errorCode);
        // A failure is only logged while pendingAdCount is positive or any window still has w[2]
        // at 0. The view fails only when both are clear.
        if (pendingAdCount > 0) {
            return;
        }
        for (long[] w : windows) {
            if (w[2] == 0) {
                return;
            }
        }
        fireFailedEvent(errorCode);
    }

    @Override
    protected void showAdView() {
        super.showAdView();
        // Adds itself to the anchor view at match-parent size when it is not already in a parent.
        if (getParent() == null && mAnchor != null) {
            mAnchor.addView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        }
    }

    @Override
    public void close() {
        // The checker stops first so no poll can start a new player during the release. The
        // release is queued on the UI thread here, whereas doDestroy runs it directly.
        checker.stop();
        runOnUiThread(new ReleaseAdsTask(this));
        super.close();
    }

    @Override
    protected void doDestroy() {
        // Skipped when already destroyed, so players and the view are not torn down twice.
        if (mViewState != ViewState.DESTROYED) {
            checker.stop();
            new ReleaseAdsTask(this).run();
            removeAdView();
        }
        super.doDestroy();
    }

    /** Runs PlayPositionTask on the main looper every CHECK_INTERVAL ms while started. */
    public static class PlayPositionChecker implements Runnable {

        final SuperCornerView cornerView;
        private final Handler handler = new Handler(Looper.getMainLooper());
        private final PlayPositionTask task;
        private boolean running;

        PlayPositionChecker(SuperCornerView cornerView) {
            this.cornerView = cornerView;
            this.task = new PlayPositionTask(this, cornerView);
        }

        void start() {
            // A second start while running posts nothing, so only one poll chain exists.
            if (!running) {
                running = true;
                handler.post(this);
            }
        }

        void stop() {
            running = false;
            // Removing callbacks drops the pending delayed run, and the cleared flag stops a run
            // that is already executing from posting again.
            handler.removeCallbacks(this);
        }

        @Override
        public void run() {
            if (running) {
                task.run();
            }
            // running is checked again after the task because the task may have stopped the
            // checker, and a stopped checker must not post itself again.
            if (running) {
                handler.postDelayed(this, CHECK_INTERVAL);
            }
        }
    }
}
