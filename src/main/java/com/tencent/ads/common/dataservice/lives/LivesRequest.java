package com.tencent.ads.common.dataservice.lives;

import com.tencent.ads.common.dataservice.DataRequest;
import com.tencent.ads.service.AdMonitor;

import java.util.Map;

/** An ad request: GET of getUrl() plus the url-encoded params. */
public interface LivesRequest extends DataRequest {
    String getRequestId();

    Map<String, String> getParams();

    int getAdType();

    AdMonitor getAdMonitor();

    LivesRequestObserver getObserver();

    boolean isContinuePlay();

    boolean isPlayCacheVideoOffline();
}
