/*
 * Checks the url and looks for the local file on this thread, then posts attach to the main
 * looper, where the view's state is checked again because the view may have been destroyed in the
 * meantime. The new rich media view is stored in the PlayerAdView's mBaseMraidAdView field, which
 * is the same field DestroyTask reads and clears.
 */
package com.tencent.ads.v2;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.tencent.adcore.plugin.AdCoreBaseMraidAdView;
import com.tencent.adcore.utility.AdLog;

import java.io.File;

/**
 * Resolves the rich media url off the UI thread (a local index file becomes a file:// url), then
 * creates the MRAID view on the main looper, loads the url and attaches it.
 */
class MraidLoadThread extends Thread {

	private final PlayerAdView view;
	private final FrameLayout container;
	private final boolean hasContainer;
	private final String url;
	private final FrameLayout adLayout;

	MraidLoadThread(PlayerAdView view, FrameLayout container, boolean hasContainer, String url, FrameLayout adLayout) {
		this.view = view;
		this.container = container;
		this.hasContainer = hasContainer;
		this.url = url;
		this.adLayout = adLayout;
	}

	@Override
	public void run() {
		if (TextUtils.isEmpty(url)) {
			AdLog.warn(PlayerAdView.TAG, "mraid: empty url");
			return;
		}
		String loadUrl = url;
		if (url.startsWith("/")) {
			if (!new File(url).exists()) {
				AdLog.warn(PlayerAdView.TAG, "mraid: missing file " + url);
				return;
			}
			loadUrl = "file://" + url;
		}
		final String target = loadUrl;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				attach(target);
			}
		});
	}

	private void attach(String target) {
		// Checked on the main looper because the view can be destroyed, or lose its context, while
		// the background part was running.
		if (view.mContext == null || view.mViewState == PlayerAdView.ViewState.DESTROYED) {
			return;
		}
		// Any earlier rich media view is destroyed before the field is overwritten.
		if (view.mBaseMraidAdView != null) {
			view.mBaseMraidAdView.destroy();
		}
		AdCoreBaseMraidAdView mraid = new AdCoreBaseMraidAdView(view.mContext, view);
		view.mBaseMraidAdView = mraid;
		// The container is used only when hasContainer is set and the container is non-null;
		// otherwise adLayout is used. With neither, the url is still loaded but the view is never
		// attached.
		FrameLayout parent = hasContainer && container != null ? container : adLayout;
		if (parent != null) {
			parent.addView(mraid, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT));
		}
		mraid.loadUrl(target);
	}
}
