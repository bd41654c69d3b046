/*
 * Resolves an H5 page URL to a local index.html, downloading it once into a per-URL cache folder
 * and reusing it afterwards. Every outcome, including bad input, reaches the listener on the main
 * thread as either a path or a failure.
 */
package com.tencent.ads.utility;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.tencent.adcore.utility.ThreadPools;

import java.io.File;

/** Caches rich-media (H5) index pages in the app's cache dir. */
public class RichMediaCache {
    public interface IndexListener {
        void onIndexFetched(String indexPath);

        void onIndexFailed();
    }

    /** Downloads the page off the UI thread; the listener is called on the main looper. */
    public static void fetchIndex(Context context, final String url, final IndexListener listener) {
        if (context == null || !Utils.isHttpUrl(url)) {
            post(listener, null);
            return;
        }
        // The folder name is the hex form of the URL's hashCode, so a given URL always maps to the
        // same folder.
        File dir = new File(context.getCacheDir(), "richmedia/" + Integer.toHexString(url.hashCode()));
        final File index = new File(dir, "index.html");
        ThreadPools.getInstance().getExecutor().execute(() -> {
            // An existing file is reused without a network request. downloadFile writes through a
            // temp file, so an index.html that is present is a finished download.
            boolean ok = index.isFile() || Utils.downloadFile(url, index);
            post(listener, ok ? index.getAbsolutePath() : null);
        });
    }

    private static void post(final IndexListener listener, final String path) {
        if (listener == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(() -> {
            // A null path, from bad input or a failed download, becomes onIndexFailed.
            if (path != null) {
                listener.onIndexFetched(path);
            } else {
                listener.onIndexFailed();
            }
        });
    }
}
