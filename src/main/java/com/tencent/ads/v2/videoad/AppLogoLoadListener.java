/*
 * Stores a downloaded app logo bitmap on the app info item it was created for.
 */
package com.tencent.ads.v2.videoad;

import android.graphics.Bitmap;

import com.tencent.adcore.utility.AdLog;
import com.tencent.ads.data.AppInfoItem;
import com.tencent.ads.service.ImageLoad;

class AppLogoLoadListener implements ImageLoad.LoadListener {
    final BaseVideoAd videoAd;
    private final ImageLoad imageLoader;
    private final AppInfoItem appInfo;

    AppLogoLoadListener(BaseVideoAd videoAd, ImageLoad imageLoader, AppInfoItem appInfo) {
        this.videoAd = videoAd;
        this.imageLoader = imageLoader;
        this.appInfo = appInfo;
    }

    @Override
    public void onReceived(Bitmap bitmap) {
        // A cancelled load or a null bitmap leaves the existing logo untouched, so a result that
        // arrives after cancellation is discarded.
        if (!imageLoader.isCancelled() && bitmap != null) {
            AdLog.debug(BaseVideoAd.TAG, "downloadAppLogo done");
            appInfo.logo = bitmap;
        }
    }
}
