/*
 * Connects AdAnchorManager's response events to a MidrollAd. Success and error both first set
 * isAdLoadingFinished, which MidrollAd.handleTimeout checks. Success then passes the response on
 * as sticky, and error fires the failure event.
 */
package com.tencent.ads.v2.videoad.midroll;

import com.tencent.ads.service.AdResponse;
import com.tencent.ads.v2.utils.AdAnchorManager;
import com.tencent.ads.view.ErrorCode;

class MidrollLoadCallback implements AdAnchorManager.ResponseListener {
    final MidrollAd midrollAd;

    MidrollLoadCallback(MidrollAd midrollAd) {
        this.midrollAd = midrollAd;
    }

    @Override
    public ErrorCode onResponse(AdResponse response) {
        // Returning null adds no error code at this stage.
        return null;
    }

    @Override
    public void onResponseSuccess(AdResponse response) {
        midrollAd.isAdLoadingFinished = true;
        midrollAd.onAnchorResponse(response, true);
    }

    @Override
    public void onResponseError(AdResponse response, ErrorCode errorCode) {
        midrollAd.isAdLoadingFinished = true;
        midrollAd.fireFailedEvent(errorCode);
    }
}
