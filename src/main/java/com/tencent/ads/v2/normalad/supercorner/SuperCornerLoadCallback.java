/*
 * LoadCallback for the super corner request: it validates the response items through the view,
 * then either hands the response to the view, notifies the ad listener and finishes loading, or
 * fires the view's failure event.
 */
package com.tencent.ads.v2.normalad.supercorner;

import com.tencent.adcore.utility.AdLog;
import com.tencent.ads.service.AdResponse;
import com.tencent.ads.v2.PlayerAdView;
import com.tencent.ads.v2.utils.loader.LoadCallback;
import com.tencent.ads.view.AdRequest;
import com.tencent.ads.view.ErrorCode;

class SuperCornerLoadCallback implements LoadCallback {

    final SuperCornerView cornerView;
    private final AdRequest request;

    SuperCornerLoadCallback(SuperCornerView cornerView, AdRequest request) {
        this.cornerView = cornerView;
        this.request = request;
    }

    @Override
    public ErrorCode onResponse(AdResponse adResponse) {
        return cornerView.checkAdItems(adResponse.getAdItems());
    }

    @Override
    public void onResponseSuccess(AdResponse adResponse) {
        // Set before the destroyed check, so loading counts as finished even when a destroyed view
        // ignores the response.
        cornerView.isAdLoadingFinished = true;

        if (cornerView.mViewState == PlayerAdView.ViewState.DESTROYED) {
            AdLog.warn(SuperCornerView.TAG, "onCreateFinish: destroyed");
            return;
        }
        cornerView.handlerAdResponse(adResponse);
        if (cornerView.getAdListener() != null) {
            cornerView.getAdListener().onReceiveAd(null, 9);
        }
        // The monitor is marked as no-ad only when no anchor ads were built and the monitor's
        // report list is also empty.
        if (cornerView.anchorAds.size() == 0 && request.getAdMonitor().getReportList()
            .size() == 0) {
            request.getAdMonitor().setNoAd(true);
        }
        cornerView.onLoadFinished();
    }

    @Override
    public void onResponseError(AdResponse adResponse, ErrorCode errorCode) {
        // As on success, the flag is set first and a destroyed view skips the failure event.
        cornerView.isAdLoadingFinished = true;
        if (cornerView.mViewState == PlayerAdView.ViewState.DESTROYED) {
            AdLog.warn(SuperCornerView.TAG, "onCreateFailed: destroyed");
            return;
        }
        cornerView.fireFailedEvent(errorCode);
    }
}
