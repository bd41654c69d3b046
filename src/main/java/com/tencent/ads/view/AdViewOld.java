/*
 * Only holds the SubType enum of three ad subtypes.
 */
package com.tencent.ads.view;

public class AdViewOld {
    public enum SubType {
        trueview, sponsored, richmedia
    }
}
