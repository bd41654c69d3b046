package com.tencent.ads.data;

/** Anchor type names (binding and item "type"); also the key prefixes "TYPE_index". */
public class AdTypes {
    public static final String TSJ = "TSJ";
    public static final String HLS = "HLS";
    public static final String ROLL = "ROLL";
    public static final String VERTICAL = "VERTICAL";
    public static final String PRODUCT = "PRODUCT";
}
