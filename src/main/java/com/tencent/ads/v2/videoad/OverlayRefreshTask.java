/*
 * Rebuilds the corner overlay ad for the current ad item. It always tears down any existing
 * overlay view first. Then, if the current item carries an overlay, it records the overlay's id,
 * type and ratio on the monitor and adds a new full-size OverlayAdView.
 */
package com.tencent.ads.v2.videoad;

import android.widget.FrameLayout;

import com.tencent.ads.data.AdItem;
import com.tencent.ads.utility.DeviceUtils;
import com.tencent.ads.v2.view.OverlayAdView;

class OverlayRefreshTask implements Runnable {
    final BaseVideoAd videoAd;

    OverlayRefreshTask(BaseVideoAd videoAd) {
        this.videoAd = videoAd;
    }

    @Override
    public void run() {
        // Clearing first means an item without an overlay leaves no stale view from the previous
        // item.
        if (videoAd.overlayAdView != null) {
            videoAd.overlayAdView.release();
            videoAd.removeView(videoAd.overlayAdView);
            videoAd.overlayAdView = null;
        }
        // Guards mAdIndex against the item array, e.g. index 2 with two items creates no overlay.
        if (videoAd.mAdResponse != null
                && videoAd.mAdResponse.getAdItems().length > videoAd.mAdIndex) {
            AdItem adItem = videoAd.mAdResponse.getAdItems()[videoAd.mAdIndex];
            if (adItem.getOverlayItem() != null) { // 如果有角标广告，则显示角标广告
                videoAd.mAdMonitor.setOverlayAdId(adItem.getAdId());
                videoAd.mAdMonitor.overlayInfo.overlayType = adItem.getOverlayItem().type.ordinal();
                // Stored as an integer percentage: 0.25f becomes 25, and the cast truncates 0.255f
                // to 25.
                videoAd.mAdMonitor.overlayInfo.overlayRatio = (int) (adItem.getOverlayItem().ratio * 100.0f);
                videoAd.overlayAdView = new OverlayAdView(videoAd.getContext(),
                            adItem.getOverlayItem(), DeviceUtils.getDisplayMode(videoAd
                                            .getContext()),
                            videoAd.mAdMonitor, videoAd,
                            videoAd.getVideoAdServieHandler());
                // Without an anchor, the overlay is told so before it is attached.
                if (videoAd.mAnchor == null) {
                    videoAd.overlayAdView.onNoAnchor();
                }
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT);
                videoAd.addView(videoAd.overlayAdView, params);
            }
        }
    }
}
