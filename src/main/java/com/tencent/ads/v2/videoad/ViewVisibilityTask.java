package com.tencent.ads.v2.videoad;

import android.view.View;

/**
 * Shows or hides the banner view when run. Hiding uses GONE, so the banner also gives up its
 * layout space. Nothing happens if bannerView is null.
 */
class ViewVisibilityTask implements Runnable {
    final BaseVideoAd videoAd;
    private final boolean visible;

    ViewVisibilityTask(BaseVideoAd videoAd, boolean visible) {
        this.videoAd = videoAd;
        this.visible = visible;
    }

    @Override
    public void run() {
        if (videoAd.bannerView != null) {
            if (visible) {
                videoAd.bannerView.setVisibility(View.VISIBLE);
            } else {
                videoAd.bannerView.setVisibility(View.GONE);
            }
        }
    }
}
