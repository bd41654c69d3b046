/*
 * A process-wide singleton holding the anchor-ad switch, which changes only through its setter,
 * plus fixed interval and duration values returned as constants.
 */
package com.tencent.ads.service;

/** In-memory ad settings. Intervals and durations are in seconds. */
public class AdSettings {
    private static final AdSettings INSTANCE = new AdSettings();

    /**
     * Starts false, so anchor ads stay off until setAnchorAdEnabled(true).
     */
    private boolean anchorAdEnabled;

    public static AdSettings getInstance() {
        return INSTANCE;
    }

    public boolean isAnchorAdEnabled() {
        return anchorAdEnabled;
    }

    public void setAnchorAdEnabled(boolean enabled) {
        anchorAdEnabled = enabled;
    }

    public int getLiveContinueInterval() {
        return 300;
    }

    public int getVodContinueInterval() {
        return 300;
    }

    public int getTrueViewMinDuration() {
        return 5;
    }

    public int getFeedsPlayThreshold() {
        return 5;
    }
}
