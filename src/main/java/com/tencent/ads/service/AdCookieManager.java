package com.tencent.ads.service;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;

/** Installs a process-wide cookie store so ad requests and pings keep server cookies. */
public class AdCookieManager {
    private static final AdCookieManager INSTANCE = new AdCookieManager();

    public static AdCookieManager getInstance() {
        return INSTANCE;
    }

    public synchronized void init() {
        if (CookieHandler.getDefault() == null) {
            CookieHandler.setDefault(new CookieManager(null, CookiePolicy.ACCEPT_ALL));
        }
    }
}
