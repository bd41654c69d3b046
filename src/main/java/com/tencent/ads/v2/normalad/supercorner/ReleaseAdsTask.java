/*
 * Runnable that stops each playing anchor ad's player, resets the anchor's state to 0, detaches
 * the player's view from the corner view and clears the anchor's player reference.
 */
package com.tencent.ads.v2.normalad.supercorner;

import com.tencent.ads.view.wsj.AnchorAd;

class ReleaseAdsTask implements Runnable {

    final SuperCornerView cornerView;

    ReleaseAdsTask(SuperCornerView cornerView) {
        this.cornerView = cornerView;
    }

    @Override
    public void run() {
        for (AnchorAd anchor : cornerView.anchorAds) {
            // Anchors that are not playing, or have no player, are left untouched.
            if (!anchor.isPlaying() || anchor.getPlayer() == null) {
                continue;
            }
            anchor.getPlayer()
                .stop();
            anchor.setState(0);
            if (anchor.getPlayer() != null) {
                cornerView.removeView(anchor.getPlayer()
                    .getView());
            }
            anchor.setPlayer(null);
        }
    }
}
