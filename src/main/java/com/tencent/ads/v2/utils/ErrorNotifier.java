/*
 * Wraps one error delivery as a Runnable so it can be handed to a handler or executor. Running it
 * passes the stored response and error code to the listener's onResponseError.
 */
package com.tencent.ads.v2.utils;

import com.tencent.ads.service.AdResponse;
import com.tencent.ads.view.ErrorCode;

class ErrorNotifier implements Runnable {
    final AdResponseTask task;
    private final AdAnchorManager.ResponseListener callback;
    private final AdResponse response;
    private final ErrorCode errorCode;

    ErrorNotifier(AdResponseTask task, AdAnchorManager.ResponseListener callback,
            AdResponse response, ErrorCode errorCode) {
        this.task = task;
        this.callback = callback;
        this.response = response;
        this.errorCode = errorCode;
    }

    @Override
    public void run() {
        callback.onResponseError(response, errorCode);
    }
}
