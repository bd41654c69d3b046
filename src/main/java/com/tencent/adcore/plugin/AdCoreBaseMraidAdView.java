/*
 * Wraps a transparent, JavaScript-enabled WebView that fills the frame and relays calls between
 * the page and a MraidAdViewListener. Java calls that touch the WebView go through onUi: they run
 * at once on the main thread and are posted to the main-looper handler from other threads.
 * Notifications from the app become fireEvent scripts. Bridge actions from the page are posted to
 * the main thread, while its getters call the listener on the calling thread. After destroy,
 * webView is null, so later loads and scripts do nothing.
 */
package com.tencent.adcore.plugin;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.tencent.ads.plugin.MraidAdViewListener;

import org.json.JSONObject;

/**
 * Hosts the rich-media (H5) creative in a WebView. Create it on the UI thread, then call loadUrl.
 * The page calls the ad through the JS object {@code mraidBridge} (see {@link Bridge}); the ad tells
 * the page of state changes by calling {@code window.onAdCoreEvent(name, value)} if the page defines it.
 */
public class AdCoreBaseMraidAdView extends FrameLayout {
    /**
     * The constant's name is the value the page receives with resignActive and becomeActive.
     */
    public enum ActiveType { LANDING_PAGE, SCREEN, LOCK }

    public static final String BRIDGE_NAME = "mraidBridge";

    private final MraidAdViewListener listener;
    /**
     * Bound to the main looper, so posted work runs on the UI thread no matter which thread posts
     * it.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * Null after destroy; every queued task checks it, so work that arrives after destroy is
     * dropped.
     */
    private WebView webView;

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    public AdCoreBaseMraidAdView(Context context, MraidAdViewListener listener) {
        super(context);
        this.listener = listener;
        webView = new WebView(context);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setBackgroundColor(Color.TRANSPARENT);
        webView.addJavascriptInterface(new Bridge(), BRIDGE_NAME);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // Reports each finished page load of this WebView, including later navigations.
                AdCoreBaseMraidAdView.this.listener.onRichMediaPageLoaded();
            }
        });
        addView(webView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void loadUrl(final String url) {
        onUi(() -> {
            if (webView != null) {
                webView.loadUrl(url);
            }
        });
    }

    public void destroy() {
        onUi(() -> {
            if (webView != null) {
                // The WebView is detached before it is destroyed, and then the frame removes
                // itself from its parent.
                removeView(webView);
                webView.destroy();
                webView = null;
            }
            if (getParent() instanceof ViewGroup) {
                ((ViewGroup) getParent()).removeView(this);
            }
        });
    }

    public void onApplicationResignActive(ActiveType type) {
        fireEvent("resignActive", type.name());
    }

    public void onApplicationBecomeActive(ActiveType type) {
        fireEvent("becomeActive", type.name());
    }

    public void onVideoDurationChanged(int seconds) {
        fireEvent("videoDuration", seconds);
    }

    public void onNetworkStatusChange(int status) {
        fireEvent("networkStatus", status);
    }

    public void onLandingPageClosed() {
        fireEvent("landingPageClosed", null);
    }

    /** Runs the script in the page; may be called from any thread. */
    public void injectJavaScript(final String js) {
        onUi(() -> {
            if (webView != null) {
                webView.evaluateJavascript(js, null);
            }
        });
    }

    private void fireEvent(String name, Object value) {
        // Strings become quoted JSON literals; other values use String.valueOf. So
        // fireEvent("videoDuration", 30) yields
        // window.onAdCoreEvent&&window.onAdCoreEvent("videoDuration",30), and a null value becomes
        // the JS null.
        String v = value instanceof String ? JSONObject.quote((String) value) : String.valueOf(value);
        // The && guard turns the script into a no-op on pages that do not define onAdCoreEvent.
        injectJavaScript("window.onAdCoreEvent&&window.onAdCoreEvent(" + JSONObject.quote(name) + "," + v + ")");
    }

    private void onUi(Runnable r) {
        // On the main thread the work runs before the call returns; from other threads it runs
        // later, in post order.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            r.run();
        } else {
            ui.post(r);
        }
    }

    /** The page's script bridge. Actions run on the UI thread; getters answer at once. */
    public class Bridge {
        /**
         * JavascriptInterface methods run on a WebView background thread, so actions are posted to
         * the main thread.
         */
        @JavascriptInterface public void viewMore(String url) { ui.post(() -> listener.viewMore(url)); }
        @JavascriptInterface public void getUrlsForVids(String csv, String callbackId) {
            // Not posted: the listener is called on the bridge thread. A null list becomes an
            // empty array, and "a,b" becomes two vids.
            listener.getUrlsForVids(csv == null ? new String[0] : csv.split(","), callbackId);
        }
        @JavascriptInterface public void richMediaViewPing() { ui.post(listener::richMediaViewPing); }
        @JavascriptInterface public void richMediaClickPing(boolean thirdParty) { ui.post(() -> listener.richMediaClickPing(thirdParty)); }
        @JavascriptInterface public void pause() { ui.post(listener::pause); }
        @JavascriptInterface public void resume() { ui.post(listener::resume); }
        @JavascriptInterface public void removeRichAd() { ui.post(listener::removeRichAd); }
        @JavascriptInterface public void setObjectViewable(int count, boolean viewable) { ui.post(() -> listener.setObjectViewable(count, viewable)); }
        @JavascriptInterface public void seekVideo(int second) { ui.post(() -> listener.seekVideo(second)); }
        @JavascriptInterface public void onH5StageReady() { ui.post(listener::onH5StageReady); }
        @JavascriptInterface public void onH5SkipAd() { ui.post(listener::onH5SkipAd); }
        @JavascriptInterface public void cancelSplashAdCountdown() { ui.post(listener::cancelSplashAdCountdown); }
        @JavascriptInterface public void setRichmediaVideoPlaying(boolean playing) { ui.post(() -> listener.setRichmediaVideoPlaying(playing)); }
        @JavascriptInterface public void openCanvasAd(String url) { ui.post(() -> listener.openCanvasAd(url)); }
        /**
         * Getters must hand the page a value synchronously, so they query the listener directly on
         * the bridge thread.
         */
        @JavascriptInterface public String getUserKey() { return listener.getUserKey(); }
        @JavascriptInterface public String getParams() { return listener.getParams(); }
        @JavascriptInterface public float getVideoPlayedProgress() { return listener.getVideoPlayedProgress(); }
        @JavascriptInterface public int getPlayedPosition() { return listener.getPlayedPosition(); }
    }
}
