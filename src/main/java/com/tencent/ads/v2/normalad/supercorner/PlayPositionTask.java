/*
 * Runnable that reads the current playback position from the view's ad listener and hands it to
 * handleAdPlay once the ad request has finished; otherwise it only logs a warning.
 */
package com.tencent.ads.v2.normalad.supercorner;

import com.tencent.adcore.utility.AdLog;

class PlayPositionTask implements Runnable {

    final SuperCornerView.PlayPositionChecker checker;
    private final SuperCornerView cornerView;

    PlayPositionTask(SuperCornerView.PlayPositionChecker checker, SuperCornerView cornerView) {
        this.checker = checker;
        this.cornerView = cornerView;
    }

    @Override
    public void run() {
        if (cornerView == null || cornerView.getAdListener() == null) {
            AdLog.warn(SuperCornerView.TAG,"moviwPos: adlistener not set");
            return;
        }
        long curPos = cornerView.getAdListener()
            .reportPlayPosition();
        // The loading flag is read on the checker's view, not on cornerView, while both views take
        // part in the handleAdPlay call.
        if (checker.cornerView.isAdLoadingFinished) {
            try {
                checker.cornerView.handleAdPlay(cornerView, curPos);
            } catch (Throwable throwable) {
                AdLog.error(SuperCornerView.TAG, "handlerAdPlay failed", throwable);
            }
        } else {
            AdLog.warn(SuperCornerView.TAG, "super corner request not ok");
        }
    }
}
