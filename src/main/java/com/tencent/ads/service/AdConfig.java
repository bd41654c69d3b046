package com.tencent.ads.service;

/** In-memory SDK settings with defaults. Durations are in seconds. */
public class AdConfig {
    private static final AdConfig INSTANCE = new AdConfig();

    private boolean initialized;
    private boolean useLandingPageActivity;
    private boolean switchOn;

    public static AdConfig getInstance() {
        return INSTANCE;
    }

    public synchronized void init() {
        initialized = true;
    }

    /** Called on every load; settings live in memory, so this only makes sure init ran. */
    public void refresh() {
        if (!initialized) {
            init();
        }
    }

    public int getAdaptor() {
        return 0;
    }

    public boolean useLandingPageActivity() {
        return useLandingPageActivity;
    }

    public void setUseLandingPageActivity(boolean use) {
        useLandingPageActivity = use;
    }

    /** Debug switch turned on by a key sequence. */
    public void setSwitch(boolean on, boolean persist) {
        switchOn = on;
    }

    public boolean isSwitchOn() {
        return switchOn;
    }

    public int getLiveExpireDuration() {
        return 600;
    }

    public int getVodExpireDuration() {
        return 600;
    }

    public int getTrueViewSkipPosition() {
        return 5;
    }

    public boolean isTrueViewEnabled() {
        return true;
    }
}
