package com.tencent.ads.view;

import android.content.Context;
import android.widget.FrameLayout;

import com.tencent.ads.service.AdResponse;

/**
 * Root of the ad views. The constructor runs before the subclasses' field initialisers, so it
 * calls nothing overridable.
 */
public class BaseAdView extends FrameLayout {

	/** Set once the load ended, with a response or a failure; reset on each load. */
	public boolean isAdLoadingFinished;

	public BaseAdView(Context context) {
		super(context);
	}

	public void handlerAdResponse(AdResponse adResponse) {
		isAdLoadingFinished = true;
	}

	public void fireFailedEvent(ErrorCode errorCode) {
		isAdLoadingFinished = true;
	}

	/** Aborts the ad request in flight, if any. */
	protected void cancelRequestAd() {
	}

	/** Called after a rich-media exposure ping. */
	protected void richMediaViewPingDelegate() {
	}
}
