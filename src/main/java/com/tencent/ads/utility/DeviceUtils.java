/*
 * Decides from a Context whether the player is in full-screen display mode.
 */
package com.tencent.ads.utility;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.view.WindowManager;

public class DeviceUtils {
    /** True when the player is shown full screen: landscape, or a full-screen activity window. */
    public static boolean getDisplayMode(Context context) {
        if (context == null) {
            return false;
        }
        if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            return true;
        }
        // Only an Activity has a window whose flags can be read. A portrait application context
        // therefore yields false.
        return context instanceof Activity && ((Activity) context).getWindow() != null
                && (((Activity) context).getWindow().getAttributes().flags
                & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0;
    }
}
