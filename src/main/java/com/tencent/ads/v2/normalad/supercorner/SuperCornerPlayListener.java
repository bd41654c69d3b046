/*
 * Per-anchor player callbacks that keep the anchor's state and playing flag in step with its
 * player: completion posts a task and reports the finished ad to the service handler, losing the
 * surface removes the player view, and an error posts a task, lowers the pending count and reports
 * the anchor as failed.
 */
package com.tencent.ads.v2.normalad.supercorner;

import com.tencent.adcore.utility.AdLog;
import com.tencent.ads.view.ErrorCode;
import com.tencent.ads.view.wsj.AdPlayer;
import com.tencent.ads.view.wsj.AdPlayerListener;
import com.tencent.ads.view.wsj.AnchorAd;
import com.tencent.ads.service.AppAdConfig;

class SuperCornerPlayListener implements AdPlayerListener {

    final SuperCornerView cornerView;
    private final AnchorAd anchor;
    private final AdPlayer adPlayer;

    SuperCornerPlayListener(SuperCornerView cornerView, AnchorAd anchor, AdPlayer adPlayer) {
        this.cornerView = cornerView;
        this.anchor = anchor;
        this.adPlayer = adPlayer;
    }

    @Override
    public void onCompletion(final AdPlayer player) {
        AdLog.debug(SuperCornerView.TAG, "superCornerView(anchor: " + anchor.getAnchor()
            .getId() + ") play - onCompletion");
        // View.post queues OnCompletionTask to run later on the view's thread, after the state
        // changes below have been made.
        cornerView.post(new OnCompletionTask(this, adPlayer));
        if (AppAdConfig.getInstance()
            .getAdServiceHandler() != null) {
            AppAdConfig.getInstance()
                .getAdServiceHandler()
                .onAdPlayFinished(anchor.getAdItem()
                    .getAdId());
        }
        // Completion sets state 3, while surface loss and errors reset to 0.
        anchor.setState(3);
        anchor.setPlaying(false);
    }

    @Override
    public void onSurfaceTextureDestroyed(AdPlayer player) {
        AdLog.warn(SuperCornerView.TAG, "superCornerView(anchor: " + anchor.getAnchor()
            .getId() + ") play - onSurfaceTextureDestroyed");
        cornerView.removeView(adPlayer.getView());
        anchor.setState(0);
        anchor.setPlaying(false);
    }

    @Override
    public void onError(final AdPlayer player) {
        AdLog.warn(SuperCornerView.TAG, "superCornerView(anchor: " + anchor.getAnchor()
            .getId() + ") play - onError");
        cornerView.post(new OnErrorTask(this, adPlayer));
        anchor.setState(0);
        anchor.setPlaying(false);
        // One fewer anchor ad remains pending once this one has failed.
        cornerView.pendingAdCount--;
        cornerView.handleAdFailed(anchor, new ErrorCode(204, "player played ad failed."));
    }
}
