package com.tencent.ads.common.dataservice;

/** The outcome of a DataRequest. */
public interface DataResponse {
    Object getResult();
}
