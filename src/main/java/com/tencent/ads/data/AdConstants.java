package com.tencent.ads.data;

public class AdConstants {
    /** AdItem.getType() of a sponsored ad. */
    public static final String TYPE_SPONSORED = "SPONSORED";
}
