package com.tencent.tads.view;

/** Implemented by the host app. */
public interface CommonAdServiceHandler {
    /** An ad finished playing. */
    void onAdPlayFinished(String adId);
}
