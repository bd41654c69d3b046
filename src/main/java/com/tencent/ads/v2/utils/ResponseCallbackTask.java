/*
 * Delivers a successful response; AdResponseTask posts it to the main looper, so onResponseSuccess
 * runs on the main thread.
 */
package com.tencent.ads.v2.utils;

import com.tencent.ads.service.AdResponse;

class ResponseCallbackTask implements Runnable {

    final AdResponseTask task;
    private final AdAnchorManager.ResponseListener listener;
    private final AdResponse response;

    ResponseCallbackTask(AdResponseTask task, AdAnchorManager.ResponseListener listener, AdResponse response) {
        this.task = task;
        this.listener = listener;
        this.response = response;
    }

    @Override
    public void run() {
        listener.onResponseSuccess(response);
    }
}
