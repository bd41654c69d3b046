package com.tencent.adcore.utility;

import android.content.res.Resources;
import android.util.DisplayMetrics;

/** Screen geometry helpers. */
public class AdUtils {
    /** True when a view of this size covers (nearly) the whole screen, in either orientation. */
    public static boolean isFullScreenView(int width, int height) {
        DisplayMetrics dm = Resources.getSystem().getDisplayMetrics();
        int sLong = Math.max(dm.widthPixels, dm.heightPixels);
        int sShort = Math.min(dm.widthPixels, dm.heightPixels);
        if (sShort <= 0) {
            return false;
        }
        return Math.max(width, height) >= sLong * 0.9f && Math.min(width, height) >= sShort * 0.9f;
    }

    /** TV overscan-safe left/right margin: 48 of 540 units of the given height. */
    public static int getHorizontalSafeMargin(int size) {
        return size * 48 / 540;
    }

    /** TV overscan-safe top/bottom margin: 27 of 540 units of the given height. */
    public static int getVerticalSafeMargin(int size) {
        return size * 27 / 540;
    }
}
