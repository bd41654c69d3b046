/*
 * Restores the ad's volume state when its window becomes visible again and a mute is waiting to be
 * undone.
 */
package com.tencent.ads.v2.videoad;

import com.tencent.adcore.utility.AdLog;

class WindowVisibilityTask implements Runnable {
    final BaseVideoAd videoAd;

    WindowVisibilityTask(BaseVideoAd videoAd) {
        this.videoAd = videoAd;
    }

    @Override
    public void run() {
        AdLog.debug(BaseVideoAd.TAG, "onWindowVisibilityChanged - visible, volumeMuteTobeRecover:"
                + videoAd.volumeMuteTobeRecover);
        // Either flag triggers changeVolumeState(true), but only volumeMuteTobeRecover is cleared
        // here.
        if (videoAd.volumeMuteTobeRecover || videoAd.pendingVisibleRecover) {
            videoAd.changeVolumeState(true);
            videoAd.volumeMuteTobeRecover = false;
        }
    }
}
