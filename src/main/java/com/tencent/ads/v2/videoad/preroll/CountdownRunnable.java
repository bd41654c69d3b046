/*
 * Pushes one countdown value and one skip value to the preroll's view bar when run.
 * PrerollAdView.onCountdown posts it. If the bar is absent, both values are dropped.
 */
package com.tencent.ads.v2.videoad.preroll;

class CountdownRunnable implements Runnable {
    final PrerollAdView preroll;

    private final int countdown;
    private final int skipSeconds;

    CountdownRunnable(PrerollAdView preroll, int countdown, int skipSeconds) {
        this.preroll = preroll;
        this.countdown = countdown;
        this.skipSeconds = skipSeconds;
    }

    @Override
    public void run() {
        if (preroll.mViewBar != null) {
            preroll.mViewBar.setCountdown(countdown);
            preroll.mViewBar.setSkipTime(skipSeconds);
        }
    }
}
