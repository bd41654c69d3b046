package com.tencent.ads.common.dataservice.lives;

import com.tencent.ads.common.dataservice.DataResponse;
import com.tencent.ads.data.VideoInfo;
import com.tencent.ads.view.ErrorCode;

/** Result of a LivesRequest: the parsed VideoInfo on success, the ErrorCode on failure. */
public interface LivesResponse extends DataResponse {
    @Override
    VideoInfo getResult();

    ErrorCode getErrorCode();
}
