/*
 * Routes the result of a rich media index fetch. A fetched index path is shown as an MRAID view
 * with the rich media subtype. On failure, skipOnFailure decides between skipping the current ad
 * item and showing fallbackPath.
 */
package com.tencent.ads.v2.videoad;

import com.tencent.adcore.utility.AdLog;
import com.tencent.ads.utility.RichMediaCache;
import com.tencent.ads.view.AdViewOld;

/**
 * Handles the rich media index fetch. Both outcomes send MSG_RICH_MEDIA_DONE to the UI handler
 * before the ad view is shown or skipped.
 */
class RichMediaCallback implements RichMediaCache.IndexListener {
    final BaseVideoAd videoAd;
    private final boolean autoStart;
    private final boolean skipOnFailure;
    /**
     * Shown only when the fetch fails and skipOnFailure is false.
     */
    private final String fallbackPath;

    RichMediaCallback(BaseVideoAd videoAd, boolean autoStart, boolean skipOnFailure, String fallbackPath) {
        this.videoAd = videoAd;
        this.autoStart = autoStart;
        this.skipOnFailure = skipOnFailure;
        this.fallbackPath = fallbackPath;
    }

    @Override
    public void onIndexFetched(String indexPath) {
        AdLog.debug(BaseVideoAd.TAG, "fetch index path: " + indexPath);
        // Only the first ad item (index 0) clears richMediaLoading; later items leave the flag as
        // it is.
        if (videoAd.mAdIndex == 0) {
            videoAd.richMediaLoading = false;
        }
        videoAd.uiHandler.sendEmptyMessage(BaseVideoAd.MSG_RICH_MEDIA_DONE);
        AdLog.debug(BaseVideoAd.TAG, "generate path succeed, showMraidAdView");
        // The rich media subtype is set only on success, so the fallback path keeps whatever
        // mSubType was already set.
        videoAd.mSubType = AdViewOld.SubType.richmedia;
        videoAd.showMraidAdView(indexPath, autoStart, videoAd, null);
    }

    @Override
    public void onIndexFailed() {
        videoAd.uiHandler.sendEmptyMessage(BaseVideoAd.MSG_RICH_MEDIA_DONE);
        AdLog.debug(BaseVideoAd.TAG, "isSkipCurRichMedia: " + skipOnFailure);
        if (skipOnFailure) {
            AdLog.debug(BaseVideoAd.TAG, "fetch index failed, skip current ad item");
            // Nothing is shown for this item; skipCurrentAdItem takes over.
            videoAd.skipCurrentAdItem();
        } else {
            AdLog.debug(BaseVideoAd.TAG, "generate path failed, showMraidAdView");
            videoAd.showMraidAdView(fallbackPath, autoStart, videoAd, null);
        }
    }
}
