/*
 * Extends the preroll ad view so it can drive a LinkageAdListener. Each start or switch of an ad
 * item posts a SwitchAdRunnable to the main looper. That runnable gives the listener the item's
 * linkage parameters and a LinkageView built by createLinkageView. On skip or at play end,
 * finishAd reports onFinishAd first, and only then does the superclass handling run. A listener
 * that is not a LinkageAdListener gets no callbacks; only warnings are logged.
 */
package com.tencent.ads.v2.videoad.preroll;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.tencent.adcore.utility.AdLog;
import com.tencent.ads.data.AdItem;
import com.tencent.ads.data.LinkageInfo;
import com.tencent.ads.service.AdReporter;
import com.tencent.ads.service.AdResponse;
import com.tencent.ads.v2.videoad.VideoAd;
import com.tencent.ads.view.linkage.LinkageAdListener;
import com.tencent.ads.view.linkage.LinkageView;

public class LinkageAdView extends PrerollAdView {
	static final String TAG = "LinkageAdView";

	public LinkageAdView(Context context) {
		super(context);
	}
	
	//处理UI回调, 需要同步
	private Handler mainHandler = new Handler(Looper.getMainLooper());
	/**
	 * 回调LinkageAdListener的onSwitchAd()
	 */
	private void dispatchAdCallback(int aIndex) {
		// Indexes outside the response's item array, and null items, produce no callback. The item
		// and its linkage info are captured now and carried by the posted runnable.
		int count = mAdResponse.getAdItems().length;
		if (aIndex >= 0 && aIndex < count) {
			final AdItem ad = mAdResponse.getAdItems()[aIndex];
			if (ad != null) {
				final LinkageInfo li = ad.getLinkageInfo();
				if (mainHandler != null) {
					mainHandler.post(
							new SwitchAdRunnable(
									this, mAdListener, ad, li));
				} else {
					AdLog.warn(TAG, "onSwitchAd callback error. because handler is null.");
				}
			}
		}
	}
	
	@Override
	protected void onStartAd(int aIndex) {
		AdLog.debug(TAG, "onStartAd, index:" + aIndex);
		// A start and a switch take the same path, so the listener sees both as onSwitchAd.
		dispatchAdCallback(aIndex);
	}
	
	@Override
	protected void onSwitchAd(int aIndex) {
		AdLog.debug(TAG, "onSwitchAd, index:" + aIndex);
		dispatchAdCallback(aIndex);
	}
	
	@Override
	public void onSkipAd(VideoAd.SkipCause aCause) {
		// finishAd runs before the superclass skip handling, so onFinishAd reaches the listener
		// first.
		finishAd();
		super.onSkipAd(aCause);
	}
	
	@Override
	public void onPlayEnd() {
		finishAd();
		super.onPlayEnd();
	}
	
	public void finishAd() {
		AdLog.debug(TAG, "finishAd");
		if (mAdListener != null && mAdListener instanceof LinkageAdListener) {
			AdLog.debug(TAG, "call onFinishAd");
			((LinkageAdListener) mAdListener).onFinishAd(mAdType);
		} else {
			AdLog.warn(TAG, "onFinishAd callback error.");
		}
	}
	
	/**
	 * Pings the current ad. Then, when mAdIndex lies inside the item array, it sends that item's
	 * oid as a decimal string to AdReporter.pingMind.
	 */
	final void pingAdOid(String value, AdResponse ar, int position) {
		pingCurrentAd();
		int count = mAdResponse.getAdItems().length;
		if (mAdIndex >= 0 && mAdIndex < count) {
			long oid = mAdResponse.getAdItems()[mAdIndex].getOid();
			String oidStr = String.valueOf(oid);
			if (!TextUtils.isEmpty(oidStr)) {
				AdLog.debug(TAG, "ping mind, oid: " + oid);
				AdReporter.pingMind(oidStr, "10841");
			}
		}
	}
	
	/**
	 * Returns null without a context or linkage info, and SwitchAdRunnable then hands that null to
	 * onSwitchAd. Otherwise the internal listener is attached before the view is filled with data.
	 */
	LinkageView createLinkageView(LinkageInfo li) {
		LinkageView linkageView = null;
		if (mContext != null && li != null) {
			linkageView = new LinkageView(mContext);
			linkageView.setInternalListener(new LinkageViewListener(this, li));
			linkageView.fillViewWithData(li);
		}
		return linkageView;
	}
}
