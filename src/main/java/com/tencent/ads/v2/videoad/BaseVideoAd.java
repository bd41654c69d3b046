/*
 * The app plays the video; this view reads the reported position and reacts to it. A load is
 * served either from the AdCacheManager entry, which is kept only for continue-play requests, or
 * from a LivesRequest guarded by a 10 s timeout message; both paths end in handlerAdResponse. Play
 * is a 200 ms poll on uiHandler that maps the position to an item through summed durations.
 * mFinished makes the end (play end, skip or stop) happen once per load, and resetState clears the
 * play state before each new load.
 */
package com.tencent.ads.v2.videoad;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.tencent.adcore.utility.AdLog;
import com.tencent.ads.common.AdDataService;
import com.tencent.ads.common.dataservice.DataRequest;
import com.tencent.ads.common.dataservice.DataResponse;
import com.tencent.ads.common.dataservice.lives.LivesRequest;
import com.tencent.ads.common.dataservice.lives.LivesRequestHandler;
import com.tencent.ads.common.dataservice.lives.LivesResponse;
import com.tencent.ads.common.dataservice.lives.impl.LivesRequestImpl;
import com.tencent.ads.data.AdCacheItem;
import com.tencent.ads.data.AdItem;
import com.tencent.ads.data.AppInfoItem;
import com.tencent.ads.service.AdCacheManager;
import com.tencent.ads.service.AdException;
import com.tencent.ads.service.AdReporter;
import com.tencent.ads.service.AdResponse;
import com.tencent.ads.service.AdResponseParser;
import com.tencent.ads.service.AppAdConfig;
import com.tencent.ads.service.ImageLoad;
import com.tencent.ads.utility.RequestUrlHelper;
import com.tencent.ads.utility.RichMediaCache;
import com.tencent.ads.v2.PlayerAdView;
import com.tencent.ads.v2.view.OverlayAdView;
import com.tencent.ads.view.AdRequest;
import com.tencent.ads.view.AdViewOld;
import com.tencent.ads.view.ErrorCode;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Engine of the video ads. Load: doLoadAd -> processAdRequest -> cached response or requestAd ->
 * handlerAdResponse -> onAdItemsLoaded -> AdListener.onReceiveAd. Play: once loaded and attached,
 * the app's position (AdListener.reportPlayPosition, ms from the start of the sequence) is polled
 * on uiHandler and drives the item switches, countdown, pings and the end of the ad.
 */
public class BaseVideoAd extends PlayerAdView implements VideoAd {

	static final String TAG = "BaseVideoAd";

	/**
	 * These codes travel through uiHandler to runMessageOnUiThread; any other code falls through
	 * to the base class.
	 */
	private static final int MSG_REQUEST_TIMEOUT = 1101;
	static final int MSG_RICH_MEDIA_DONE = 1102;
	/**
	 * Delay of the timeout message. The message is removed when a response arrives, on failure and
	 * on reset.
	 */
	private static final int REQUEST_TIMEOUT_MS = 10000;
	/**
	 * Period of the position poll, so countdown, item switches and pings follow the app's position
	 * in steps of about 200 ms.
	 */
	private static final int POLL_INTERVAL_MS = 200;

	/** Receives each polled play position (ms from the start of the sequence). */
	public interface PositionListener {
		void onPositionUpdate(int position);
	}

	/**
	 * Index of the current item in the response's items. mStartedIndex holds the last index
	 * announced through onStartAd or onSwitchAd, and is -1 before the first.
	 */
	protected int mAdIndex;
	/**
	 * onAdItemsLoaded adds the durations of items of type WK (case-insensitive); resetState sets
	 * it back to 0.
	 */
	protected int mAdWKDuration;
	protected int mTotalDuration;
	protected int mPlayPosition;
	protected int mPausePosition; // seconds into the current item
	protected boolean mIsPaused;
	/**
	 * Starts at MAX_VALUE so the first computed countdown always differs from it and gets drawn.
	 */
	protected int mLastCountdown = Integer.MAX_VALUE;
	protected AdViewOld.SubType mSubType;

	public ViewBar mViewBar;
	protected View mSponsoredView;
	protected ProgressBar mProgressView;
	View detailView;
	TextView statusText;
	View bannerView;
	DownloadButton downloadButton;
	OverlayAdView overlayAdView;
	PositionListener positionListener;

	/**
	 * True only while handleClick is running doClick.
	 */
	boolean isClickBusy;
	boolean richMediaLoading;
	/**
	 * Both are set when the window hides during play and the sound is muted;
	 * changeVolumeState(true) clears pendingVisibleRecover.
	 */
	boolean volumeMuteTobeRecover;
	boolean pendingVisibleRecover;

	private boolean mIsPlaying;
	private boolean mFinished;
	private int mStartedIndex = -1;
	/**
	 * The last item and second that were pinged; pingItem uses them to send at most one progress
	 * ping per item per second.
	 */
	private int mPingIndex = -1;
	private int mPingSecond = -1;
	private Map<String, Object> mExtras;
	private LivesRequest mLivesRequest;
	private LivesRequestHandler mRequestHandler;
	/**
	 * Logo loads that were started, cancelled in releaseResources.
	 */
	private final List<ImageLoad> mLogoLoads = new ArrayList<>();
	/**
	 * A single Runnable instance, so removeCallbacks drops every pending poll.
	 */
	private final Runnable mPollTask = this::pollPosition;

	public BaseVideoAd(Context context) {
		super(context);
	}

	// ---------------------------------------------------------------- load

	@Override
	protected void doLoadAd(AdRequest request) {
		// resetState runs first so the polling and timeout of a previous load cannot act on this
		// one.
		resetState();
		if (request != null && !isContinuePlay(request)) {
			// the cached ad will not play: this load asks the server, with its own request id and monitor
			AdCacheManager.getInstance().removeCache(request);
		}
		// The base load may set mErrorCode; if it does, the load stops here.
		super.doLoadAd(request);
		if (request == null || mErrorCode != null) {
			return;
		}
		processAdRequest(request);
		initSkipPosition();
		// A cache entry found here is handled directly, with no timeout and no network request.
		AdResponse cached = getCachedResponse(request);
		if (cached != null) {
			AdLog.debug(TAG, "loadAd: cached response");
			handlerAdResponse(cached);
			return;
		}
		// The timeout is armed before the request, so a request that never calls back still fails.
		uiHandler.sendEmptyMessageDelayed(MSG_REQUEST_TIMEOUT, REQUEST_TIMEOUT_MS);
		requestAd(request);
	}

	/** The cached ad, left in the cache by doLoadAd only when it is to play again. */
	private AdResponse getCachedResponse(AdRequest request) {
		AdCacheItem item = AdCacheManager.getInstance().getCache(request);
		return item == null ? null : item.getAdResponse();
	}

	/** Clears the play state of the previous load. */
	protected void resetState() {
		stopPlay();
		uiHandler.removeMessages(MSG_REQUEST_TIMEOUT);
		mAdIndex = 0;
		mStartedIndex = -1;
		mPingIndex = -1;
		mPlayPosition = 0;
		mPausePosition = 0;
		mIsPaused = false;
		mFinished = false;
		mTotalDuration = 0;
		mAdWKDuration = 0;
		mLastCountdown = Integer.MAX_VALUE;
		richMediaLoading = false;
		resetTrueView();
	}

	protected void resetTrueView() {
	}

	protected void initSkipPosition() {
	}

	protected void processAdRequest(AdRequest request) {
		mStartLoadTime = System.currentTimeMillis();
		if (mAdMonitor != null) {
			mAdMonitor.setLoadTime(mStartLoadTime);
		}
	}

	/** Sends the request for the ad type through AdDataService. */
	public void requestAd(AdRequest request) {
		// Any earlier request is aborted and its handler dropped before the new request is sent.
		cancelRequestAd();
		LivesRequestImpl livesRequest = new LivesRequestImpl(mAdType);
		livesRequest.setParams(AdReporter.buildRequestParams(request, false));
		livesRequest.setAdMonitor(request.getAdMonitor());
		livesRequest.setRequestId(request.getRequestId());
		livesRequest.setContinuePlay(isContinuePlay(request));
		livesRequest.setPlayCacheVideoOffline(request.isPlayCacheVideoOffline());
		livesRequest.setUrl(RequestUrlHelper.getUrl(mAdType));
		LivesRequestHandler handler = new LivesRequestHandler() {
			@Override
			public void onRequestStart(DataRequest r) {
				AdLog.debug(TAG, "onRequestStart");
			}

			@Override
			public void onRequestFinish(DataRequest r, DataResponse response) {
				// Only the latest handler acts. A callback from an aborted or replaced request
				// finds mRequestHandler changed and is ignored.
				if (mRequestHandler == this) {
					mRequestHandler = null;
					handleRequestFinish((LivesRequest) r, (LivesResponse) response);
				}
			}

			@Override
			public void onRequestFailed(DataRequest r, DataResponse response) {
				if (mRequestHandler == this) {
					mRequestHandler = null;
					BaseVideoAd.this.onRequestFailed((LivesRequest) r, (LivesResponse) response);
				}
			}
		};
		// Stored before execute, so a callback that arrives during execute already matches
		// mRequestHandler.
		mLivesRequest = livesRequest;
		mRequestHandler = handler;
		AdDataService.getInstance().execute(livesRequest, handler);
	}

	@Override
	protected void cancelRequestAd() {
		// Abort failures are only logged, and the handler is cleared either way, so a late
		// callback is still ignored.
		try {
			if (mLivesRequest != null && mRequestHandler != null) {
				AdDataService.getInstance().abort(mLivesRequest, mRequestHandler, true);
			}
		} catch (Throwable t) {
			AdLog.warn(TAG, "cancelRequestAd: " + t);
		}
		mRequestHandler = null;
	}

	private void handleRequestFinish(LivesRequest request, LivesResponse response) {
		if (mViewState == ViewState.DESTROYED) {
			return;
		}
		try {
			AdResponse adResponse = new AdResponseParser(mAdRequest).parse(request, response == null ? null : response.getResult());
			if (adResponse == null) {
				fireFailedEvent(new ErrorCode(103, "parse error"));
				return;
			}
			if (mAdRequest != null) {
				// The parsed response is cached under the request before it is handled, which
				// makes it available to a later continue-play load.
				AdCacheManager.getInstance().putCache(mAdRequest, new AdCacheItem(mAdRequest, adResponse));
			}
			handlerAdResponse(adResponse);
		} catch (AdException e) {
			// An AdException without its own code is reported as 103, the same as a null parse
			// result.
			fireFailedEvent(e.getErrorCode() != null ? e.getErrorCode() : new ErrorCode(103, "parse error"));
		}
	}

	public void onRequestFailed(LivesRequest request, LivesResponse response) {
		if (mViewState == ViewState.DESTROYED) {
			return;
		}
		ErrorCode ec = response == null ? null : response.getErrorCode();
		// Falls back to 102 when the response carries no error code.
		fireFailedEvent(ec != null ? ec : new ErrorCode(102, "network error"));
	}

	/** A load that did not finish in time fails with 101 (which keeps the view). */
	protected void handleTimeout() {
		if (!isAdLoadingFinished) {
			cancelRequestAd();
			fireFailedEvent(new ErrorCode(101, "request timeout"));
		}
	}

	@Override
	public void handlerAdResponse(AdResponse response) {
		// The timeout is cancelled first, for cached and network responses alike.
		uiHandler.removeMessages(MSG_REQUEST_TIMEOUT);
		super.handlerAdResponse(response);
		AdItem[] items = response == null ? null : response.getAdItems();
		// A missing or empty item list fails the load with 120.
		if (items == null || items.length == 0) {
			fireFailedEvent(new ErrorCode(120, "no ad"));
			return;
		}
		if (mAdRequest != null) {
			mAdRequest.setAdResponse(response);
		}
		onAdItemsLoaded(items);
		// If mErrorCode was set while the items were processed, onReceiveAd is not sent.
		if (mErrorCode != null) {
			return;
		}
		if (mAdListener != null) {
			mAdListener.onReceiveAd(items, mAdType);
		}
		// refreshUi starts play only if the UI is already built; otherwise showAdView does it
		// later.
		refreshUi();
	}

	/** Sums the durations and fetches the app logos of download ads. */
	protected void onAdItemsLoaded(AdItem[] items) {
		// Recomputed from scratch on each load. For example, items of 15000 and 30000 ms give
		// 45000, the position at which the sequence ends.
		mTotalDuration = 0;
		for (AdItem item : items) {
			mTotalDuration += item.getDuration();
			if ("WK".equalsIgnoreCase(item.getType())) {
				mAdWKDuration += item.getDuration();
			}
			AppInfoItem app = item.getAppInfo();
			// Only download ads with a logo url start a load; each load is kept so it can be
			// cancelled.
			if (isDownloadAd(item) && app != null && app.logoUrl != null) {
				ImageLoad load = new ImageLoad(app.logoUrl);
				mLogoLoads.add(load);
				load.load(new AppLogoLoadListener(this, load, app));
			}
		}
	}

	/** Fails the load with the stored error code. */
	protected void handleAdFailure() {
		fireFailedEvent(mErrorCode != null ? mErrorCode : new ErrorCode(120, "no ad"));
	}

	@Override
	public void fireFailedEvent(ErrorCode errorCode) {
		// The timeout and polling stop before the base failure handling, so a failed load neither
		// times out again nor keeps polling.
		uiHandler.removeMessages(MSG_REQUEST_TIMEOUT);
		stopPlay();
		if (mAdMonitor != null && errorCode != null) {
			mAdMonitor.setErrorCode(errorCode);
		}
		super.fireFailedEvent(errorCode);
	}

	// ---------------------------------------------------------------- play

	private void startPlay() {
		// Starts at most once: not while already playing, not after the end, not before a response
		// and not after destroy.
		if (mIsPlaying || mFinished || mAdResponse == null || mViewState == ViewState.DESTROYED) {
			return;
		}
		mIsPlaying = true;
		// Sets the global playing flag; finishAd clears it.
		AppAdConfig.getInstance().setIsPlayingAd(true);
		// Removing callbacks before posting keeps a single poll chain.
		uiHandler.removeCallbacks(mPollTask);
		uiHandler.post(mPollTask);
	}

	private void stopPlay() {
		mIsPlaying = false;
		uiHandler.removeCallbacks(mPollTask);
	}

	private void pollPosition() {
		// A paused or stopped poll does not post again; resumeDelegate or startPlay restarts it.
		if (!mIsPlaying || mIsPaused) {
			return;
		}
		// Errors from the app's reportPlayPosition or from the handling below are logged, so
		// polling continues.
		try {
			if (mAdListener != null) {
				updatePosition(mAdListener.reportPlayPosition());
			}
		} catch (Throwable t) {
			AdLog.error(TAG, "pollPosition", t);
		}
		// Checked again because updatePosition may have ended, skipped or paused the ad.
		if (mIsPlaying && !mIsPaused) {
			uiHandler.postDelayed(mPollTask, POLL_INTERVAL_MS);
		}
	}

	private void updatePosition(int position) {
		AdItem[] items = mAdResponse.getAdItems();
		// Negative positions count as 0, and a position at or past the total ends the ad.
		mPlayPosition = Math.max(position, 0);
		if (mPlayPosition >= mTotalDuration) {
			onPlayEnd();
			return;
		}
		int index = 0;
		// The item is the last one whose start offset is not after the position, capped at the
		// last item. For example, with durations 15000 and 30000 and position 20000: offset(1) is
		// 15000, which is at most 20000, so the index is 1 and play is 5000 ms into that item.
		while (index < items.length - 1 && mPlayPosition >= getAdOffset(index + 1)) {
			index++;
		}
		// On a change, the previous item first gets its end ping, then onStartAd is called for the
		// first item or onSwitchAd for later ones. A seek backwards also counts as a switch.
		if (index != mStartedIndex) {
			if (mStartedIndex >= 0) {
				pingItem(mStartedIndex, items[mStartedIndex].getDuration(), true);
			}
			mAdIndex = index;
			if (mStartedIndex < 0) {
				onStartAd(index);
			} else {
				onSwitchAd(index);
			}
			mStartedIndex = index;
			prepareItem(items[index]);
		}
		onCountdown(mPlayPosition);
		post(new PositionNotifyTask(this, mPlayPosition));
		// Progress ping in ms into the current item; pingItem reduces it to whole seconds.
		pingItem(index, mPlayPosition - getAdOffset(index), false);
		onTimeUpdate(mPlayPosition);
	}

	private void prepareItem(AdItem item) {
		onAdItemReady(item);
		post(new OverlayRefreshTask(this));
		onStateChanged(isFullScreenView, true, true, false, true);
		String url = item.getRichMediaUrl();
		if (url != null) {
			// Only the first item's rich media marks loading as in progress; receiving
			// MSG_RICH_MEDIA_DONE clears the flag.
			if (mAdIndex == 0) {
				richMediaLoading = true;
			}
			RichMediaCache.fetchIndex(getContext(), url, new RichMediaCallback(this, true, item.isRichMediaSkip(), url));
		}
	}

	/** Pings item index at posMs into the item, once per whole second (always at its end). */
	private void pingItem(int index, int posMs, boolean isEnd) {
		int second = posMs / 1000;
		// For example, 4001 ms and 4999 ms are both second 4, so only the first sends. An end ping
		// is always sent and records its own item and second.
		if (!isEnd && index == mPingIndex && second == mPingSecond) {
			return;
		}
		mPingIndex = index;
		mPingSecond = second;
		handlePing(mAdRequest, index, second, true, isEnd);
	}

	/** Playback start offset (ms) of item index in the sequence. */
	protected int getAdOffset(int index) {
		// Sum of the durations of the items before index, capped at the item count; 0 when there
		// is no response.
		int offset = 0;
		AdItem[] items = mAdResponse == null ? null : mAdResponse.getAdItems();
		for (int i = 0; items != null && i < index && i < items.length; i++) {
			offset += items[i].getDuration();
		}
		return offset;
	}

	@Override
	protected AdItem getCurrentAdItem() {
		AdItem[] items = mAdResponse == null ? null : mAdResponse.getAdItems();
		// null when there is no response or when mAdIndex is out of range.
		return items != null && mAdIndex >= 0 && mAdIndex < items.length ? items[mAdIndex] : null;
	}

	protected void onStartAd(int index) {
		AdLog.debug(TAG, "onStartAd: " + index);
	}

	protected void onSwitchAd(int index) {
		AdLog.debug(TAG, "onSwitchAd: " + index);
	}

	protected void onAdItemReady(AdItem item) {
	}

	/** Moves the progress bar through the current item. */
	protected void onTimeUpdate(int position) {
		AdItem item = getCurrentAdItem();
		if (mProgressView != null && item != null && item.getDuration() > 0) {
			// Progress is on a 0..1000 scale, matching the max set in buildUi. For example, 5000
			// ms into a 20000 ms item gives 250.
			mProgressView.setProgress((position - getAdOffset(mAdIndex)) * 1000 / item.getDuration());
		}
	}

	protected void onCountdown(int position) {
		int countdown = getRemainingSeconds(position);
		// The bar is updated only when the rounded seconds change.
		if (countdown != mLastCountdown && mViewBar != null) {
			mLastCountdown = countdown;
			mViewBar.setCountdown(countdown);
		}
	}

	protected int getRemainingSeconds(int position) {
		// Rounded to the nearest second: 44500 ms left shows 45, and 44400 shows 44.
		return (int) Math.round((mTotalDuration - position) / 1000.0);
	}

	/** The last item ended: the ad finishes, leaves the screen and is destroyed. */
	protected void onPlayEnd() {
		// Guards against a second call from the poll or from skipCurrentAdItem; finishAd sets the
		// flag.
		if (mFinished) {
			return;
		}
		AdLog.debug(TAG, "onPlayEnd");
		AdItem item = getCurrentAdItem();
		// The final item gets its end ping only if some item was started.
		if (item != null && mStartedIndex >= 0) {
			pingItem(mAdIndex, item.getDuration(), true);
		}
		// closeAd tells the AdListener via onAdFinished, then the view is destroyed.
		closeAd(true);
		destroy();
	}

	@Override
	public void play() {
		// A paused ad is resumed before play is started.
		if (mIsPausing) {
			resume();
		}
		startPlay();
	}

	@Override
	public void stop() {
		// Resources are released before the ad is closed with notification and destroyed.
		onRelease();
		closeAd(true);
		destroy();
	}

	@Override
	protected void pauseDelegate() {
		mIsPaused = true;
		// For example, position 20000 in an item that starts at 15000 stores 5.
		mPausePosition = (mPlayPosition - getAdOffset(mAdIndex)) / 1000;
		// Only polling stops; mIsPlaying stays true so resumeDelegate can restart the poll.
		uiHandler.removeCallbacks(mPollTask);
	}

	@Override
	protected void resumeDelegate() {
		mIsPaused = false;
		// Restarts the poll only if play had started; a resume before startPlay leaves the start
		// to startPlay.
		if (mIsPlaying) {
			uiHandler.removeCallbacks(mPollTask);
			uiHandler.post(mPollTask);
		}
	}

	@Override
	public boolean isPlaying() {
		return mIsPlaying && !mIsPaused;
	}

	@Override
	public int getDuration() {
		return mTotalDuration;
	}

	@Override
	public int getCurrentPosition() {
		return mPlayPosition;
	}

	@Override
	public void setExtras(Map<String, Object> extras) {
		mExtras = extras;
	}

	public void setPositionListener(PositionListener listener) {
		positionListener = listener;
	}

	// ---------------------------------------------------------------- skip / end

	@Override
	public void skip(VideoAd.SkipCause cause) {
		if (mFinished) {
			return;
		}
		onSkipAd(cause);
		closeAd(true);
		destroy();
	}

	/** Skips the whole ad, or only the current item when currentItemOnly. */
	public void skipAd(boolean currentItemOnly) {
		if (currentItemOnly) {
			skipCurrentAdItem();
		} else {
			skip(VideoAd.SkipCause.USER_SKIP);
		}
	}

	/** Skip-button handling by type (1: skip button); true when handled. */
	protected boolean handleSkip(int type) {
		return false;
	}

	protected boolean shouldBlockSkip() {
		// Skipping is blocked until a response exists.
		return mAdResponse == null;
	}

	protected void onSkipAd(VideoAd.SkipCause cause) {
		AdLog.debug(TAG, "onSkipAd: " + cause);
		stopPlay();
	}

	/** The rich media page skips its item. */
	@Override
	public void onH5SkipAd() {
		skipCurrentAdItem();
	}

	/** Jumps the app to the next item, or ends the ad after the last one. */
	void skipCurrentAdItem() {
		AdItem[] items = mAdResponse == null ? null : mAdResponse.getAdItems();
		if (items == null) {
			return;
		}
		// Skipping an item seeks the app to the next item's start offset; the poll then sees the
		// new position and switches items.
		if (mAdIndex + 1 < items.length) {
			if (mAdListener != null) {
				mAdListener.onSeekAd(getAdOffset(mAdIndex + 1));
			}
		} else {
			// The last item has nothing to seek to, so the ad ends.
			onPlayEnd();
		}
	}

	/** Ends the ad and removes the view from its parent. */
	protected void closeAd(boolean notifyApp) {
		stopPlay();
		finishAd(notifyApp);
		close();
	}

	/** Ends the ad once, dropping a request in flight; notifyApp tells the AdListener (onAdFinished). */
	protected void finishAd(boolean notifyApp) {
		// Runs once per load; resetState clears mFinished.
		if (mFinished) {
			return;
		}
		mFinished = true;
		stopPlay();
		// A request still in flight is aborted, and its callback is then ignored.
		cancelRequestAd();
		AppAdConfig.getInstance().setIsPlayingAd(false);
		handleMonitorPing();
		if (notifyApp && mAdListener != null) {
			mAdListener.onAdFinished(mAdType);
		}
	}

	protected void onRelease() {
		releaseResources();
	}

	private void releaseResources() {
		stopPlay();
		for (ImageLoad load : mLogoLoads) {
			load.cancel();
		}
		mLogoLoads.clear();
		if (overlayAdView != null) {
			overlayAdView.release();
			removeView(overlayAdView);
			overlayAdView = null;
		}
	}

	@Override
	protected void destroyUI() {
		// Logo loads and the overlay are released, and the ad view removed, before the base UI
		// teardown.
		releaseResources();
		removeAdView();
		super.destroyUI();
	}

	/** Pings a click of the current ad without opening anything. */
	protected void pingCurrentAd() {
		AdItem item = getCurrentAdItem();
		// Only items that have a click url are pinged.
		if (item != null && getAdClickUrl(item) != null) {
			doRichMediaClickPing(item, true);
		}
	}

	// ---------------------------------------------------------------- view

	@Override
	protected void runMessageOnUiThread(int msgType) {
		if (msgType == MSG_REQUEST_TIMEOUT) {
			handleTimeout();
		} else if (msgType == MSG_RICH_MEDIA_DONE) {
			// The loading flag clears and the bar is brought in front of its sibling views.
			richMediaLoading = false;
			if (mViewBar != null) {
				mViewBar.bringToFront();
			}
		} else {
			super.runMessageOnUiThread(msgType);
		}
	}

	@Override
	protected void showAdView() {
		super.showAdView();
		// Adds itself to the anchor at match-parent size if it is not yet in a parent.
		if (getParent() == null && mAnchor != null) {
			mAnchor.addView(this, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
					FrameLayout.LayoutParams.MATCH_PARENT));
		}
		// The UI is built once; later calls only refresh it.
		if (mViewBar == null) {
			buildUi();
		}
		// Calling refreshUi here covers a response that arrived before the view was shown.
		refreshUi();
	}

	private void buildUi() {
		Context c = getContext();
		TextView sponsored = new TextView(c);
		sponsored.setText("赞助");
		sponsored.setVisibility(GONE);
		mSponsoredView = sponsored;
		addView(sponsored, params(Gravity.TOP | Gravity.LEFT));
		statusText = new TextView(c);
		statusText.setVisibility(GONE);
		addView(statusText, params(Gravity.CENTER));
		mViewBar = new ViewBar(c, this);
		mViewBar.setVisibility(GONE);
		addView(mViewBar, params(Gravity.TOP | Gravity.RIGHT));
		mProgressView = new ProgressBar(c, null, android.R.attr.progressBarStyleHorizontal);
		// A max of 1000 matches the per-mille progress computed in onTimeUpdate.
		mProgressView.setMax(1000);
		FrameLayout.LayoutParams lp = params(Gravity.BOTTOM);
		lp.width = FrameLayout.LayoutParams.MATCH_PARENT;
		addView(mProgressView, lp);
		Button detail = new Button(c);
		detail.setText("了解详情");
		// Clicks on both the detail button and the download button go through AdClickListener.
		detail.setOnClickListener(new AdClickListener(this));
		detail.setVisibility(GONE);
		detailView = detail;
		addView(detail, params(Gravity.BOTTOM | Gravity.RIGHT));
		downloadButton = new DownloadButton(c);
		downloadButton.setButtonText("下载应用");
		downloadButton.setOnClickListener(new AdClickListener(this));
		LinearLayout banner = new LinearLayout(c);
		banner.addView(downloadButton);
		banner.setVisibility(GONE);
		bannerView = banner;
		addView(banner, params(Gravity.BOTTOM | Gravity.LEFT));
	}

	private static FrameLayout.LayoutParams params(int gravity) {
		return new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT, gravity);
	}

	/** Once loaded and attached: shows the bar and starts playing. */
	private void refreshUi() {
		// Does nothing before the UI exists, before a response, after the end or after a failure.
		// Whichever of showAdView and handlerAdResponse comes second starts play.
		if (mViewBar == null || mAdResponse == null || mFinished || mErrorCode != null) {
			return;
		}
		mViewBar.setVisibility(VISIBLE);
		updateViewBar();
		onStateChanged(isFullScreenView, true, true, false, true);
		startPlay();
	}

	protected void updateViewBar() {
		mViewBar.setCountdown(getRemainingSeconds(mPlayPosition));
		// With 0, the skip button shows its plain label and skipping is offered at once.
		mViewBar.setSkipTime(0);
	}

	/** Shows or hides the parts of the ad UI; the banner shows for download ads. */
	protected void onStateChanged(boolean isFullScreen, boolean showSkipView, boolean showCountdown,
			boolean showEndTime, boolean showClickArea) {
		if (mViewBar == null) {
			return;
		}
		mViewBar.skipButton.setVisibility(showSkipView ? VISIBLE : GONE);
		mViewBar.countdownText.setVisibility(showCountdown ? VISIBLE : GONE);
		// detailView is built in buildUi together with mViewBar, so it is set whenever mViewBar
		// is.
		detailView.setVisibility(showClickArea ? VISIBLE : GONE);
		// The banner's visibility change is posted; the banner shows only with the click area and
		// a download ad.
		post(new ViewVisibilityTask(this, showClickArea && isDownloadAd(getCurrentAdItem())));
	}

	private void onSkipClicked() {
		// If handleSkip returns true it has handled the click; otherwise the whole ad is skipped,
		// unless no response exists yet.
		if (!handleSkip(1) && !shouldBlockSkip()) {
			skipAd(false);
		}
	}

	void handleClick() {
		// The flag is cleared in finally, even if doClick throws.
		isClickBusy = true;
		try {
			doClick(mAdResponse, mAdIndex);
		} finally {
			isClickBusy = false;
		}
	}

	/** on: sound on; the app is told whether to mute. */
	void changeVolumeState(boolean on) {
		if (mAdListener != null) {
			// The AdListener receives the mute state, which is the inverse of on.
			mAdListener.onVolumeChanged(!on);
		}
		if (on) {
			pendingVisibleRecover = false;
		}
	}

	@Override
	protected void onWindowVisibilityChanged(int visibility) {
		super.onWindowVisibilityChanged(visibility);
		if (visibility == VISIBLE) {
			// Becoming visible posts the recovery task. Being hidden while playing mutes the sound
			// and marks it for recovery.
			post(new WindowVisibilityTask(this));
		} else if (isPlaying()) {
			pendingVisibleRecover = true;
			volumeMuteTobeRecover = true;
			changeVolumeState(false);
		}
	}

	@Override
	protected void receiveDownloadStateChanged(String url, String savePath, int state) {
		if (downloadButton != null) {
			// The label change is posted so it runs on the UI thread.
			post(new DownloadStatusTask(this, state));
		}
	}

	@Override
	protected void checkVideoInfo() {
		if (statusText == null) {
			return;
		}
		// The panel is visible only when debug logging is on, but its text is still built and
		// posted either way.
		statusText.setVisibility(AdLog.debugEnabled ? VISIBLE : GONE);
		StringBuffer sb = new StringBuffer();
		sb.append("vid: ").append(mAdRequest == null ? null : mAdRequest.getVid())
				.append("\nadType: ").append(mAdType)
				.append("\nindex: ").append(mAdIndex)
				.append("\nposition: ").append(mPlayPosition).append('/').append(mTotalDuration);
		AdItem item = getCurrentAdItem();
		if (item != null) {
			sb.append("\noid: ").append(item.getOid()).append("\nvideo: ").append(item.getVideoUrl());
		}
		post(new TextUpdateTask(this, sb));
	}

	/** Countdown and skip button shown over the ad. */
	public static class ViewBar extends LinearLayout {
		final TextView countdownText;
		final TextView sponsoredText;
		final Button skipButton;
		private boolean trueView;
		private int skipTime;

		public ViewBar(Context context, BaseVideoAd ad) {
			super(context);
			sponsoredText = new TextView(context);
			sponsoredText.setText("赞助");
			sponsoredText.setVisibility(GONE);
			countdownText = new TextView(context);
			skipButton = new Button(context);
			skipButton.setText("跳过");
			skipButton.setOnClickListener(v -> ad.onSkipClicked());
			addView(sponsoredText);
			addView(countdownText);
			addView(skipButton);
		}

		public void setCountdown(int seconds) {
			countdownText.setText(String.valueOf(seconds));
		}

		/** Seconds until a TrueView ad can be skipped (0: now). */
		public void setSkipTime(int seconds) {
			skipTime = seconds;
			// For example, a TrueView ad with 5 s left shows a wait label containing 5; at 0, or
			// when not TrueView, the plain skip label shows.
			skipButton.setText(trueView && seconds > 0 ? seconds + "秒后可跳过" : "跳过");
		}

		public void showSponsored() {
			sponsoredText.setVisibility(VISIBLE);
		}

		public void setTrueView(boolean isTrueView, boolean isVip) {
			// A VIP user never gets the TrueView wait. The label is redrawn from the stored skip
			// time.
			trueView = isTrueView && !isVip;
			setSkipTime(skipTime);
		}
	}

	/** Button of a download ad; its label follows the download state. */
	public static class DownloadButton extends Button {
		public DownloadButton(Context context) {
			super(context);
		}

		public void setButtonText(String text) {
			setText(text);
		}
	}
}
