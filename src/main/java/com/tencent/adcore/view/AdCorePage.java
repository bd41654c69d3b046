/*
 * Lays a full-size panel over the content view of the Activity found behind the given context,
 * then removes it again. The panel holds a WebView and a top-right close button. loadUrl has an
 * effect only between showPage and closeLandingView, and each show and close wraps its change in
 * the listener's will/did callbacks. Closing drops the panel and WebView, so a later showPage
 * builds new ones.
 */
package com.tencent.adcore.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;

import com.tencent.adcore.data.AdShareInfo;
import com.tencent.adcore.utility.AdLog;
import com.tencent.ads.view.AdServiceHandler;

/**
 * The landing page shown inside the app: a full-size panel with a WebView and a close button,
 * laid over the activity's content.
 */
public class AdCorePage {
    private static final String TAG = "AdCorePage";
    private final Context context;
    private final LandingViewListener listener;
    private final boolean useSafeInterface;
    private FrameLayout panel;
    private WebView webView;
    private String requestId;
    private String oid;
    private AdShareInfo shareInfo;

    /** The third flag is accepted for callers and not used. */
    public AdCorePage(Context context, LandingViewListener listener, boolean unused, boolean useSafeInterface,
                      AdServiceHandler handler) {
        this.context = context;
        this.listener = listener;
        this.useSafeInterface = useSafeInterface;
    }

    @SuppressLint("SetJavaScriptEnabled")
    public void showPage() {
        // Showing is a no-op while the panel is still attached, so the listener hears each
        // presentation once.
        if (hasLandingView()) {
            return;
        }
        // Views need an Activity. A context with none behind it, such as the application context,
        // leaves the page unshown and the listener untold.
        Activity activity = findActivity(context);
        if (activity == null) {
            AdLog.warn(TAG, "showPage: no activity");
            return;
        }
        listener.onLandingViewWillPresent();
        panel = new FrameLayout(activity);
        panel.setBackgroundColor(Color.WHITE);
        // A clickable panel consumes touches so they do not reach the views underneath.
        panel.setClickable(true);
        webView = new WebView(activity);
        webView.getSettings().setJavaScriptEnabled(true);
        if (useSafeInterface) {
            // interfaces old WebViews expose to any page
            webView.removeJavascriptInterface("searchBoxJavaBridge_");
            webView.removeJavascriptInterface("accessibility");
            webView.removeJavascriptInterface("accessibilityTraversal");
        }
        webView.setWebViewClient(new WebViewClient());
        panel.addView(webView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        Button close = new Button(activity);
        close.setText("×");
        // The listener hears the click before the close callbacks fire.
        close.setOnClickListener(v -> {
            listener.onCloseButtonClicked();
            closeLandingView();
        });
        panel.addView(close, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.RIGHT));
        ((ViewGroup) activity.findViewById(android.R.id.content)).addView(panel,
                new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT));
        AdLog.debug(TAG, "showPage oid=" + oid + " requestId=" + requestId);
        listener.onLandingViewPresented();
    }

    public void loadUrl(String url) {
        if (webView != null && url != null) {
            webView.loadUrl(url);
        }
    }

    /**
     * False before the first show, and also once the panel has been detached, whoever detached it.
     */
    public boolean hasLandingView() {
        return panel != null && panel.getParent() != null;
    }

    public void closeLandingView() {
        if (!hasLandingView()) {
            return;
        }
        listener.onLandingViewWillClose();
        ((ViewGroup) panel.getParent()).removeView(panel);
        // The WebView is destroyed only after the panel has left the view tree. Both fields are
        // then cleared, so loadUrl and hasLandingView see no page.
        webView.destroy();
        webView = null;
        panel = null;
        listener.onLandingViewClosed();
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    public void setOid(String oid) {
        this.oid = oid;
    }

    public void setShareInfo(AdShareInfo shareInfo) {
        this.shareInfo = shareInfo;
    }

    public AdShareInfo getShareInfo() {
        return shareInfo;
    }

    /**
     * Walks the chain of base contexts, such as a ContextThemeWrapper around an Activity, and
     * returns the first Activity. Returns null when the chain ends at a context that is not a
     * wrapper.
     */
    private static Activity findActivity(Context c) {
        while (c instanceof ContextWrapper) {
            if (c instanceof Activity) {
                return (Activity) c;
            }
            c = ((ContextWrapper) c).getBaseContext();
        }
        return null;
    }
}
