package com.tencent.ads.common.dataservice;

/** A request run by AdDataService. */
public interface DataRequest {
    String getUrl();
}
