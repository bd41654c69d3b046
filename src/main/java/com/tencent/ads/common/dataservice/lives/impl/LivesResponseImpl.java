/*
 * Immutable pair holding the outcome. AdDataService builds it with a VideoInfo and a null error on
 * success, or with a null result and an ErrorCode on failure.
 */
package com.tencent.ads.common.dataservice.lives.impl;

import com.tencent.ads.common.dataservice.lives.LivesResponse;
import com.tencent.ads.data.VideoInfo;
import com.tencent.ads.view.ErrorCode;

public class LivesResponseImpl implements LivesResponse {
    private final VideoInfo result;
    private final ErrorCode errorCode;

    public LivesResponseImpl(VideoInfo result, ErrorCode errorCode) {
        this.result = result;
        this.errorCode = errorCode;
    }

    @Override public VideoInfo getResult() { return result; }
    @Override public ErrorCode getErrorCode() { return errorCode; }
}
