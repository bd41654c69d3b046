/*
 * Static helpers shared by the ad views: app context and screen metrics, URL parsing and
 * rewriting, blocking and background file downloads, app install and launch, toasts and asset
 * images. initParams must run before the helpers that read CONTEXT, sDensity or sHeight. Until
 * then those helpers return null, empty values or defaults, or do nothing. Background downloads
 * run on the shared pool, and each state is both broadcast with DOWNLOAD_ACTION and posted to the
 * listener on the main thread. downloadFile writes to a .tmp sibling and then renames it, so a
 * file at the final path holds a complete body.
 */
package com.tencent.ads.utility;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Toast;

import com.tencent.adcore.utility.AdLog;
import com.tencent.adcore.utility.ThreadPools;
import com.tencent.ads.data.AdTypes;
import com.tencent.ads.data.AppInfoItem;
import com.tencent.ads.service.AdResponse;
import com.tencent.ads.view.AdRequest;

import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class Utils {
    private static final String TAG = "Utils";
    public static final String DOWNLOAD_ACTION = "com.tencent.qqlive.tad.download.taddownloadmanager";
    /**
     * These values travel in the "state" extra of each DOWNLOAD_ACTION broadcast and in
     * DownloadListener calls. A started download reports DOWNLOADING first, then one of the other
     * two.
     */
    public static final int STATE_DOWNLOADING = 1, STATE_DOWNLOADED = 2, STATE_FAILED = 3;

    /** Application context, set by initParams. */
    public static Context CONTEXT;
    /**
     * Stays 1 until initParams replaces it with the display density.
     */
    public static float sDensity = 1f;
    /** Long side of the screen in pixels. */
    public static int sHeight;

    /**
     * Volatile, so a value set on one thread is seen by others without locking. It starts true.
     */
    private static volatile boolean enableAdJump = true;
    /**
     * Guarded by its own monitor in both setInterceptedHosts and isIntercepted. Hosts are stored
     * as given but lookups use the lower-cased host, so only lower-case entries can match.
     */
    private static final Set<String> interceptedHosts = new HashSet<>();

    public interface DownloadListener {
        void onDownloadStateChanged(String url, String savePath, int state);
    }

    /** Must run first: keeps the app context and the screen metrics. */
    public static void initParams(Context context) {
        if (context == null) {
            return;
        }
        // The application context outlives any Activity passed in. The passed context is kept only
        // when it returns no application context.
        Context app = context.getApplicationContext();
        CONTEXT = app != null ? app : context;
        DisplayMetrics dm = CONTEXT.getResources().getDisplayMetrics();
        sDensity = dm.density;
        // Takes the long side regardless of orientation: a 1080x2340 screen gives 2340 in both
        // portrait and landscape.
        sHeight = Math.max(dm.widthPixels, dm.heightPixels);
    }

    public static Activity getActivity(View view) {
        Context c = view == null ? null : view.getContext();
        // Walks the wrapper chain, because a view's context can be a ContextThemeWrapper around
        // the Activity. A chain with no Activity ends at a non-wrapper context and returns null.
        while (c instanceof ContextWrapper) {
            if (c instanceof Activity) {
                return (Activity) c;
            }
            c = ((ContextWrapper) c).getBaseContext();
        }
        return null;
    }

    public static boolean isHttpUrl(String url) {
        String u = url == null ? "" : url.trim().toLowerCase();
        return u.startsWith("http://") || u.startsWith("https://");
    }

    /** Downloads app.downloadUrl into the app's files dir off the UI thread, reporting each state. */
    public static void doDownload(Context context, AppInfoItem app, final DownloadListener listener, int adType,
            String clickUrl) {
        final String url = app == null ? null : app.downloadUrl;
        // A missing app or context, or a non-http URL, reports FAILED at once with a null path.
        // With a null context there is no broadcast either.
        if (context == null || !isHttpUrl(url)) {
            notifyDownload(context, listener, url, null, STATE_FAILED);
            return;
        }
        final Context ctx = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        // Naming the file by package makes repeat downloads of one app overwrite the same file.
        // Without a package the hex of the URL's hashCode is used, giving for example 1a2b3c.apk
        // under files/ad_download.
        String name = TextUtils.isEmpty(app.packageName) ? Integer.toHexString(url.hashCode()) : app.packageName;
        final File file = new File(new File(ctx.getFilesDir(), "ad_download"), name + ".apk");
        final String path = file.getAbsolutePath();
        AdLog.debug(TAG, "doDownload adType: " + adType + ", url: " + url + " -> " + path);
        // DOWNLOADING is broadcast and posted before the pool task is queued, so it arrives ahead
        // of the final state.
        notifyDownload(ctx, listener, url, path, STATE_DOWNLOADING);
        ThreadPools.getInstance().getExecutor().execute(() ->
                notifyDownload(ctx, listener, url, path, downloadFile(url, file) ? STATE_DOWNLOADED : STATE_FAILED));
    }

    private static void notifyDownload(Context ctx, final DownloadListener listener, final String url,
            final String path, final int state) {
        // The broadcast goes out even when no listener is given, so receivers of DOWNLOAD_ACTION
        // still see every state.
        if (ctx != null) {
            Intent intent = new Intent(DOWNLOAD_ACTION);
            intent.putExtra("url", url);
            intent.putExtra("savePath", path);
            intent.putExtra("state", state);
            ctx.sendBroadcast(intent);
        }
        if (listener != null) {
            new Handler(Looper.getMainLooper()).post(() -> listener.onDownloadStateChanged(url, path, state));
        }
    }

    /** Blocking GET of url into dest (written whole or not at all). */
    public static boolean downloadFile(String url, File dest) {
        HttpURLConnection conn = null;
        File tmp = new File(dest.getPath() + ".tmp");
        try {
            File dir = dest.getParentFile();
            if (dir != null && !dir.isDirectory() && !dir.mkdirs()) {
                return false;
            }
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(30000);
            // Any status outside 200–299 fails before the temp file is created: 404 / 100 is 4,
            // not 2.
            if (conn.getResponseCode() / 100 != 2) {
                return false;
            }
            try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(tmp)) {
                byte[] buf = new byte[8192];
                // Copies in 8 KB chunks until read signals the end of the stream.
                for (int n; (n = in.read(buf)) > 0; ) {
                    out.write(buf, 0, n);
                }
            }
            // The old file is deleted first, and the rename then moves the finished temp file into
            // place. If either step fails, the result is false.
            return (!dest.exists() || dest.delete()) && tmp.renameTo(dest);
        } catch (Exception e) {
            AdLog.warn(TAG, "download failed: " + url + " " + e);
            // Removes a partly written temp file after an error.
            tmp.delete();
            return false;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /** Installed, with at least versionCode when that is positive. */
    public static boolean isAppInstalled(Context context, String pkg, int versionCode) {
        if (context == null || TextUtils.isEmpty(pkg)) {
            return false;
        }
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(pkg, 0);
            // A versionCode of 0 or below only checks that the package is present. With 120
            // installed, a required 100 passes and a required 130 fails.
            return info != null && (versionCode <= 0 || info.versionCode >= versionCode);
        } catch (Exception e) {
            return false;
        }
    }

    public static void startApp(Context context, String pkg) {
        try {
            // The intent is null when the package is absent or has no launcher activity, and then
            // nothing starts.
            Intent intent = context.getPackageManager().getLaunchIntentForPackage(pkg);
            if (intent != null) {
                // NEW_TASK lets a non-Activity context start the activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
        } catch (Exception e) {
            AdLog.warn(TAG, "startApp failed: " + pkg + " " + e);
        }
    }

    public static void installApp(String installPath, String appName) {
        if (CONTEXT == null || TextUtils.isEmpty(installPath) || !new File(installPath).isFile()) {
            return;
        }
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // A file URI with the package-archive MIME type asks the system to open the APK in its
            // installer.
            intent.setDataAndType(Uri.fromFile(new File(installPath)), "application/vnd.android.package-archive");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            CONTEXT.startActivity(intent);
        } catch (Exception e) {
            AdLog.warn(TAG, "installApp failed: " + appName + " " + e);
        }
    }

    public static void downloadApp(AppInfoItem app) {
        // Uses the stored context with no listener and ad type 0, so progress is reported only
        // through the broadcast.
        doDownload(CONTEXT, app, null, 0, null);
    }

    public static void setInterceptedHosts(String... hosts) {
        synchronized (interceptedHosts) {
            interceptedHosts.clear();
            if (hosts != null) {
                interceptedHosts.addAll(Arrays.asList(hosts));
            }
        }
    }

    /** True when the URL's host is in the intercepted list (empty by default). */
    public static boolean isIntercepted(String url) {
        String host = url == null ? null : Uri.parse(url).getHost();
        synchronized (interceptedHosts) {
            // The lower-cased host is compared. A URL without a host, such as a relative path,
            // never matches.
            return host != null && interceptedHosts.contains(host.toLowerCase());
        }
    }

    /** The URL itself for a non-web scheme (deep link), else null. */
    public static String makeNativeUrl(String url) {
        if (TextUtils.isEmpty(url) || isHttpUrl(url) || !url.contains(":")) {
            return null;
        }
        return url;
    }

    public static String addParamsAfterUrl(String url, String kv) {
        if (TextUtils.isEmpty(url) || TextUtils.isEmpty(kv)) {
            return url;
        }
        // Parameters go before any fragment: "a?x=1#top" with "y=2" becomes "a?x=1&y=2#top".
        int hash = url.indexOf('#');
        String fragment = hash >= 0 ? url.substring(hash) : "";
        String base = hash >= 0 ? url.substring(0, hash) : url;
        // With no query, "?" is added. A base ending in "?" or "&" needs no separator; otherwise
        // "&" joins the parts.
        String sep = !base.contains("?") ? "?" : base.endsWith("?") || base.endsWith("&") ? "" : "&";
        return base + sep + kv + fragment;
    }

    public static void unignoreableException(String msg, Throwable t) {
        AdLog.error(TAG, msg, t);
    }

    public static void shortToast(final String msg) {
        final Context ctx = CONTEXT;
        if (ctx == null || msg == null) {
            return;
        }
        Runnable show = () -> Toast.makeText(ctx, msg, Toast.LENGTH_SHORT).show();
        // Toasts are shown from the main looper. When called from another thread, the toast is
        // posted there.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            show.run();
        } else {
            new Handler(Looper.getMainLooper()).post(show);
        }
    }

    public static boolean isEnableAdJump() {
        return enableAdJump;
    }

    public static void setEnableAdJump(boolean enable) {
        enableAdJump = enable;
    }

    /** Bitmap from the app's assets, its size multiplied by scale; null when missing. */
    public static Drawable drawableFromAssets(String assetPath, float scale) {
        if (CONTEXT == null || assetPath == null) {
            return null;
        }
        try (InputStream in = CONTEXT.getAssets().open(assetPath)) {
            Bitmap bmp = BitmapFactory.decodeStream(in);
            if (bmp == null) {
                return null;
            }
            // A scale of 0, below 0, or exactly 1 keeps the decoded size. A scale of 0.5 turns a
            // 64x40 image into 32x20, and each side is at least 1 pixel.
            if (scale > 0 && scale != 1f) {
                bmp = Bitmap.createScaledBitmap(bmp, Math.max(1, Math.round(bmp.getWidth() * scale)),
                        Math.max(1, Math.round(bmp.getHeight() * scale)), true);
            }
            return new BitmapDrawable(CONTEXT.getResources(), bmp);
        } catch (Exception e) {
            AdLog.warn(TAG, "drawableFromAssets failed: " + assetPath + " " + e);
            return null;
        }
    }

    /** JSON handed to the H5 creative: request id and host package. */
    public static String getUserData(String requestId) {
        JSONObject json = new JSONObject();
        try {
            json.put("requestid", requestId == null ? "" : requestId);
            // A missing context gives an empty pkg. Errors from put are swallowed, and whatever
            // keys were already added are still returned.
            json.put("pkg", CONTEXT == null ? "" : CONTEXT.getPackageName());
        } catch (Exception ignored) {
        }
        return json.toString();
    }

    public static boolean isEmpty(Object[] array) {
        return array == null || array.length == 0;
    }

    /** Numeric ad type to the AdTypes key prefix; null for other types. */
    public static String getAdType(int adType) {
        // Any other number, such as 7, gives null.
        switch (adType) {
            case 4: return AdTypes.HLS;
            case 5: return AdTypes.ROLL;
            case 6: return AdTypes.PRODUCT;
            case 8: return AdTypes.VERTICAL;
            case 9: return AdTypes.TSJ;
            default: return null;
        }
    }

    /** Decoded value of a query parameter, null when absent. */
    public static String getValueFromLink(String url, String key) {
        if (url == null || key == null || url.indexOf('?') < 0) {
            return null;
        }
        // Takes everything after the first '?' up to any '#'.
        String query = url.substring(url.indexOf('?') + 1);
        int hash = query.indexOf('#');
        if (hash >= 0) {
            query = query.substring(0, hash);
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            // A bare key counts as present with an empty value: for "a?k&x=1", key "k" gives "".
            // The first matching pair wins.
            if ((eq < 0 ? pair : pair.substring(0, eq)).equals(key)) {
                try {
                    return eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
                } catch (Exception e) {
                    // A value that cannot be decoded, such as "%zz", is returned raw.
                    return pair.substring(eq + 1);
                }
            }
        }
        return null;
    }

    /** VIP users (pu == 2) get no TrueView ads. */
    public static boolean isVip(AdResponse response, AdRequest request) {
        return request != null && request.getPu() == 2;
    }
}
