/*
 * Mid-roll video ad that, when AdSettings enables anchor ads, loads its response through
 * AdAnchorManager instead of the base request path and keeps that response's anchor binding items.
 * During playback, handlePing also reports per-creative API and SDK report items, choosing the
 * creative through the first binding's slot for the current ad index. A timeout skips the ad while
 * loading is unfinished. After loading, error code 101 finishes and destroys the ad.
 */
package com.tencent.ads.v2.videoad.midroll;

import android.content.Context;

import com.tencent.adcore.utility.AdLog;
import com.tencent.ads.data.AdItem;
import com.tencent.ads.data.CreativeItem;
import com.tencent.ads.data.NewAnchorBindingItem;
import com.tencent.ads.data.ReportItem;
import com.tencent.ads.service.AdReporter;
import com.tencent.ads.service.AdResponse;
import com.tencent.ads.service.AdSettings;
import com.tencent.ads.v2.utils.AdAnchorManager;
import com.tencent.ads.v2.videoad.BaseVideoAd;
import com.tencent.ads.v2.videoad.VideoAd;
import com.tencent.ads.view.AdRequest;

public class MidrollAd extends BaseVideoAd implements Midroll {
    private static final String TAG = MidrollAd.class.getSimpleName();

    /**
     * Set only by onAnchorResponse with needSticky true. While it is null, findCreativeItem finds
     * no creative and handlePing sends no extra reports.
     */
    NewAnchorBindingItem[] anchorItems;

    public MidrollAd(Context context) {
        super(context);
    }

    @Override
    public void requestAd(AdRequest adRequest) {
        boolean supportAnchorAd = AdSettings.getInstance().isAnchorAdEnabled();
        if (supportAnchorAd) {
            AdLog.debug(TAG, "requestAd -> join anchor ad");
            requestAnchorAd(adRequest);
        } else {
            super.requestAd(adRequest);
        }
    }

    protected void requestAnchorAd(AdRequest adRequest) {
        // MidrollLoadCallback marks loading finished, then routes success to onAnchorResponse and
        // failure to fireFailedEvent.
        AdAnchorManager.createAdResponse(adRequest, new MidrollLoadCallback(this));
        AdLog.debug(TAG, "handlerAnchorAdResponse -> handlerAdResponse");
    }

    public void onAnchorResponse(AdResponse response, boolean needSticky) {
        // The base class handles the response first. Anchor items are replaced only for sticky
        // responses, so a non-sticky one keeps the previous anchorItems.
        super.handlerAdResponse(response);
        if (needSticky) {
            anchorItems = response.getAnchorBindingItems();
        }
    }

    @Override
    public void handlePing(AdRequest adRequest, int adIndex, int position,
            boolean delay, boolean isEnd) {
        super.handlePing(adRequest, adIndex, position, delay, isEnd);

        if (adRequest == null || mAdResponse == null) {
            AdLog.error("no requet or response");
        }

        try {
            AdItem[] adItems = mAdResponse.getAdItems();
            AdItem adItem = null;
            if (adItems != null && adItems.length > 0) {
                // An out-of-range index leaves adItem null, and nothing extra is reported.
                if (adIndex >= 0 && adIndex < adItems.length) {
                    adItem = adItems[adIndex];
                }
            }

            if (adItem != null) {
                CreativeItem creativeItem = findCreativeItem(adItem, adIndex);
                if (creativeItem != null) {
                    if (creativeItem.getApiReportItems() != null) {
                        for (ReportItem ri : creativeItem.getApiReportItems()) {
                            // Sends items not yet marked reported whose time is reached, or all of
                            // them when isEnd is true. At position 15, an item at 10 is sent and
                            // one at 20 waits.
                            if (ri != null && ((position >= ri.getTime()) || isEnd) && !ri.isReported()) {
                                AdLog.debug(TAG, "getCurrentCreativeItem api:"
                                        + adRequest.getZCIndex() + "-" + adIndex + "-" + position
                                        + "-" + adItem.getAdId() + "-" + creativeItem.getId() + "-"
                                        + ri.getTime() + "-" + ri.getUrl());
                                AdReporter.reportApi(ri);
                            }
                        }
                    }

                    if (creativeItem.getSdkReportItems() != null) {
                        for (ReportItem ri : creativeItem.getSdkReportItems()) {
                            // Same rule as the API items, applied to the SDK report list.
                            if (ri != null && ((position >= ri.getTime()) || isEnd) && !ri.isReported()) {
                                AdLog.debug(TAG, "getCurrentCreativeItem sdk:"
                                        + adRequest.getZCIndex() + "-" + adIndex + "-" + position
                                        + "-" + adItem.getAdId() + "-" + creativeItem.getId() + "-"
                                        + ri.getTime() + "-" + ri.getUrl());
                                AdReporter.reportSdk(ri);
                            }
                        }
                    }
                }
            }
        } catch (Throwable e) {
            AdLog.error(TAG, e);
        }
    }

    private CreativeItem findCreativeItem(AdItem adItem, final int index) {
        CreativeItem creativeItem = null;
        NewAnchorBindingItem binding = null;
        // Only the first binding item is consulted; an empty array acts like having no anchor
        // items.
        if (anchorItems != null) {
            if (anchorItems.length == 0) {
                binding = null;
            } else {
                binding = anchorItems[0];
            }
        }

        // The ad index picks the slot, so index 1 needs at least two slots. The slot's creative id
        // then selects the creative within the ad item.
        if (binding != null && binding.getSlots() != null && binding.getSlots().length > index) {
            NewAnchorBindingItem.AnchorSlot slot = binding.getSlots()[index];
            if (slot != null) {
                creativeItem = adItem.getCreativeItem(slot.getCreativeId());
            }
        }
        return creativeItem;
    }

    @Override
    protected void handleTimeout() {
        super.handleTimeout();
        // Before loading finishes, the timeout skips with REQUEST_TIMEOUT. After loading, only
        // error code 101 leads to finishing and destroying here.
        if (!isAdLoadingFinished) {
            skip(VideoAd.SkipCause.REQUEST_TIMEOUT);
        } else {
            if (mErrorCode != null && mErrorCode.getCode() == 101) {
                finishAd(true);
                destroy();
            }
        }
    }
}
