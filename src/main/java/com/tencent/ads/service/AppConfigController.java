package com.tencent.ads.service;

/** Holder of app-level configuration; the views only keep a reference to it. */
public class AppConfigController {
    private static final AppConfigController INSTANCE = new AppConfigController();

    public static AppConfigController getInstance() {
        return INSTANCE;
    }
}
