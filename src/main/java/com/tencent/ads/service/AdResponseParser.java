package com.tencent.ads.service;

import android.text.TextUtils;

import com.tencent.ads.common.dataservice.lives.LivesRequest;
import com.tencent.ads.data.AdItem;
import com.tencent.ads.data.NewAnchorBindingItem;
import com.tencent.ads.data.VideoInfo;
import com.tencent.ads.view.AdRequest;
import com.tencent.ads.view.ErrorCode;

/** Turns a parsed body into the AdResponse of a request. */
public class AdResponseParser {
    private final AdRequest adRequest;

    public AdResponseParser(AdRequest adRequest) {
        this.adRequest = adRequest;
    }

    /**
     * Fails with 103 without a body and 120 when it has neither ads nor anchor bindings. Items
     * without an index get their 1-based position; a request without an id takes the live one's.
     */
    public AdResponse parse(LivesRequest request, VideoInfo info) throws AdException {
        if (info == null) {
            throw new AdException(new ErrorCode(103, "parse error"));
        }
        AdItem[] items = info.getAdItems();
        NewAnchorBindingItem[] anchors = info.getAnchorBindingItems();
        if ((items == null || items.length == 0) && (anchors == null || anchors.length == 0)) {
            throw new AdException(new ErrorCode(120, "no ad"));
        }
        for (int i = 0; items != null && i < items.length; i++) {
            if (items[i].getIndex() == 0) {
                items[i].setIndex(i + 1);
            }
        }
        if (adRequest != null && request != null && TextUtils.isEmpty(adRequest.getRequestId())) {
            adRequest.setRequestId(request.getRequestId());
        }
        return new AdResponse(adRequest, info);
    }
}
