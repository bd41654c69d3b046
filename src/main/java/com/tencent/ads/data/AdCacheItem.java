package com.tencent.ads.data;

import com.tencent.ads.service.AdResponse;
import com.tencent.ads.view.AdRequest;

/** A cached ad: the request it was loaded with and its response. */
public class AdCacheItem {
    private final AdRequest adRequest;
    private final AdResponse adResponse;

    public AdCacheItem(AdRequest adRequest, AdResponse adResponse) {
        this.adRequest = adRequest;
        this.adResponse = adResponse;
    }

    public AdRequest getAdRequest() {
        return adRequest;
    }

    public AdResponse getAdResponse() {
        return adResponse;
    }
}
