package com.tencent.ads.v2.videoad;

/**
 * Sets the status text view from the buffer when run, not when constructed, so text appended to
 * the buffer before then is shown.
 */
class TextUpdateTask implements Runnable {
    final BaseVideoAd videoAd;
    private final StringBuffer text;

    TextUpdateTask(BaseVideoAd videoAd, StringBuffer text) {
        this.videoAd = videoAd;
        this.text = text;
    }

    @Override
    public void run() {
        videoAd.statusText.setText(text.toString());
    }
}
