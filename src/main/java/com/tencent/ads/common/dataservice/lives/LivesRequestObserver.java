package com.tencent.ads.common.dataservice.lives;

/** Optional observer of a request; told of the outcome after the handler, on the main looper. */
public interface LivesRequestObserver {
    void onRequestDone(LivesRequest request, LivesResponse response);
}
