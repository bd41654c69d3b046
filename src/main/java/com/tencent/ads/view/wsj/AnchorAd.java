/*
 * Pairs an anchor binding with its ad item, both fixed at construction, and keeps mutable play
 * state beside them: the player assigned later, a playing flag and an integer state. Nothing here
 * links the flag to the state, so callers set each one.
 */
package com.tencent.ads.view.wsj;

import com.tencent.ads.data.AdItem;
import com.tencent.ads.data.NewAnchorBindingItem;

/** Play state of one super-corner anchor ad. State: 0 idle, 3 completed. */
public class AnchorAd {
    private final NewAnchorBindingItem anchor;
    private final AdItem adItem;
    private AdPlayer player;
    private boolean playing;
    /**
     * Starts at 0, which is idle.
     */
    private int state;

    public AnchorAd(NewAnchorBindingItem anchor, AdItem adItem) {
        this.anchor = anchor;
        this.adItem = adItem;
    }

    public NewAnchorBindingItem getAnchor() {
        return anchor;
    }

    public AdItem getAdItem() {
        return adItem;
    }

    public AdPlayer getPlayer() {
        return player;
    }

    public void setPlayer(AdPlayer player) {
        this.player = player;
    }

    public boolean isPlaying() {
        return playing;
    }

    public void setPlaying(boolean playing) {
        this.playing = playing;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }
}
