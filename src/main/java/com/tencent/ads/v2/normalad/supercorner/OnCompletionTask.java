/*
 * Holds the play listener and the player so the view removal can run later. It reaches the corner
 * view through the listener's cornerView field and changes no anchor state.
 */
package com.tencent.ads.v2.normalad.supercorner;

import com.tencent.ads.view.wsj.AdPlayer;

/** Removes a finished player's view from the corner view. */
class OnCompletionTask implements Runnable {

    private final SuperCornerPlayListener listener;
    private final AdPlayer player;

    OnCompletionTask(SuperCornerPlayListener listener, AdPlayer player) {
        this.listener = listener;
        this.player = player;
    }

    @Override
    public void run() {
        listener.cornerView.removeView(player.getView());
    }
}
