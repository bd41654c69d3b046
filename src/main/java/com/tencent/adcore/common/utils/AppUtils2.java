package com.tencent.adcore.common.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;

import com.tencent.adcore.utility.AdLog;
import com.tencent.ads.data.AdItem;
import com.tencent.ads.data.AppInfoItem;

/** Finds out whether the advertised app is installed and opens it. */
public class AppUtils2 {
    private static final String TAG = "AppUtils2";

    public interface OpenAppListener {
        void onOpenApp(boolean success);
    }

    /** The advertised app is installed and its scheme or package can be launched. */
    public static boolean canOpenAppDirectly(AdItem item, Context context) {
        return item != null && context != null
                && buildIntent(context, item.getOpenAppScheme(), item.getOpenAppPackage()) != null;
    }

    /** The landing page can launch the app, or offers a one-key install of it. */
    public static boolean canOpenApp(AdItem item, Context context) {
        return canOpenAppDirectly(item, context) || isOneKeyInstall(item);
    }

    /** The item offers the app as a download the landing page installs with one tap. */
    public static boolean isOneKeyInstall(AdItem item) {
        AppInfoItem app = item == null ? null : item.getAppInfo();
        return app != null && !TextUtils.isEmpty(app.downloadUrl);
    }

    public static boolean hasNativeUrl(AdItem item) {
        return item != null && !TextUtils.isEmpty(item.getNativeUrl());
    }

    /** The advertised app's package is installed (whether or not it can be launched). */
    public static boolean isAppInstalled(AdItem item, Context context) {
        if (item == null || context == null) {
            return false;
        }
        String pkg = item.getOpenAppPackage();
        if (TextUtils.isEmpty(pkg) && item.getAppInfo() != null) {
            pkg = item.getAppInfo().packageName;
        }
        return isInstalled(context, pkg);
    }

    /** Starts the app by scheme (else by package); tells the listener and returns whether it started. */
    public static boolean openApp(Context context, String scheme, String pkg, String name, OpenAppListener listener) {
        boolean ok = false;
        Intent intent = context == null ? null : buildIntent(context, scheme, pkg);
        if (intent != null) {
            try {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
                ok = true;
            } catch (Throwable t) {
                AdLog.error(TAG, "openApp failed: " + name, t);
            }
        }
        AdLog.debug(TAG, "openApp " + name + " " + scheme + " " + pkg + ": " + ok);
        if (listener != null) {
            listener.onOpenApp(ok);
        }
        return ok;
    }

    private static boolean isInstalled(Context context, String pkg) {
        if (TextUtils.isEmpty(pkg)) {
            return false;
        }
        try {
            context.getPackageManager().getPackageInfo(pkg, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** A launch intent that resolves to an installed activity, or null. */
    private static Intent buildIntent(Context context, String scheme, String pkg) {
        PackageManager pm = context.getPackageManager();
        if (!TextUtils.isEmpty(scheme)) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(scheme));
            if (!TextUtils.isEmpty(pkg)) {
                intent.setPackage(pkg);
            }
            if (intent.resolveActivity(pm) != null) {
                return intent;
            }
        }
        if (isInstalled(context, pkg)) {
            return pm.getLaunchIntentForPackage(pkg);
        }
        return null;
    }
}
