/*
 * Delivers a playback position to the ad's position listener when run. If no listener is set at
 * that moment, the update is dropped.
 */
package com.tencent.ads.v2.videoad;

class PositionNotifyTask implements Runnable {
    final BaseVideoAd videoAd;
    private final int position;

    PositionNotifyTask(BaseVideoAd videoAd, int position) {
        this.videoAd = videoAd;
        this.position = position;
    }

    @Override
    public void run() {
        if (videoAd.positionListener != null) {
            videoAd.positionListener.onPositionUpdate(position);
        }
    }
}
