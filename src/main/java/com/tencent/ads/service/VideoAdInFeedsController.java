package com.tencent.ads.service;

/** Tells the app when an in-feeds video ad has played past the feeds threshold. */
public enum VideoAdInFeedsController {
    INSTANCE;

    private Runnable listener;

    public void setListener(Runnable listener) {
        this.listener = listener;
    }

    public void onPlayThresholdReached() {
        Runnable l = listener;
        if (l != null) {
            l.run();
        }
    }
}
