package com.tencent.ads.service;

/** Checked on every load: makes sure the settings are initialised. */
public class AdStateChecker {
    private static final AdStateChecker INSTANCE = new AdStateChecker();

    public static AdStateChecker getInstance() {
        return INSTANCE;
    }

    public void check() {
        AdConfig.getInstance().refresh();
    }
}
