/*
 * Preroll video ad view that adds TrueView skipping, a sponsored banner and anchor-ad requests on
 * top of BaseVideoAd. When items load, checkTrueView decides whether a single eligible item may be
 * skipped after mSkipPosition seconds. onCountdown then posts remaining and skip seconds to the
 * view bar, and handleSkip allows a skip only once mTrueViewSkippable is set. For non-live
 * requests with anchor ads enabled, a failure raised while AdAnchorManager is requesting is
 * parked. flushPendingFailure delivers it when the anchor request reports onComplete or onError,
 * and MSG_DESTROY is held back until that request ends.
 */
package com.tencent.ads.v2.videoad.preroll;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.AlphaAnimation;

import com.tencent.adcore.strategy.AdStrategyManager;
import com.tencent.adcore.utility.AdLog;
import com.tencent.ads.common.dataservice.lives.LivesRequest;
import com.tencent.ads.common.dataservice.lives.LivesResponse;
import com.tencent.ads.data.AdConstants;
import com.tencent.ads.data.AdItem;
import com.tencent.ads.data.AdTickerInfo;
import com.tencent.ads.service.AdPlayController;
import com.tencent.ads.service.AdResponse;
import com.tencent.ads.service.AdSettings;
import com.tencent.ads.service.VideoAdInFeedsController;
import com.tencent.ads.utility.Utils;
import com.tencent.ads.v2.utils.AdAnchorManager;
import com.tencent.ads.v2.videoad.BaseVideoAd;
import com.tencent.ads.view.AdRequest;
import com.tencent.ads.view.AdViewOld;
import com.tencent.ads.view.ErrorCode;

import java.util.ArrayList;
import java.util.Date;

public class PrerollAdView extends BaseVideoAd
		implements AdAnchorManager.RequestCallback, PrerollAd {
	private static final String TAG = PrerollAdView.class.getSimpleName();
	
	/**
	 * Set by checkTrueView when items load and cleared by resetState. It decides skip blocking,
	 * the skip view flag and the skip countdown.
	 */
	private boolean mTrueViewEnabled;
	/**
	 * Becomes true in onCountdown once the skip point has passed or the ad is too short;
	 * handleSkip requires it.
	 */
	private boolean mTrueViewSkippable;
	private boolean mTrueViewTooShort; // 广告时长过短
	
	private boolean mSponsoredShown;
	
	/**
	 * Once true, onTimeUpdate stops checking the feeds threshold until resetTrueView clears it. So
	 * onPlayThresholdReached fires at most once per reset.
	 */
	private boolean mTrueViewDone;
	
	/**
	 * Seconds into the ad at which TrueView skipping opens, read from the ad config in
	 * initSkipPosition.
	 */
	private int mSkipPosition;
	
	// 前后贴请求未完成时, 延迟的失败回调
	private boolean mPendingFailure;
	/**
	 * When the failure was parked; used only to log the wait in flushPendingFailure.
	 */
	private long mPendingFailTime;

	public PrerollAdView(Context context) {
		super(context);
	}
	
	@Override
	protected void runMessageOnUiThread(int msg) {
		// While an anchor request runs, MSG_DESTROY is re-sent every 5000 ms, so the superclass
		// handles it only after the request ends.
		if (msg == 1012) {
			// onAdItemReady sends 1012 for a sponsored item and 1107 for a too-short TrueView ad.
			// Both still fall through to the superclass after this handling.
			showSponsoredView();
		} else if (msg == 1107) {
			resetProgress();
		} else if (msg == MSG_DESTROY){
			if (AdAnchorManager.isRequesting()) {
				uiHandler.sendEmptyMessageDelayed(MSG_DESTROY, 5000);
				return;
			}
		}
		super.runMessageOnUiThread(msg);
	}
	
	@Override
	protected void initSkipPosition() {
		super.initSkipPosition();
		mSkipPosition = mAdConfig.getTrueViewSkipPosition();
	}
	
	@Override
	protected void doLoadAd(AdRequest adRequest) {
		// The reset happens before super.doLoadAd, which may set mErrorCode. Live requests never
		// start an anchor request here. With no error, the anchor ad is requested. Any error other
		// than 120 is reported to the anchor manager, while 120 is left to fireFailedEvent, which
		// requests the anchor ad itself.
		if (AdSettings.getInstance().isAnchorAdEnabled()) {
			AdAnchorManager.reset();
		}
		super.doLoadAd(adRequest);
		if (AdSettings.getInstance().isAnchorAdEnabled() && adRequest.getLive() != 1) {
			if (mErrorCode == null) {
				AdAnchorManager.requestAd(adRequest, this);
			} else if (mErrorCode.getCode() != 120) {
				// 前贴分配不到广告时, 去请求前后贴
				AdAnchorManager.reportRequestError(adRequest, mErrorCode);
			}
		}
	}
	
	@Override
	protected void processAdRequest(AdRequest adRequest) {
		super.processAdRequest(adRequest);
	}

	@Override
	public void onRelease() {
		super.onRelease();

        // After the superclass release, the ad is closed and destroyed; destroy also tears down
        // AdAnchorManager.
        closeAd(true);

        destroy();
	}
	
	@Override
	public void onPlayEnd() {
		// Only ad type 1 records play info for the vid: the ticker data when mAdIndex is inside
		// the items, otherwise null. handlerAdResponse later reads the saved play time.
		if (mAdResponse != null && mAdResponse.getAdItems().length > mAdIndex ) {
			if (mAdType == 1) {
				AdPlayController.getInstance().savePlayInfo(mAdRequest.getVid(), mAdResponse.getAdTickerData());
			}
		} else { // mAdResponse为空时也要向AdPlayController记录空数据, 用于续看判断
			if (mAdType == 1) {
				AdPlayController.getInstance().savePlayInfo(mAdRequest.getVid(), null);
			}
		}
		
		super.onPlayEnd();
	}
	
	@Override
	protected void resetState() {
		super.resetState();
		// mAdWKDuration feeds getRemainingSeconds, so it is zeroed together with the TrueView and
		// sponsored flags on every reset.
		mAdWKDuration = 0;
		mSponsoredShown = false;
		mTrueViewSkippable = false;
		mTrueViewEnabled = false;
	}
	
	@Override
	public void fireFailedEvent(ErrorCode ec) {
		// Stored first because flushPendingFailure later delivers mErrorCode rather than an
		// argument.
		mErrorCode = ec;
		if (mAdRequest != null && AdSettings.getInstance().isAnchorAdEnabled() && mAdRequest.getLive() != 1) {
			if (ec.getCode() == 120) {
				AdAnchorManager.requestAd(mAdRequest, this);
			}
			
			// While any anchor request runs, the failure is parked and the listener gets
			// notifyRequestFinished. The ticker list and code-130 steps below then do not run for
			// it; only the superclass call follows later, through flushPendingFailure.
			if (AdAnchorManager.isRequesting()) {
				// 前后贴请求等待中, 等待请求完毕再调用fireFailedEvent
				mPendingFailure = true;
				mPendingFailTime = System.currentTimeMillis();
				AdAnchorManager.notifyRequestFinished(mAdListener);
				AdLog.debug(TAG, "fireFailedEvent delay, wait anchor request finish");
				return;
			}
		}
		
		if (mAdResponse != null && mAdRequest.getAdListener() != null) {
			ArrayList<AdTickerInfo> tickerInfos = AdResponse.buildTickerInfoList(
					mAdResponse.getAdTickerData(),
					mAdRequest.getLive() == 1,
					true);
			mAdRequest.getAdListener().onGetTickerInfoList(tickerInfos);
		}
		
		if (ec.getCode() == 130) {
			// 通知播放器有超级角标广告
			notifySuperCornerAd();
		}
		
		super.fireFailedEvent(ec);
	}
	
	/**
	 * Sends the listener a one-entry ticker list instead of one built from the response. Nothing
	 * is sent without a request and its listener.
	 */
	public void notifySuperCornerAd() {
		AdLog.debug(TAG, "notifyPlayerHasSuperCornerAd");
		if (mAdRequest != null && mAdRequest.getAdListener() != null) {
			ArrayList<AdTickerInfo> tickerInfos = new ArrayList<AdTickerInfo>();
			tickerInfos.add(new AdTickerInfo(
					9, 0, 0, 0));
			mAdRequest.getAdListener().onGetTickerInfoList(tickerInfos);
		}
	}
	
	@Override
	public void handlerAdResponse(AdResponse response) {
		// Only requests with a previd are checked. If the vid's saved play time is later than now
		// minus the continue interval (in seconds, live or VOD), the response is dropped with
		// error 210. Example: with a 300 s interval and a play saved 120 s ago, no ad is shown.
		if (mAdRequest != null
				&& !TextUtils.isEmpty(mAdRequest.getPrevid())) {
			boolean isLive = mAdRequest.getLive() == 1;
			AdPlayController.AdPlayInfo adPlayInfo =
				AdPlayController.getInstance().getPlayInfo(mAdRequest.getVid());
			if (adPlayInfo != null) {
				int duration = isLive ? AdSettings.getInstance().getLiveContinueInterval()
						: AdSettings.getInstance().getVodContinueInterval();
				Date expiredDate = new Date(System.currentTimeMillis() - duration * 1000);
				if (adPlayInfo.getPlayTime().compareTo(expiredDate) > 0) {
					AdLog.debug(TAG, "no ad for continued play.");
					mErrorCode = new ErrorCode(210,
							"no ad for continued play.");
					handleAdFailure();
					return;
				}
			}
		}
		
		super.handlerAdResponse(response);
	}
	
	@Override
	protected void onAdItemsLoaded(AdItem[] adItemArray) {
		super.onAdItemsLoaded(adItemArray);
		
		// 初始化TrueView
		mTrueViewEnabled = checkTrueView(adItemArray);
		
		if (mTrueViewEnabled && adItemArray.length > 0) {
			mAdMonitor.trueView = 1;
		}

		if (mTrueViewEnabled) {
			// A TrueView ad with the TRUE_VIEW strategy off fails with code 128 and returns. The
			// ticker list below is then sent only by fireFailedEvent.
			if (!AdStrategyManager.getInstance().isEnabled(AdStrategyManager.Feature.TRUE_VIEW)) {
				mAdMonitor.trueViewSkipped = 0;
				mErrorCode = new ErrorCode(128,
						"no ad due to silver config");
				fireFailedEvent(mErrorCode);
				return;
			}
			AdLog.debug(TAG, "Trueview:"
						+ mTrueViewEnabled
						+ ";adDuration:" + adItemArray[0].getDuration()
						+ ";skipPos:" + mSkipPosition);
		} else {
			AdLog.debug(TAG, "cIsTrueViewAllowed:" + mTrueViewEnabled
					+ ";adItemArray:" + (adItemArray != null ? adItemArray.length : "null"));
		}
		
		if (mAdResponse != null && mAdRequest.getAdListener() != null) {
			ArrayList<AdTickerInfo> tickerInfos = AdResponse.buildTickerInfoList(
					mAdResponse.getAdTickerData(),
					mAdRequest.getLive() == 1,
					true);
			mAdRequest.getAdListener().onGetTickerInfoList(tickerInfos);
		}
		
		AdLog.debug(TAG, "mAdWKDuration = " + mAdWKDuration);
	}
	
	/**
	 * 可TrueView
	 */
	private boolean checkTrueView(AdItem[] adItemArray) {
		// Every condition must hold: not VIP, TrueView enabled in config, exactly one item, that
		// item allows TrueView, and its type is not WK (case ignored). An empty or multi-item
		// array is never TrueView.
		if (!Utils.isVip(mAdResponse, mAdRequest)
				&& mAdConfig.isTrueViewEnabled() // 配置允许
				&& adItemArray.length == 1 // 单条广告
				&& adItemArray[0].isTrueViewAllowed() // 广告允许
				&& !adItemArray[0].getType().equalsIgnoreCase("WK")) {
			mSubType = AdViewOld.SubType.trueview;
			return true;
		}
		return false;
	}
	
	@Override
	protected void handleMonitorPing() {
		super.handleMonitorPing();
		// Runs only with a listener and no error. While paused, mPausePosition is used as is.
		// Otherwise the position inside the current item is the overall ms position minus the
		// item's offset, truncated to seconds: 17500 with offset 15000 gives 2.
		if (mAdListener != null && mErrorCode == null) {
			int playSeconds;
			if (mIsPaused) {
				playSeconds = mPausePosition;
			} else {
				playSeconds = (mPlayPosition - getAdOffset(mAdIndex)) / 1000;
			}
			
			handlePing(mAdRequest, mAdIndex, playSeconds, true, false);
			AdLog.debug(TAG, "handleMonitorPing - handlePing, index=" + mAdIndex
				+ " position=" + playSeconds);
		}
	}
	
	@Override
	protected void onCountdown(int position) {
		int countdown;
		int skipCountdown = 0;
		
		if (mTrueViewEnabled) {
			// position is in ms. The skip countdown is mSkipPosition seconds minus position,
			// rounded: a 5 s skip point at 3400 gives round(1.6) = 2, still unskippable. At zero
			// or below, or for a too-short ad, skipping opens and the skip countdown becomes 0.
			countdown = (int) Math.round((mSkipPosition * 1000 - position) / 1000.0);
			if (countdown > 0 && !mTrueViewTooShort) {
                mTrueViewSkippable = false;
            } else {
                mTrueViewSkippable = true;
                countdown = 0;
            }
			skipCountdown = countdown;
		}
		
		countdown = getRemainingSeconds(position);
		
		// Posts only when the remaining seconds drop below the last posted value, so each second
		// updates the bar once and 0 is never posted. skipCountdown stays 0 without TrueView.
		if (countdown > 0 && countdown < mLastCountdown) {
			AdLog.debug(position + " countdown=" + countdown
					+ ", last=" + mLastCountdown + ",index=" + mAdIndex);
			mLastCountdown = countdown;
			
			post(new CountdownRunnable(this, countdown, skipCountdown));
		}
	}
	
	@Override
	protected int getRemainingSeconds(int position) {
		// WK time is excluded: total 30000, mAdWKDuration 5000 and position 12400 give round(12.6)
		// = 13.
		return (int) Math.round((this.mTotalDuration - mAdWKDuration - position) / 1000.0);
	}
	
	@Override
	protected boolean shouldBlockSkip() {
		// TrueView ads always return true here; other ads use the superclass rule.
		return mTrueViewEnabled ? true : super.shouldBlockSkip();
	}
	
	@Override
	protected void onStateChanged(boolean isFullScreen, boolean showSkipView,
			boolean showCountdown, boolean showEndTime, boolean showClickArea) {
		// The caller's showSkipView is ignored; the skip view flag passed up is mTrueViewEnabled.
		super.onStateChanged(isFullScreen, mTrueViewEnabled, showCountdown,
				showEndTime, showClickArea);
	}
	
	@Override
	protected void onAdItemReady(AdItem ad) {
		super.onAdItemReady(ad);

		// mSponsoredShown stays true until resetState, so the sponsored view is requested at most
		// once per reset, and the UI work goes through message 1012.
		if (!mSponsoredShown && AdConstants.TYPE_SPONSORED.equals(ad.getType())) {
			mSponsoredShown = true;
			mSubType = AdViewOld.SubType.sponsored;

			uiHandler.sendEmptyMessage(1012);
		}
		
		// Recomputed for each item. The minimum is in seconds and the item duration in ms: a
		// minimum of 5 with a 4000 ms item counts as too short. That opens skipping in onCountdown
		// and resets progress through 1107.
		mTrueViewTooShort = mTrueViewEnabled
				&& ad.getDuration() < AdSettings.getInstance().getTrueViewMinDuration() * 1000;
		if (mTrueViewTooShort) {
			uiHandler.sendEmptyMessage(1107);
		}
	}
	
	private void showSponsoredView() {
		if (mViewBar != null) {
			mViewBar.showSponsored();
		}
		
		if (mSponsoredView != null) {
			AlphaAnimation animation = new AlphaAnimation(
					0.0f, 1.0f);
			animation.setDuration(800);
			mSponsoredView.startAnimation(animation);
			
			mSponsoredView.setVisibility(View.VISIBLE);
		}
	}
	
	private void resetProgress() {
		if (mProgressView != null) {
			mProgressView.setProgress(0);
		}
	}
	
	@Override
	public void seekVideo(int position) {
		// Negative positions are only logged. Otherwise the position is capped at the current
		// item's duration and, after the first item, shifted by that item's offset. Example: 20000
		// into item 1 of 15000 ms with offset 15000 becomes 30000.
		if (position < 0) {
			AdLog.warn("seekVideo offset < 0");
		} else if (mAdResponse != null) {
			int duration = mAdResponse.getAdItems()[mAdIndex].getDuration();
			position = position > duration ? duration : position;
			if (mAdIndex > 0) {
				position += getAdOffset(mAdIndex);
			}
			if (mAdListener != null) {
				mAdListener.onSeekAd(position);
			}
		}
		
	}
	
	@Override
	protected void onTimeUpdate(int realPosition) {
		super.onTimeUpdate(realPosition);
		// Only ad type 1 requests whose "style" info is "1" watch the feeds threshold, which is in
		// seconds and compared with mPlayPosition in ms. Any other request sets mTrueViewDone at
		// once, so the check stops.
		if (!mTrueViewDone && mAdType == 1
				&& mAdRequest != null
				&& mAdRequest.getSingleRequestInfo("style").equals("1")) {
			if (mPlayPosition >= AdSettings.getInstance()
					.getFeedsPlayThreshold() * 1000) {
				mTrueViewDone = true;
				VideoAdInFeedsController.INSTANCE.onPlayThresholdReached();
			}
		} else {
			mTrueViewDone = true;
		}
	}
	
	@Override
	protected void resetTrueView() {
		super.resetTrueView();
		mTrueViewDone = false;
	}
	
	@Override
	public void onComplete() {
		AdLog.debug(TAG, "onAnchorAdRequestFinish");
		// Success and failure of the anchor request both end in flushPendingFailure.
		flushPendingFailure();
	}
	
	@Override
	public void onError(ErrorCode ec) {
		AdLog.debug(TAG, "onAnchorAdRequestFailed: " + ec);
		// 前后贴失败, 无论什么原因, 都只能继续调用父类的fireFailedEvent
		flushPendingFailure();
	}
	
	/**
	 * 上一次前贴分配不到广告时, 需要再次调用前贴失败的fireFailedEvent
	 */
	private void flushPendingFailure() {
		// Calling the superclass directly skips the anchor checks in this class's fireFailedEvent,
		// so the error cannot be parked a second time. Nothing happens when no failure was parked.
		if (mErrorCode != null && mPendingFailure) {
			super.fireFailedEvent(mErrorCode);
			mPendingFailure = false;
			AdLog.debug(TAG, "wait anchor request finish, handlerFail delay: "
						+ (System.currentTimeMillis() - mPendingFailTime) + "ms");
		}
	}
	
	@Override
	protected void destroy() {
		// The anchor manager is torn down before the superclass destroy.
		AdAnchorManager.destroy();
		super.destroy();
	}
	
	@Override
	protected void updateViewBar() {
		// Requires mViewBar to be set. It gets the TrueView flag, the VIP flag and the skip point
		// in seconds.
		mViewBar.setTrueView(mTrueViewEnabled,
				Utils.isVip(mAdResponse, mAdRequest));
		mViewBar.setSkipTime(
				mSkipPosition);
	}
	
	@Override
	protected boolean handleSkip(int type) {
		// For a TrueView ad past its skip point, with a listener present, this returns true. Only
		// type 1 actually skips and sets trueViewSkipped; other types are just consumed. In every
		// other case it returns false.
		boolean skippable = mTrueViewEnabled && mTrueViewSkippable;
		if (skippable && mAdListener != null) {
			if (type == 1) {
				AdLog.debug(TAG, "skipAd while isTrueView");
				mAdMonitor.trueViewSkipped = 1;
				skipAd(false);
			}
			return true;
		}
		return false;
	}
	
	@Override
	public void onRequestFailed(LivesRequest request, LivesResponse response) {
		super.onRequestFailed(request, response); 
		
		// For non-live requests with anchor ads enabled, a failed preroll request also tells the
		// listener the anchor request finished.
		if (mAdRequest != null && AdSettings.getInstance().isAnchorAdEnabled()
				&& mAdRequest.getLive() != 1) {
			AdLog.debug(TAG, "onGetTickerInfoList preroll failed");
			AdAnchorManager.notifyRequestFinished(mAdListener);
		}
	}
}
