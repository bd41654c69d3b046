/*
 * Receives a request's start and then its finish or failure, each posted to the main looper by
 * AdDataService. An aborted request gets nothing further.
 */
package com.tencent.ads.common.dataservice.lives;

import com.tencent.ads.common.dataservice.DataRequest;
import com.tencent.ads.common.dataservice.DataResponse;

/** Callbacks of AdDataService.execute, all on the main looper. */
public interface LivesRequestHandler {
    void onRequestStart(DataRequest request);

    void onRequestFinish(DataRequest request, DataResponse response);

    void onRequestFailed(DataRequest request, DataResponse response);
}
