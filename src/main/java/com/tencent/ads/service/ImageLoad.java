/*
 * Fetches an image over HTTP on a shared pool thread, decodes it into a Bitmap, and hands the
 * result to the listener on the main thread. Each call to load starts its own fetch of the URL.
 */
package com.tencent.ads.service;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import com.tencent.adcore.utility.AdLog;
import com.tencent.adcore.utility.ThreadPools;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** Downloads one image on a pool thread; the listener gets the bitmap (null on failure) on the main looper. */
public class ImageLoad {
    private final String url;
    private volatile boolean cancelled;

    public interface LoadListener {
        void onReceived(Bitmap bitmap);
    }

    public ImageLoad(String url) {
        this.url = url;
    }

    public void load(final LoadListener listener) {
        ThreadPools.getInstance().getExecutor().execute(() -> {
            Bitmap bitmap = null;
            HttpURLConnection c = null;
            try {
                c = (HttpURLConnection) new URL(url).openConnection();
                // The ten-second connect and read limits keep an unresponsive host from holding a
                // pool thread indefinitely.
                c.setConnectTimeout(10000);
                c.setReadTimeout(10000);
                try (InputStream in = c.getInputStream()) {
                    // decodeStream yields null for data it cannot decode, so the listener sees
                    // null both for network errors and for bodies that are not images.
                    bitmap = BitmapFactory.decodeStream(in);
                }
            } catch (Exception e) {
                AdLog.warn("ImageLoad", "load failed: " + url + " " + e);
            } finally {
                if (c != null) {
                    c.disconnect();
                }
            }
            final Bitmap result = bitmap;
            if (listener != null) {
                // The callback is posted even when the bitmap is null, so a load with a listener
                // always produces exactly one callback.
                new Handler(Looper.getMainLooper()).post(() -> listener.onReceived(result));
            }
        });
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public void cancel() {
        cancelled = true;
    }
}
