/*
 * Mutable holder behind LivesRequest, which AdDataService reads from its worker thread and from
 * the main thread. adType is fixed at construction, and every other field is set by callers
 * through setters.
 */
package com.tencent.ads.common.dataservice.lives.impl;

import com.tencent.ads.common.dataservice.lives.LivesRequest;
import com.tencent.ads.common.dataservice.lives.LivesRequestObserver;
import com.tencent.ads.service.AdMonitor;

import java.util.HashMap;
import java.util.Map;

public class LivesRequestImpl implements LivesRequest {
    private final int adType;
    private String url, requestId;
    /**
     * Starts as an empty HashMap, so callers can put params through getParams without calling
     * setParams. setParams(null) is also handled, since buildUrl skips a null map.
     */
    private Map<String, String> params = new HashMap<>();
    private AdMonitor adMonitor;
    /**
     * Volatile because notifyObserver reads it on the main thread, which may not be the thread
     * that set it.
     */
    private volatile LivesRequestObserver observer;
    private boolean continuePlay, playCacheVideoOffline;

    public LivesRequestImpl(int adType) {
        this.adType = adType;
    }

    @Override public int getAdType() { return adType; }
    @Override public String getUrl() { return url; }
    public void setUrl(String url) { this.url = url; }
    @Override public String getRequestId() { return requestId; }
    public void setRequestId(String requestId) { this.requestId = requestId; }
    @Override public Map<String, String> getParams() { return params; }
    public void setParams(Map<String, String> params) { this.params = params; }
    @Override public AdMonitor getAdMonitor() { return adMonitor; }
    public void setAdMonitor(AdMonitor adMonitor) { this.adMonitor = adMonitor; }
    @Override public LivesRequestObserver getObserver() { return observer; }
    public void setObserver(LivesRequestObserver observer) { this.observer = observer; }
    @Override public boolean isContinuePlay() { return continuePlay; }
    public void setContinuePlay(boolean continuePlay) { this.continuePlay = continuePlay; }
    @Override public boolean isPlayCacheVideoOffline() { return playCacheVideoOffline; }
    public void setPlayCacheVideoOffline(boolean offline) { playCacheVideoOffline = offline; }

    @Override
    public String toString() {
        // Used for logs. For example, type 1 with id "r1" and URL "u" prints LivesRequest[1, r1,
        // u].
        return "LivesRequest[" + adType + ", " + requestId + ", " + url + "]";
    }
}
