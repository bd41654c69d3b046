/*
 * Forwards clicks on the video ad to BaseVideoAd.handleClick. A click is dropped with a warning
 * when clicking is disabled, and dropped quietly while isClickBusy is set.
 */
package com.tencent.ads.v2.videoad;

import android.view.View;

import com.tencent.adcore.utility.AdLog;

class AdClickListener implements View.OnClickListener {
    final BaseVideoAd videoAd;

    AdClickListener(BaseVideoAd videoAd) {
        this.videoAd = videoAd;
    }

    @Override
    public void onClick(View view) {
        if (!videoAd.mIsEnableClick) {
            AdLog.warn(BaseVideoAd.TAG, "doClick failed because mIsEnableClick is false !");
            return;
        }
        if (!videoAd.isClickBusy) {
            videoAd.handleClick();
        }
    }
}
