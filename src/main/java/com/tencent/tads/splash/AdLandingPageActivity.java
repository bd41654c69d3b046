/*
 * Opens a JavaScript-enabled WebView on the URL from the intent, preferring the landing page extra
 * over the canvas one. Navigation to http and https stays inside the WebView, and other schemes go
 * to the system. Each broadcast carries the intent's request id so the receiver can match it to
 * its ad. The load time is measured from just before the first loadUrl.
 */
package com.tencent.tads.splash;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.tencent.adcore.service.AdCoreQuality;
import com.tencent.adcore.utility.AdLog;

/**
 * Shows the landing page (AD_LANDING_PAGE_URL) or canvas page (canvasUrl) of an ad. Tells the ad
 * view through the local broadcast "landing_broadcast_action": type 2 with the page's load time once
 * it has loaded, 3 when about to close and 1 when closed.
 */
public class AdLandingPageActivity extends Activity {
    public static final String ACTION = "landing_broadcast_action";
    private WebView webView;
    private String requestId;
    private long startTime;
    private long loadTime = -1;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent in = getIntent();
        requestId = in.getStringExtra("request_id");
        String url = in.getStringExtra("AD_LANDING_PAGE_URL");
        if (url == null) {
            url = in.getStringExtra("canvasUrl");
        }
        webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String u) {
                // Returning false lets the WebView load web URLs itself.
                if (u.startsWith("http:") || u.startsWith("https:")) {
                    return false;
                }
                try { // app links such as the advertised app's scheme
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(u)));
                } catch (Exception e) {
                    AdLog.warn("AdLandingPage", "no app for " + u);
                }
                // True keeps the WebView from loading the scheme whether or not an app took it.
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String u) {
                // loadTime stays -1 only until the first page finishes, so redirects and later
                // pages never send type 2 again.
                if (loadTime < 0) {
                    loadTime = SystemClock.elapsedRealtime() - startTime;
                    AdCoreQuality q = new AdCoreQuality();
                    q.loadTime = loadTime;
                    q.loaded = true;
                    send(2, q);
                }
            }
        });
        setContentView(webView);
        startTime = SystemClock.elapsedRealtime();
        // With neither extra present nothing loads, so no type 2 is ever sent.
        if (url != null) {
            webView.loadUrl(url);
        }
    }

    @Override
    public void onBackPressed() {
        // Back walks the page history first and leaves the activity only when there is none.
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void finish() {
        // Keeps a second finish call during finishing from sending type 3 twice.
        if (!isFinishing()) {
            send(3, null);
        }
        super.finish();
    }

    @Override
    protected void onDestroy() {
        if (webView != null) {
            webView.destroy();
            webView = null;
        }
        // A rotation destroys and recreates the activity; skipping type 1 then keeps the ad view
        // from treating it as a close.
        if (!isChangingConfigurations()) {
            send(1, null);
        }
        super.onDestroy();
    }

    private void send(int type, AdCoreQuality quality) {
        Intent i = new Intent(ACTION);
        i.putExtra("landing_broadcast_notify_type", type);
        i.putExtra("landing_broadcast_notify_ad_requestid", requestId);
        if (quality != null) {
            i.putExtra("landing_broadcast_quality", quality);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(i);
    }
}
