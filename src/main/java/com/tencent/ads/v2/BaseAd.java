package com.tencent.ads.v2;

import android.view.KeyEvent;
import android.view.ViewGroup;

import com.tencent.ads.data.AdTickerInfo;
import com.tencent.ads.view.AdListener;
import com.tencent.ads.view.AdRequest;
import com.tencent.ads.view.AdServiceHandler;
import com.tencent.ads.view.AdVideoPlayerFactory;

/** What the app can do with any ad view. */
public interface BaseAd {

	void loadAd(AdRequest request);

	void setAdListener(AdListener adListener);

	AdListener getAdListener();

	int getAdType();

	void attachTo(ViewGroup parent);

	void close();

	boolean hasLandingView();

	void closeLandingView();

	/** 1: the app went to the background, 2: back to the foreground. */
	void informAppStatus(int status);

	void informPlayerStatus(int status);

	void setEnableClick(boolean enable);

	void setAdServieHandler(AdServiceHandler adServiceHandler);

	void setAdVideoPlayerFactory(AdVideoPlayerFactory factory);

	AdTickerInfo getTickerInfo();

	boolean onKeyEvent(KeyEvent event);
}
