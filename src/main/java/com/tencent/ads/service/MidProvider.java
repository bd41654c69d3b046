package com.tencent.ads.service;

import java.util.UUID;

/** Supplies the device mid: a random id kept for the life of the process. */
public class MidProvider {
    private static final MidProvider INSTANCE = new MidProvider();

    private final String mid = UUID.randomUUID().toString().replace("-", "");

    public static MidProvider getInstance() {
        return INSTANCE;
    }

    public String getMid() {
        return mid;
    }
}
