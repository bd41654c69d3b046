/*
 * Implements a base ad view for a video player: it takes an ad request, prepares monitoring and
 * cache state, and fails early on invalid, VIP or mini-view requests. It then handles ad clicks
 * through download, canvas, open-app or landing-page routes, hosts a rich-media view, and reacts
 * to system and local broadcasts. A request goes loadAd, doLoadAd, then initCommonParams. A
 * failure goes through fireFailedEvent to destroy, which queues MSG_DESTROY so that doDestroy
 * unregisters receivers, pings the monitor once and clears state. View changes are sent as message
 * codes to uiHandler, and runMessageOnUiThread maps those codes to show, hide, remove and destroy
 * actions. Many methods here are empty hooks, or return null, zero or false.
 */
package com.tencent.ads.v2;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.tencent.adcore.common.utils.AppUtils2;
import com.tencent.adcore.data.AdShareInfo;
import com.tencent.adcore.data.KeyEventInfo;
import com.tencent.adcore.plugin.AdCoreBaseMraidAdView;
import com.tencent.adcore.service.AdCoreQuality;
import com.tencent.adcore.strategy.AdStrategyItem;
import com.tencent.adcore.strategy.AdStrategyManager;
import com.tencent.adcore.utility.AdCoreSetting;
import com.tencent.adcore.utility.AdLog;
import com.tencent.adcore.utility.AdUtils;
import com.tencent.adcore.utility.ThreadPools;
import com.tencent.adcore.view.AdCorePage;
import com.tencent.adcore.view.LandingViewListener;
import com.tencent.ads.data.AdCacheItem;
import com.tencent.ads.data.AdItem;
import com.tencent.ads.data.AdTickerInfo;
import com.tencent.ads.data.AppInfoItem;
import com.tencent.ads.data.ReportClickItem;
import com.tencent.ads.network.ClickUrlBuilder;
import com.tencent.ads.plugin.MraidAdViewListener;
import com.tencent.ads.service.AdCacheManager;
import com.tencent.ads.service.AdConfig;
import com.tencent.ads.service.AdCookieManager;
import com.tencent.ads.service.AdMonitor;
import com.tencent.ads.service.AdPlayController;
import com.tencent.ads.service.AdReporter;
import com.tencent.ads.service.AdResponse;
import com.tencent.ads.service.AdStateChecker;
import com.tencent.ads.service.AppAdConfig;
import com.tencent.ads.service.AppConfigController;
import com.tencent.ads.utility.AdSetting;
import com.tencent.ads.utility.SystemUtil;
import com.tencent.ads.utility.Utils;
import com.tencent.ads.v2.utils.JsResultInjector;
import com.tencent.ads.view.AdListener;
import com.tencent.ads.view.AdRequest;
import com.tencent.ads.view.AdRequestChecker;
import com.tencent.ads.view.AdSecretView;
import com.tencent.ads.view.AdServiceHandler;
import com.tencent.ads.view.AdVideoPlayerFactory;
import com.tencent.ads.view.BaseAdView;
import com.tencent.ads.view.ErrorCode;
import com.tencent.tads.main.AdManager;
import com.tencent.tads.splash.AdLandingPageActivity;
import com.tencent.tads.view.CommonAdServiceHandler;

import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;

/**
 * Plays three roles at once: an ad view, the landing-page listener for AdCorePage, and the
 * listener of the rich-media view. Much of the per-load state lives in public fields that other
 * classes read directly.
 */
public class PlayerAdView
        extends BaseAdView
        implements LandingViewListener, MraidAdViewListener, BaseAd {

	static final String TAG = PlayerAdView.class.getSimpleName();

	/**
	 * Message codes sent through uiHandler. Each one maps to one UI action in
	 * runMessageOnUiThread, and any other code is ignored there.
	 */
	protected static final int MSG_SHOW_ADVIEW = 1002;
	protected static final int MSG_SHOW = 1003;
	protected static final int MSG_HIDE = 1004;
	protected static final int MSG_REMOVE = 1005;
	protected static final int MSG_DESTROY = 1110;

	/**
	 * Holds the constructor's context at first. attachTo replaces it with the parent's Activity,
	 * or with Utils.CONTEXT as a fallback. destroyVariable sets it to null, so receiver and
	 * landing-page calls made after destroy have no context.
	 */
	protected Context mContext;
	protected AdConfig mAdConfig;
	protected AppConfigController mAppConfigController;
	protected AppAdConfig mAppAdConfig;
	protected AdListener mAdListener;
	protected AdServiceHandler mAdServiceHandler;
	public ViewGroup mAnchor;
	public AdRequest mAdRequest;
	/**
	 * Stays -1 until a non-null request is loaded, and keeps the previous value when a later
	 * request is null. It selects the key strategies, and the ticker getters accept only 5, 6 or
	 * 8.
	 */
	public int mAdType = -1;
	public AdResponse mAdResponse;
	/**
	 * Set by fireFailedEvent and cleared on each new load and by richMediaViewPing.
	 */
	public ErrorCode mErrorCode = null;
	public AdMonitor mAdMonitor;
	/**
	 * Created with a count of 1 in initialize and counted down by every attachTo. It is set to
	 * null in destroyVariable.
	 */
	protected CountDownLatch countDownLatch;

	/**
	 * Limits handleMonitorPing to one monitor ping per load. initCommonParams resets it.
	 */
	protected boolean hasMonitorPinged = false;

	/**
	 * Set from the parent's size in attachTo. handleSizeChangedForTV compares it with the new size
	 * to detect a switch from full screen to a small window.
	 */
	protected boolean isFullScreenView;

	protected long mStartLoadTime = 0L;

	/**
	 * Set to true by richMediaViewPing.
	 */
	public boolean isRichMediaPinged = false;

	/**
	 * Registered lazily in showMraidAdView and unregistered in doDestroy. A non-null value stops a
	 * second registration.
	 */
	private BroadcastReceiver mScreenLockReceiver;

	protected CommonAdServiceHandler mCommenAdServiceHandler;

	// ticker时间基准是否为t0
	protected boolean isT0 = true;

	/**
	 * Set by informAppStatus: status 1 means background and status 2 means foreground.
	 */
	protected boolean mIsAppBackground = false;

	// 是否是在TV應用裡面
	protected boolean mIsTVApp = false;

	/**
	 * initialize sets at most one of the TV, news and video flags from AdSetting.getApp(). All
	 * three stay false for any other app.
	 */
	protected boolean mIsNewsApp = false;

	protected boolean mIsVideoApp = false;

	/**
	 * While true, doLoadAd fails with code 121 before the request is checked.
	 */
	protected boolean mIsMiniView = false;

	public boolean mIsEnableClick = true;

	protected AdVideoPlayerFactory adVideoPlayerFactory;

	/**
	 * Makes pause and resume idempotent, so the listener gets at most one onPauseApplied before
	 * each onResumeApplied.
	 */
	protected boolean mIsPausing;

	protected boolean isAdPrepared;

	/**
	 * Built lazily by initAdPage when a landing page opens inside this view. initCommonParams sets
	 * it to null, so each load builds a fresh page.
	 */
	protected AdCorePage mAdPage = null;
	/**
	 * The rich-media view. Screen, network and landing events are forwarded to it only while it is
	 * non-null, and removeRichMediaView destroys it.
	 */
	protected AdCoreBaseMraidAdView mBaseMraidAdView;
	/**
	 * Lifecycle states. The code here sets OPENED in showUI, REMOVED in remove, CLOSED in close
	 * and DESTROYED in doDestroy.
	 */
	public enum ViewState {
		DEFAULT,
		RESIZED,
		HIDDEN,
		OPENED,
		REMOVED,
		CLOSED,
		DESTROYED,
	}

	/**
	 * 画中画状态
	 */
	protected int mPicInPicState = -1;

	/**
	 * Starts at DEFAULT. doDestroy checks for DESTROYED so that a second destroy does nothing.
	 */
	public ViewState mViewState = ViewState.DEFAULT;
	/**
	 * Each of these receivers is registered on first need and unregistered in doDestroy. A null
	 * field means it is not registered.
	 */
	private BroadcastReceiver mConnectionChangeReceiver;
	private BroadcastReceiver mLandingReceiver;
	private BroadcastReceiver mInstallReceiver;
	private BroadcastReceiver mDownloadReceiver;

	/**
	 * All visibility and teardown work is queued here as messages. doDestroy clears this handler's
	 * queue.
	 */
	public Handler uiHandler = new PlayerAdUiHandler(this);

	/**
	 * initialize must run after mContext is set, because initGlobalParams passes that context to
	 * Utils.initParams.
	 */
	public PlayerAdView(Context context) {
		super(context);
		mContext = context;
		// 初始化关键信息
		initialize();
	}

	/**
	 * 收到Message消息时的实现
	 *
	 * @param msgType
	 */
	protected void runMessageOnUiThread(int msgType) {
		// An unknown code falls to the default branch and does nothing.
		switch (msgType) {
			case MSG_SHOW_ADVIEW:
				showAdView();
				break;
			case MSG_SHOW:
				setVisibility(VISIBLE);
				break;
			case MSG_HIDE:
				setVisibility(GONE);
				break;
			case MSG_REMOVE:
				removeAdView();
				break;
			case MSG_DESTROY:
				doDestroy();
				break;
			default:
				break;
		}
	}

	/**
	 * 运行在UI线程中
	 *
	 * @param runnable
	 */
	protected void runOnUiThread(Runnable runnable) {
		// Creates a new main-looper Handler on each call, so the runnable always runs later, even
		// when called on the main thread. doDestroy's clearing of uiHandler does not cancel these
		// posts.
		new Handler(Looper.getMainLooper()).post(runnable);
	}

	/**
	 * Catches every Throwable from doLoadAd, so the caller never sees a load failure as an
	 * exception. Such errors are only logged, and no failure event is fired for them.
	 */
	@Override
	public void loadAd(AdRequest request) {
		try {
			doLoadAd(request);
		} catch (Throwable e) {
			AdLog.error(TAG, "loadAd failed", e);
		}
	}

	/**
	 * do load ad
	 *
	 * @param request
	 */
	protected void doLoadAd(AdRequest request) {
		// Keeps this order: store the request, reset the playing flag, fill common parameters,
		// mark offline, then check. Each failure branch ends in fireFailedEvent. A request that
		// passes every check leaves this method without any further step here.
		AdLog.debug(TAG, "loadAd: " + request);

		// 首先保存request
		mAdRequest = request;

		// A null request leaves mAdType from the previous load unchanged.
		if (request != null) {
			mAdType = request.getAdType();
		}

		// 重置正在播放广告的标识
		AppAdConfig.getInstance().setIsPlayingAd(false);

		// 初始化参数
		initCommonParams(request);

		// 判断离线缓存广告
		if (request != null) {
			// Marked as offline before the validity checks, so the checker sees the marked
			// request.
			request.markOffline();
		}

		// Disables clicks on the view while a load is in progress.
		setClickable(false);

		// 如果传进来的request为空，则直接失败，简化判断逻辑
		if (request == null) {
			// A null request fails with code 113. Since that code is not 101, fireFailedEvent then
			// queues a destroy.
			fireFailedEvent(new ErrorCode(113, "request is null or vid is null or vid is empty."));
		}
		// 如果视图是mini状态，不拉广告
		else if (mIsMiniView) {
			fireFailedEvent(new ErrorCode(121, "no ad due to mini view."));
		} else {
			// 为request设置Adaptor
			request.setAdaptor(mAdConfig.getAdaptor());

			// 如果是VIP用户，不拉广告
			if (AdSetting.getApp() == AdCoreSetting.APP.VIP_VIDEO && request.getPu() == 2) {
				// Only the VIP video app with pu equal to 2 counts as a VIP request. This check
				// runs before AdRequestChecker.
				fireFailedEvent(new ErrorCode(200, "User is vip."));
			} else {
				// 检查请求是否合法
				ErrorCode errorCode = new AdRequestChecker().check(request);
				// A null result from the checker means the request passed.
				if (errorCode != null) {
					//检查到非法请求的话，就直接抛错了
					fireFailedEvent(errorCode);
				}
			}
		}
	}

	/**
	 * 判断是否复用在线缓存广告
	 *
	 * @param request
	 * @return
	 */
	protected boolean isContinuePlay(AdRequest request) {
		// Returns true whenever seamless play is on; otherwise the request must be non-null.
		// Example: with a VOD expiry of 300, a play 2 s ago gives a duration of 2000 ms. That lies
		// within the range 1000 to 300000, so the result is true. A play 0.5 s ago, or one with no
		// cached play info, gives false.
		boolean isContinuePlay = true;
		if (!AdPlayController.getInstance().isSeamless()) {
			boolean isLive = (request.getLive() == 1);
			AdPlayController.AdPlayInfo adPlayInfo = AdPlayController.getInstance().getPlayInfo(request.getVid());
			if (adPlayInfo == null) { //未缓存
				isContinuePlay = false;
			} else {
				long expiredDuration = isLive ? AdConfig.getInstance().getLiveExpireDuration() : AdConfig.getInstance().getVodExpireDuration();
				long duration = (System.currentTimeMillis() - adPlayInfo.getPlayTime().getTime());
				AdLog.debug(TAG, "isContinuePlay - diff: " + duration + ", expDuration: " + (expiredDuration * 1000));
				if (duration > 1000 && duration < expiredDuration * 1000) {
					isContinuePlay = true;
				} else {
					isContinuePlay = false;
				}
			}
		}
		return isContinuePlay;
	}

	/**
	 * 收到广告数据后
	 *
	 * @param adResponse
	 */
	@Override
	public void handlerAdResponse(AdResponse adResponse) {
		// Lets the base class handle the response before storing it for clicks and reports.
		super.handlerAdResponse(adResponse);
		this.mAdResponse = adResponse;
	}

	/**
	 * 初始化posRequest中的通用参数
	 *
	 * @param request
	 */
	protected void initCommonParams(AdRequest request) {
		// Does nothing for a null request. Otherwise it resets all per-load state, so a view can
		// be reused for a new request.
		if (request != null) {
			// 判断业务开关是否是t0
			if (AdStrategyManager.getInstance().isEnabled(AdStrategyManager.Feature.T0)) {
				// Reads the T0 feature switch again on every load.
				isT0 = true;
			} else {
				isT0 = false;
			}

			if (mAdListener != null) {
				request.setAdListener(mAdListener);
			}

			// 保存request至mAdRequest
			mAdRequest = request;

			// 从request获取monitor
			mAdMonitor = mAdRequest.getAdMonitor();

			// Refreshes the config before the state check and cache lookup use it.
			mAdConfig.refresh();

			AdStateChecker.getInstance().check();

			// Type 7 always starts with a reset monitor, even when a cache exists.
			if (request.getAdType() == 7) {
				mAdMonitor.reset();
			}

			// Without a cache, the request's own monitor is reset. With a cache, the request takes
			// the cached request ID and monitor, so the pings continue the cached session.
			if (!AdCacheManager.getInstance().hasCache(request)) { // 没有该request的缓存
				mAdMonitor.reset();
				mAdMonitor.setHasCache(false);
			} else {
				// 获取缓存数据，将monitor对象替换过来
				AdCacheItem adResponseData = AdCacheManager.getInstance().getCache(request);
				// If the cache item or its request is missing, the monitor from this request is
				// kept, and it is not reset.
				if (adResponseData != null && adResponseData.getAdRequest() != null) {
					request.setRequestId(adResponseData.getAdRequest().getRequestId());
					mAdMonitor = adResponseData.getAdRequest().getAdMonitor();
				}
				mAdMonitor.setHasCache(true);
				mAdMonitor.setRequestId(request.getRequestId());
				mAdMonitor.setLoadTime(System.currentTimeMillis());
			}

			// 保存requestID到monitor
			mAdMonitor.setRequestId(request.getRequestId());

			// 保存请求信息
			mAdMonitor.setRequestInfoMap(request.getRequestInfoMap());

			// 保存adType到monitor
			mAdMonitor.setAdType(mAdType, request.isOfflineCPD());

			// 保存tpid到monitor
			mAdMonitor.setTpid(mAdRequest.getSingleRequestInfo("tpid"));

			mAdResponse = null;

			mAdPage = null;

			mErrorCode = null;

			hasMonitorPinged = false;

			isAdLoadingFinished = false;

			// onKeyEvent ignores keys until this list is set. It is fetched once per load, using
			// the current type, vid and cid.
			keyStrategies = AdStrategyManager.getInstance().getStrategies(0, mAdType, mAdRequest.getVid(), mAdRequest.getCid());
		}
	}

	/**
	 * 设置AdListener系列
	 */
	@Override
	public void setAdListener(AdListener adListener) {
		// The new listener reaches the current request only on the next initCommonParams.
		mAdListener = adListener;
	}

	@Override
	public AdListener getAdListener() {
		return mAdListener;
	}

	@Override
	public int getAdType() {
		return mAdType;
	}

	public AdRequest getAdRequest() {
		return mAdRequest;
	}

	public AdResponse getAdResponse() {
		return mAdResponse;
	}

	/**
	 * Returns null here, so getParams, viewMore, richMediaClickPing and onH5StageReady find no
	 * current item with this version.
	 */
	protected AdItem getCurrentAdItem() {
		return null;
	}

	/**
	 * Changes only the flag and the queued visibility. A load already in progress is not
	 * cancelled.
	 */
	public void setMiniView(boolean isMiniView) {
		if (isMiniView) {
			mIsMiniView = true;
			uiHandler.sendEmptyMessage(MSG_HIDE);
		} else {
			mIsMiniView = false;
			uiHandler.sendEmptyMessage(MSG_SHOW);
		}
	}

	/**
	 * Takes a View argument, so it does not override View.onTouchEvent. It always returns false.
	 */
	public boolean onTouchEvent(View v, MotionEvent evt) {
		return false;
	}

	@Override
	public boolean hasLandingView() {
		// Reports only the landing page hosted inside this view. A page opened as a separate
		// activity is not covered.
		if (mAdPage != null) {
			return mAdPage.hasLandingView();
		}
		AdLog.debug(TAG, "hasLandingView false");
		return false;
	}

	@Override
	public void closeLandingView() {
		if (mAdPage != null) {
			mAdPage.closeLandingView();
		}
	}

	@Override
	public void informAppStatus(int status) {
		// Any status other than 1 or 2 is logged and leaves the flag unchanged.
		if (status == 1) {
			mIsAppBackground = true;
		} else if (status == 2) {
			mIsAppBackground = false;
		} else {
			AdLog.warn(TAG, "informAppStatus called with invalid status code");
		}
	}

	@Override
	public void informPlayerStatus(int status) {
		AdLog.info(TAG, "informPlayerStatus: " + status);
	}

	/**
	 * Guarded so that repeated calls remove the view only once. remove sets REMOVED first, and
	 * close then overwrites it with CLOSED.
	 */
	@Override
	public void close() {
		AdLog.debug(TAG, "close");
		if (mViewState != ViewState.CLOSED) {
			AdLog.debug(TAG, "closed");
			remove();
			mViewState = ViewState.CLOSED;
		}
	}

	/**
	 * 会直接移除adView
	 */
	protected void remove() {
		// The state changes at once, but the view is detached later, when uiHandler handles
		// MSG_REMOVE.
		AdLog.debug(TAG, "remove");
		mViewState = ViewState.REMOVED;
		uiHandler.sendEmptyMessage(MSG_REMOVE);
	}

	/**
	 * 设置是否可以响应点击事件
	 */
	@Override
	public void setEnableClick(boolean enable) {
		mIsEnableClick = enable;
	}

	/**
	 * 设置AdServiceHandler
	 */
	@Override
	public void setAdServieHandler(AdServiceHandler adServiceHandler) {
		mAdServiceHandler = adServiceHandler;
	}

	/**
	 * Prefers the handler set through setAdServieHandler and falls back to the global one in
	 * AppAdConfig.
	 */
	public AdServiceHandler getVideoAdServieHandler() {
		if (mAdServiceHandler != null) {
			return mAdServiceHandler;
		}
		return mAppAdConfig.getAdServiceHandler();
	}

	/**
	 * Resolves the anchor and an Activity context, releases the latch, records full-screen state
	 * and queues the ad view to be shown.
	 */
	@Override
	public void attachTo(ViewGroup parent) {
		AdLog.debug(TAG, "attachTo");
		// 如果是同一个parent，就直接返回
		if (mAnchor != null && getParent() == mAnchor) {
			// Attaching again to the same anchor does nothing, so the latch and showUI are not
			// triggered twice.
			return;
		}

		// 取得Anchor
		mAnchor = findAnchor(parent);

		// 取得activity context
		if (parent == null || parent.getRootView() == null) {
			// do nothing
		} else {
			// Prefers the root view's context when it is an Activity; otherwise Utils.getActivity
			// searches from the parent.
			Context rootViewContext = parent.getRootView().getContext();
			if (rootViewContext instanceof Activity) {
				mContext = rootViewContext;
			} else {
				mContext = Utils.getActivity(parent);
			}
		}

		if (mContext == null) {
			// 退而求其次使用全局context
			mContext = Utils.CONTEXT;
			// Falls back to the global context, which is not an Activity. That is why the landing
			// intents add FLAG_ACTIVITY_NEW_TASK.
			AdLog.error(TAG, "attachTo: get view attached activity failed");
		}
		// Counted down on every attach that is not skipped. The count is 1, so only the first
		// attach releases waiters.
		if (countDownLatch != null) {
			countDownLatch.countDown();
		}

		isFullScreenView = AdUtils.isFullScreenView(parent.getWidth(), parent.getHeight());
		AdLog.debug(TAG, String.format("attachTo:[%s]isFullScreenView[%s]mViewState[%s]", mContext, isFullScreenView, mViewState));
		// Sets the state to OPENED right away, while the view work itself is queued.
		showUI();
	}

	/**
	 * The default anchor is the given parent itself.
	 */
	protected ViewGroup findAnchor(ViewGroup parent) {
		return parent;
	}

	/**
	 * Searches the whole window hierarchy for a ViewGroup tagged player_ad_root_layout. It returns
	 * null when the parent, the root view or the match is missing, or when the match is not a
	 * ViewGroup.
	 */
	protected ViewGroup findAdRootLayout(ViewGroup parent) {
		if (parent == null) {
			return null;
		}
		View rootView = parent.getRootView();
		if (rootView == null) {
			return null;
		}
		View find = rootView.findViewWithTag("player_ad_root_layout");
		if (find instanceof ViewGroup) {
			return (ViewGroup) find;
		}
		return null;
	}

	protected void initialize() {
		// 需要第一個被初始化
		initGlobalParams(mContext);

		// The flags are reset before the switch, so only the matching app type ends up true.
		mIsTVApp = false;
		mIsNewsApp = false;
		mIsVideoApp = false;
		switch (AdSetting.getApp()) {
			case VIDEO:
				mIsVideoApp = true;
				break;

			case NEWS:
				mIsNewsApp = true;
				break;

			case TV:
				mIsTVApp = true;
				break;
			default:
		}

		// 初始化配置
		mAppConfigController = AppConfigController.getInstance();
		// The singletons are cached after initGlobalParams, which has already called
		// AdConfig.init.
		mAdConfig = AdConfig.getInstance();
		mAppAdConfig = AppAdConfig.getInstance();

		// Each view gets a fresh latch with a count of one, which attachTo releases.
		countDownLatch = new CountDownLatch(1);
	}

	private void initGlobalParams(Context context) {
		// 需要第一個被初始化
		Utils.initParams(context);
		// The cookie manager is set up only on Gingerbread or later.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			AdCookieManager.getInstance().init();
		}
		AdConfig.getInstance().init();
	}

	/**
	 * Any exception, such as an index past the end of the items, is swallowed and gives false.
	 */
	protected boolean isDownloadAd(AdResponse response, int index) {
		try {
			if (response != null && response.getAdItems() != null) {
				return isDownloadAd(response.getAdItems()[index]);
			}
		} catch (Exception e) {
		}
		return false;
	}

	/**
	 * 判断是否是应用下载类广告
	 *
	 * @param adItem
	 * @return
	 */
	protected boolean isDownloadAd(AdItem adItem) {
		// A null item is never a download ad.
		if (adItem == null) {
			return false;
		}
		return adItem.isDownload();
	}

	/**
	 * 判断是否为画布广告：有H5链接
	 *
	 * @param response
	 * @param index
	 * @return
	 */
	private boolean isCanvasAd(AdResponse response, int index) {
		// The ad counts as a canvas ad if either the horizontal or the vertical canvas URL is an
		// HTTP URL.
		boolean isCanvasAd = false;
		if (response != null && response.getAdItems() != null) {
			String h5Url = response.getAdItems()[index].getCanvasHorizontalUrl();
			String h5Urlf = response.getAdItems()[index].getCanvasVerticalUrl();
			if (Utils.isHttpUrl(h5Url) || Utils.isHttpUrl(h5Urlf)) {
				isCanvasAd = true;
			}
		}
		return isCanvasAd;
	}

	/**
	 * 显示，展示
	 */
	protected void show() {
		// Visibility changes are queued on uiHandler, not applied at once.
		AdLog.debug(TAG, "show");
		uiHandler.sendEmptyMessage(MSG_SHOW);
	}

	/**
	 * 隐藏
	 */
	protected void hide() {
		AdLog.debug(TAG, "hide");
		uiHandler.sendEmptyMessage(MSG_HIDE);
	}

	/**
	 * Sets OPENED before the queued MSG_SHOW_ADVIEW runs.
	 */
	protected void showUI() {
		uiHandler.sendEmptyMessage(MSG_SHOW_ADVIEW);
		mViewState = ViewState.OPENED;
	}

	/**
	 * Registers the screen and connectivity receivers once per view, then loads the rich-media URL
	 * on a new MraidLoadThread. Registration errors are swallowed.
	 */
	public void showMraidAdView(final String url, final boolean hasContainer, final FrameLayout adLayout, final FrameLayout container) {
		if (mScreenLockReceiver == null) {
			mScreenLockReceiver = new ScreenLockReceiver();
			try {
				IntentFilter intentFilter = new IntentFilter();
				intentFilter.addAction(Intent.ACTION_USER_PRESENT);
				intentFilter.addAction(Intent.ACTION_SCREEN_ON);
				intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
				mContext.registerReceiver(mScreenLockReceiver, intentFilter);
				AdLog.verbose(TAG, "registerScreenLockReceiver:");
			} catch (Throwable ex) {
			}
		}
		if (mConnectionChangeReceiver == null) {
			mConnectionChangeReceiver = new ConnectionChangeReceiver();
			try {
				IntentFilter intentFilter = new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE");
				mContext.registerReceiver(mConnectionChangeReceiver, intentFilter);
				AdLog.verbose(TAG, "registerConnectionChangeReceive:");
			} catch (Throwable e) {
			}
		}

		AdLog.debug(TAG, "richMediaUrl: " + url);
		new MraidLoadThread(this, container, hasContainer, url, adLayout).start();
	}

	/**
	 * Resumes first so that a paused ad reports onResumeApplied before the rich-media view is
	 * destroyed.
	 */
	protected void removeRichMediaView() {
		resume();
		if (mBaseMraidAdView != null) {
			mBaseMraidAdView.destroy();
			mBaseMraidAdView = null;
		}
	}

	/**
	 * Makes the view non-focusable when it is shown.
	 */
	protected void showAdView() {
		setFocusable(false);
		AdLog.debug(TAG, "showAdView");
	}

	protected void removeAdView() {
		AdLog.debug(TAG, "removeAdView");
		// Only an attached view is removed. Its children are cleared before it is detached from
		// the parent.
		if (getParent() != null) {
			removeAllViews();
			((ViewGroup) getParent()).removeView(this);
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// Only TV apps react. With a T0 ticker base any size change counts; otherwise only changes
		// from a non-zero old size, which skips the first layout. The work is posted to
		// SizeChangedRunnable.
		if (mIsTVApp && (isT0 || (oldw != 0 && oldh != 0))) {
			AdLog.debug(TAG, "onSizeChanged: " + ", w: " + w + ", h: " + h + ", oldw: " + oldw + ", oldh: " + oldh);
			post(new SizeChangedRunnable(this));
		}
	}

	/**
	 * 发送监播
	 */
	protected void handleMonitorPing() {
		// Sends the monitor at most once per load, whether the ad was destroyed or completed.
		AdLog.debug(TAG, "handleMonitorPing");
		if (!hasMonitorPinged) {
			AdReporter.pingMonitor(mAdMonitor);
			hasMonitorPinged = true;
		}
	}

	public void handlePing(AdRequest request,
	                       int adIndex,
	                       int position,
	                       boolean delay,
	                       boolean isEnd) {
		// Passes the request, ad index, position, delay flag and end flag to AdReporter.ping
		// unchanged.
		AdReporter.ping(request, adIndex, position, delay, isEnd);
	}

	/**
	 * Stores the error and tells the listener only when the error is non-null. Every error except
	 * code 101, and also a null error, queues a destroy.
	 */
	@Override
	public void fireFailedEvent(ErrorCode errorCode) {
		AdLog.debug(TAG, "fireFailedEvent: " + errorCode);
		super.fireFailedEvent(errorCode);
		mErrorCode = errorCode;
		if (mAdListener != null) {
			if (mErrorCode != null) {
				mAdListener.onFailed(mErrorCode);
			}
		}
		if (mErrorCode == null || mErrorCode.getCode() != 101) {
			destroy();
		}
	}

	/**
	 * 销毁UI
	 */
	protected void destroyUI() {
		// Only the anchor is released here. The view's removal happens through MSG_REMOVE.
		AdLog.debug(TAG, "destroyUI");
		mAnchor = null;
	}

	/**
	 * 销毁变量
	 */
	protected void destroyVariable() {
		// Detaches the listener from the request as well, so the request stops calling back into
		// it.
		AdLog.debug(TAG, "destroyVariable");

		if (mAdRequest != null) {
			mAdRequest.setAdListener(null);
		}
		mAdListener = null;
		mContext = null;
		countDownLatch = null;
	}

	/**
	 * Idempotent: a view already in DESTROYED only logs. The receivers use mContext, so they are
	 * unregistered before destroyVariable sets it to null.
	 */
	protected void doDestroy() {
		if (mViewState == ViewState.DESTROYED) {
			AdLog.debug(TAG, "mViewState is destroyed");
		} else {
			// 取消广告请求
			cancelRequestAd();
			//当前广告停止播放则将标识置false
			AppAdConfig.getInstance().setIsPlayingAd(false);
			// Unregister errors are swallowed, and the field stays non-null when unregistering
			// throws.
			if (mScreenLockReceiver != null) {
				try {
					mContext.unregisterReceiver(mScreenLockReceiver);
					mScreenLockReceiver = null;
					AdLog.verbose("unregister ScreenLockReceiver");
				} catch (Throwable thr) {
				}
			}
			if (mConnectionChangeReceiver != null) {
				try {
					mContext.unregisterReceiver(mConnectionChangeReceiver);
					mConnectionChangeReceiver = null;
					AdLog.verbose("unregister ConnectionChangeReceiver");
				} catch (Throwable thr) {
				}
			}

			// The landing receiver was registered through LocalBroadcastManager, so it must be
			// unregistered through it too.
			if (mLandingReceiver != null) {
				try {
					LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mLandingReceiver);
					mLandingReceiver = null;
					AdLog.verbose("unregister mLandingReceiver");
				} catch (Throwable th) {
				}
			}

			if (mInstallReceiver != null) {
				try {
					mContext.unregisterReceiver(mInstallReceiver);
					mInstallReceiver = null;
					AdLog.verbose("unregister InstallReceiver");
				} catch (Throwable th) {
				}
			}

			if (mDownloadReceiver != null) {
				try {
					mContext.unregisterReceiver(mDownloadReceiver);
					mDownloadReceiver = null;
					AdLog.verbose("unregister mDownloadReceiver");
				} catch (Throwable th) {
				}
			}

			// Sends the monitor ping, guarded to once per load, before the monitor's owners are
			// cleared.
			handleMonitorPing();

			// DestroyTask runs on the shared thread pool, and only on Gingerbread or later. Pool
			// errors are only logged.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
				try {
					ThreadPools.getInstance().getExecutor().execute(new DestroyTask(this));
				} catch (Throwable th) {
					AdLog.error(TAG, th.getMessage());
				}
			}

			// The fields are cleared before the state becomes DESTROYED, so later calls take the
			// guarded branch.
			destroyVariable();
			destroyUI();
			mViewState = ViewState.DESTROYED;

			// Drops queued show, hide or remove messages so that none of them runs on a destroyed
			// view.
			uiHandler.removeCallbacksAndMessages(null);
		}
	}

	/**
	 * 销毁广告
	 */
	protected void destroy() {
		// Destruction is asynchronous. Code right after this call still sees the live state.
		AdLog.debug(TAG, "destroy");
		uiHandler.sendEmptyMessage(MSG_DESTROY);
	}

	protected String getAdClickUrl(AdItem adItem) {
		// A null item gives a null URL.
		return adItem == null ? null : adItem.getClickUrl();
	}

	protected void doClick(AdResponse response, int index) {
		String url = null;
		// An index past the end of the items leaves the URL null, so the click is only logged.
		if (response != null && response.getAdItems().length > index) {
			AdItem ad = response.getAdItems()[index];
			url = getAdClickUrl(ad);
		}
		// Both a URL and a clickable item are required, and ad jumps must be enabled.
		if (url != null && isAdClicked(response, index)) {
			doClick(url, response, index, null);
		} else {
			AdLog.warn(TAG, "doClick cancel: url is null or is not clickable ad");
		}
	}

	/**
	 * 点击上报
	 */
	protected void doClick(String adUrl, AdResponse response, int index, ReportClickItem[] clickItems) {
		// Replaces the macros in the click URL, then picks the first matching route: download ad,
		// canvas ad, direct app open, or landing page.
		AdItem ad = response.getAdItems()[index];
		// 替换点击链接中的宏参数
		String url = ClickUrlBuilder.build(adUrl, AdReporter.getReplaceParams(response, ad.getIndex()), true,
				response.getAdRequest().getRequestId());

		if (isDownloadAd(response, index)) { // 判断是否是安卓下载应用的广告
			handlerDownloadAdClick(ad, url, response, index, clickItems);
		} else if (isCanvasAd(response, index)) { // 画布类广告
			handlerCanvasAdClick(ad, url, clickItems);
		} else {
			AdItem adItem = response.getAdItems()[index];
			// 判断是否能直接打开app
			if (AppUtils2.canOpenAppDirectly(adItem, mContext)) {
				// The oid is passed to OpenAppCallback to identify this ad.
				final String oid = String.valueOf(adItem.getOid());
				boolean bRet = AppUtils2.openApp(mContext, adItem.getOpenAppScheme(), adItem.getOpenAppPackage(),
						adItem.getOpenAppName(), new OpenAppCallback(this, oid));
				// The open-app click is pinged whether or not the app opened. The landing page is
				// used only when openApp reports failure, and pings the click items itself.
				AdReporter.pingUrl(url + "&openapp=7");
				// Click items are pinged here only when the app opened. In the fallback,
				// openLandingPage pings them itself.
				if (bRet) {
					AdReporter.pingClickItems((clickItems == null ? adItem.getReportClickItems() : clickItems));
					return;
				}
			}
			AdLog.debug(TAG, "doClick: " + url);
			// isPlayApplied is false, so openLandingPage pings the click items and lets
			// interception affect the system choice.
			openLandingPage(url, false, ad, clickItems);
		}
	}

	/**
	 * 如果广告是下载广告，则处理下载的广告项目
	 *
	 * @param ad
	 * @param adUrl
	 * @param response
	 */
	protected void handlerDownloadAdClick(AdItem ad, String adUrl, AdResponse response, int index, ReportClickItem[] clickItems) {
		// 注册APP安装广播
		if (mInstallReceiver == null) {
			// Package broadcasts carry a package: URI, so the filter needs the package data scheme
			// to receive them.
			mInstallReceiver = new InstallReceiver();
			try {
				IntentFilter filter = new IntentFilter();
				filter.addAction(Intent.ACTION_PACKAGE_ADDED);
				filter.addAction(Intent.ACTION_PACKAGE_REPLACED);
				filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
				filter.addDataScheme("package");
				mContext.registerReceiver(mInstallReceiver, filter);
				AdLog.verbose("registerInstallReceiver");
			} catch (Throwable thr) {
			}
		}

		// The download receiver listens for the custom download-manager action and is registered
		// once per view.
		if (mDownloadReceiver == null) {
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction("com.tencent.qqlive.tad.download.taddownloadmanager");
			mDownloadReceiver = new DownloadReceiver();
			mContext.registerReceiver(mDownloadReceiver, intentFilter);
		}
		// The click URL and click items are pinged before the download or open action, whatever
		// its outcome.
		AdReporter.pingUrl(adUrl);
		// 发送点击上报
		AdReporter.pingClickItems((clickItems == null ? ad.getReportClickItems() : clickItems));
		AppInfoItem app = ad.getAppInfo();
		if (app != null) {
			// 构建下载ID
			app.downloadId = String.valueOf(ad.getOid());
			int type = app.type;
			// 下载应用
			if (type == 1) {
				// Type 1 starts a download unless isForGoogle is set. Type 2 launches the
				// installed app, runs a local install when installType is 2, or starts a download.
				if (!AppAdConfig.getInstance().isForGoogle()) {
					AdDownloadListener listener = new AdDownloadListener(this, ad);
					Utils.doDownload(mContext, app, listener, mAdType, ad.getClickUrl());
				}
			} else if (type == 2) { //打开应用
				String packageName = app.packageName;
				int appVersionCode = app.versionCode;
				if (Utils.isAppInstalled(mContext, packageName, appVersionCode)) { // 安裝了
					Utils.startApp(mContext, packageName);
				} else if (app.installType == 2) {
					Utils.installApp(app.installPath, app.appName);
				} else {
					Utils.downloadApp(app);
				}
			}
		}
	}

	/**
	 * 处理画布类广告的点击事件
	 *
	 * @param ad
	 * @param adUrl
	 */
	protected void handlerCanvasAdClick(AdItem ad, String adUrl, ReportClickItem[] clickItems) {
		// A null intent skips the click silently.
		Intent adIntent = createAdCanvasLandingPageIntent(ad);
		if (adIntent != null) {
			try {
				AdLog.debug(TAG, "try to open canvas landing activity");
				mContext.startActivity(adIntent);
				// The pings go out only after startActivity succeeds. A failed launch is logged
				// and not counted as a click.
				AdReporter.pingUrl(adUrl);
				AdReporter.pingClickItems((clickItems == null ? ad.getReportClickItems() : clickItems));
			} catch (Throwable t) {
				AdLog.warn(TAG, "open canvas landing activity failed");
			}
		}
	}

	/**
	 * 打开落地页
	 */
	protected void openLandingPage(final String adUrl, final boolean isPlayApplied, AdItem adItem, ReportClickItem[] clickItems) {
		AdLog.verbose(TAG, "openLandingPage: " + adUrl);
		// A missing context or item aborts before the listener is told.
		if (mContext == null) {
			AdLog.warn(TAG, "openLandingPage failed: mContext is null");
			return;
		}
		if (adItem == null) {
			AdLog.warn(TAG, "openLandingPage failed: adItem is null");
			return;
		}
		// onLandingViewWillPresent fires before any route is chosen, including the native-URL
		// route.
		if (mAdListener != null) {
			mAdListener.onLandingViewWillPresent();
		}

		// 如果是native url直接起intent跳转即可
		if(openNativeUrl(adUrl,adItem,clickItems)){
			return;
		}

		int openLandingWay = mAppAdConfig.getOpenLandingPageWay();
		// Example: openBySystem "0" with way 2 gives false, so the in-app page is used unless
		// makeNativeUrl returns a URL.
		boolean forceBySystem = "1".equals(adItem.getOpenBySystem()) || openLandingWay == 0;
		if (!isPlayApplied) {
			// When not play-applied, an intercepted URL cancels the system route, and the click
			// items are pinged here.
			forceBySystem &= !Utils.isIntercepted(adUrl);
			AdReporter.pingClickItems((clickItems == null ? adItem.getReportClickItems() : clickItems));
		}
		// A non-null native URL forces the system route, using that native URL in place of the ad
		// URL.
		String nativeUrl = Utils.makeNativeUrl(adUrl);
		// 有native url或需要系统打开时，用系统能力打开
		if (!forceBySystem && nativeUrl == null) {
			// Tells the rich-media view it is losing focus to a landing page before the in-app
			// page opens.
			if (mBaseMraidAdView != null) {
				mBaseMraidAdView.onApplicationResignActive(AdCoreBaseMraidAdView.ActiveType.LANDING_PAGE);
			}
			// 内置浏览器打开http链接
			openHttpUrl(adUrl, adItem);
		} else {
			openUrlBySystem(nativeUrl != null ? nativeUrl : adUrl);
		}
	}

	/**
	 * 将native url转化
	 */
	protected boolean openNativeUrl(String adUrl,AdItem adItem,ReportClickItem[] clickItems){
		// Returns false without pinging when the item has no native URL or the launch throws. The
		// click pings go out only on success.
		if (AppUtils2.hasNativeUrl(adItem)) {
			boolean bRet = false;
			try {
				Intent adIntent = new Intent();
				adIntent.setAction(Intent.ACTION_VIEW);
				// The item's native URL passes through makeNativeUrl before it is parsed and
				// started as an ACTION_VIEW intent.
				adIntent.setData(Uri.parse(Utils.makeNativeUrl(adItem.getNativeUrl())));
				mContext.startActivity(adIntent);
				bRet = true;
			} catch (Throwable t) {
				AdLog.error(TAG, "doClick: " + adItem.getNativeUrl(), t);
			}
			if (bRet) {
				AdReporter.pingUrl(Utils.addParamsAfterUrl(adUrl, "openapp=0"));
				AdReporter.pingClickItems((clickItems == null ? adItem.getReportClickItems() : clickItems));
			}
			return bRet;
		}
		return false;
	}

	/**
	 * Always returns true. When the activity route is off or fails, the page opens inside this
	 * view.
	 */
	protected boolean openHttpUrl(String adUrl, AdItem adItem) {
		boolean isOpenedByActivity = false;
		// 开关开启则用独立activity打开落地页
		if (mAdConfig.useLandingPageActivity()) {
			// The landing receiver is registered only after the activity starts, so it listens
			// just for pages opened as an activity.
			Intent adIntent = createAdLandingPageIntent(adUrl, adItem);
			try {
				AdLog.debug(TAG, "try to openLandingPage in independent activity");
				mContext.startActivity(adIntent);
				registerLandingReceiver();
				isOpenedByActivity = true;
				AdLog.debug(TAG, "openLandingPage in independent activity");
			} catch (Throwable t) {
				if (AdLog.isAdLogAllowed() && !("com.tencent.ads".equals(SystemUtil.getAppPackageName()))) {
					Utils.unignoreableException("OpenLandingPageFailed, try to use single View", t);
				}
			}
		}

		// The in-view page is built or reused, shown, then loaded with the URL.
		if (!isOpenedByActivity) {
			initAdPage(adItem);
			// 开启单独view的逻辑
			AdLog.debug(TAG, "load LandingPage");
			mAdPage.showPage();
			mAdPage.loadUrl(adUrl);
		}
		return true;
	}

	/**
	 * A null URL does nothing. Only ActivityNotFoundException is caught, and it shows a toast,
	 * while other launch errors propagate.
	 */
	protected void openUrlBySystem(String adUrl) {
		if (adUrl != null) {
			try {
				Intent adIntent = new Intent();
				adIntent.setAction(Intent.ACTION_VIEW);
				adIntent.setData(Uri.parse(adUrl));
				mContext.startActivity(adIntent);
			} catch (ActivityNotFoundException e) {
				Utils.shortToast("您还没安装浏览器");
			}
		}
	}

	/**
	 * 创建打开广告落地页的Intent
	 *
	 * @param url
	 * @param adItem
	 * @return
	 */
	protected Intent createAdLandingPageIntent(String url, AdItem adItem) {
		// Adds an openapp marker to the URL: 3 for one-key install, 6 for launchable apps (with
		// the scheme, package and name extras), 1 when the app is installed but not openable, and
		// 0 otherwise.
		Intent intent = new Intent(mContext, AdLandingPageActivity.class);
		String OID = String.valueOf(adItem.getOid());
		boolean isSafeUrl = adItem.isUseSafeInterface();
		AdShareInfo shareInfo = adItem.getShareInfo();
		boolean isOpenApp = AppUtils2.canOpenApp(adItem, mContext); //判断是否能直接打开app
		intent.putExtra("landing_page_oid", OID);
		intent.putExtra("use_safe_interface", isSafeUrl);
		intent.putExtra("landing_page_player", true);
		intent.putExtra("share_info", shareInfo);
		if (isOpenApp) {
			if (AppUtils2.isOneKeyInstall(adItem)) {
				url = Utils.addParamsAfterUrl(url, "openapp=3");
				AdReporter.reportEvent(OID, "10865");
			} else { // 启动应用
				url = Utils.addParamsAfterUrl(url, "openapp=6");
				intent.putExtra("open_app_scheme", adItem.getOpenAppScheme());
				intent.putExtra("open_app_package", adItem.getOpenAppPackage());
				intent.putExtra("open_app_name", adItem.getOpenAppName());
			}
		} else { // noapp
			if (AppUtils2.isAppInstalled(adItem, mContext)) { //安装了应用
				url = Utils.addParamsAfterUrl(url, "openapp=1");
				AdReporter.reportEvent(OID, "10861");
			} else { //没有安装或者不能加载应用信息
				url = Utils.addParamsAfterUrl(url, "openapp=0");
			}
		}
		intent.putExtra("AD_LANDING_PAGE_URL", url);

		// NEW_TASK is needed because mContext may be the non-Activity global context.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		if (mAdRequest != null) {
			intent.putExtra("request_id", mAdRequest.getRequestId());
		}
		return intent;
	}

	/**
	 * 创建画布广告点击广告点进行落地页播出的Intent
	 *
	 * @param adItem
	 * @return
	 */
	protected Intent createAdCanvasLandingPageIntent(AdItem adItem) {
		// Passes the oid, soid, ad type and request ID. The orientation decides which canvas URL
		// is sent.
		boolean isCurVertical = false;
		Intent intent = new Intent(mContext, AdLandingPageActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("oid", String.valueOf(adItem.getOid()));
		intent.putExtra("soid", mAdMonitor.getSoid());
		intent.putExtra("adtype", adItem.getType());
		intent.putExtra("reqId", mAdMonitor.getRequestId());


		// Requested orientation 0 is landscape and 1 is portrait. Any other value, or a context
		// that is no Activity, falls back to comparing this view's width with the stored screen
		// height.
		int deviceOri = mContext instanceof Activity ? ((Activity) mContext).getRequestedOrientation() : -1;
		if (deviceOri == 0) {
			isCurVertical = false;
		} else if (deviceOri == 1) {
			isCurVertical = true;
		} else {
			// 宽度不等于屏幕高则认为是竖屏
			if (getWidth() != Utils.sHeight) {
				// Example: with a stored height of 1080, a view 1080 wide counts as horizontal,
				// and any other width counts as vertical.
				isCurVertical = true;
			} else {
				isCurVertical = false;
			}
		}

		String canvasUrl;
		// If the URL for the chosen orientation is empty, the other one is used and the flag is
		// flipped to match it.
		if (isCurVertical) {
			canvasUrl = adItem.getCanvasVerticalUrl();
			if (TextUtils.isEmpty(canvasUrl)) {
				isCurVertical = false;
				canvasUrl = adItem.getCanvasHorizontalUrl();
			}
		} else {
			canvasUrl = adItem.getCanvasHorizontalUrl();
			if (TextUtils.isEmpty(canvasUrl)) {
				isCurVertical = true;
				canvasUrl = adItem.getCanvasVerticalUrl();
			}
		}

		intent.putExtra("isVertical", isCurVertical);
		intent.putExtra("canvasUrl", canvasUrl);


		return intent;
	}

	/**
	 * 判断广告是否可以点击。
	 *
	 * @return isAdClicked
	 */
	protected boolean isAdClicked(AdResponse response, int index) {
		// Checks in order, stopping at the first failure: a non-null response, an index in range,
		// a clickable item, and ad jumps enabled globally.
		return response != null &&
				response.getAdItems().length > index &&
				response.getAdItems()[index].isClickable() && Utils.isEnableAdJump();
	}

	/**
	 * Reuses an existing page but refreshes its request ID, oid and share info on every call.
	 * mAdRequest must be non-null.
	 */
	protected void initAdPage(AdItem adItem) {
		AdLog.debug(TAG, "initAdPage");

		if (adItem == null) {
			AdLog.warn(TAG, "initAdPage failed: adItem is null");
			return;
		}

		String OID = String.valueOf(adItem.getOid());
		boolean isSafeUrl = adItem.isUseSafeInterface();
		AdShareInfo shareInfo = adItem.getShareInfo();
		// The safe-interface flag takes effect only when the page is first created.
		if (mAdPage == null) {
			mAdPage = new AdCorePage(mContext, this, false, isSafeUrl, getVideoAdServieHandler());
		}
		//跟进requestId
		mAdPage.setRequestId(mAdRequest.getRequestId());
		AdLog.debug(TAG, "load LandingPage");
		mAdPage.setOid(OID);
		mAdPage.setShareInfo(shareInfo);
	}

	/**
	 * Uses the local broadcast manager, since the landing activity reports in-process.
	 */
	private void registerLandingReceiver() {
		if (mLandingReceiver == null) {
			mLandingReceiver = new LandingBroadcastReceiver();
			try {
				IntentFilter intentFilter = new IntentFilter();
				intentFilter.addAction("landing_broadcast_action");
				LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(mContext);
				localBroadcastManager.registerReceiver(mLandingReceiver, intentFilter);
				AdLog.verbose(TAG, "registerLandingReceiver");
			} catch (Throwable e) {
			}
		}
	}

	/**
	 * Screen-off tells the rich-media view it lost both the screen and the lock. Screen-on
	 * restores the screen, and user-present restores the lock.
	 */
	private class ScreenLockReceiver extends BroadcastReceiver {
		private String action = null;

		@Override
		public void onReceive(Context context, Intent intent) {
			action = intent.getAction();
			AdLog.debug("MraidAdView", "screen received:" + action);
			if (Intent.ACTION_SCREEN_ON.equals(action)) {
				receiveScreenOn();
			} else if (Intent.ACTION_USER_PRESENT.equals(action)) {
				receiveUserPresent();
			} else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
				receiveScreenOff();
			}
		}
	}

	/**
	 * The asset drawable is scaled at half the stored density.
	 */
	protected Button createButton(String asset) {
		Button button = new Button(mContext);
		button.setBackgroundColor(Color.TRANSPARENT);
		button.setBackgroundDrawable(Utils.drawableFromAssets(asset, Utils.sDensity / 2.0f));
		return button;
	}

	/**
	 * Returns the empty string when no current item or params exist. Exceptions are swallowed with
	 * the same result.
	 */
	public String getParams() {
		String tickerParams = "";
		try {
			AdItem item = getCurrentAdItem();
			if (item != null && item.hasParams()) {
				tickerParams = item.getParams();
			}
		} catch (Exception e) {
		}
		return tickerParams;
	}

	@Override
	public AdTickerInfo getTickerInfo() {
		// Gives no ticker info here.
		return null;
	}

	public float getVideoPlayedProgress() {
		return 0f;
	}

	/**
	 * Returns 0 without a listener.
	 */
	public int getPlayedPosition() {
		if (mAdListener != null) {
			return mAdListener.reportPlayPosition();
		}
		return 0;
	}

	public void seekVideo(int second) {
	}

	/**
	 * pauseDelegate runs only when the view was not already paused.
	 */
	public void pause() {
		AdLog.debug(TAG, "mraid pause");
		if (!mIsPausing) {
			mIsPausing = true;
			if (mAdListener != null) {
				mAdListener.onPauseApplied();
			}
			pauseDelegate();
		}
	}

	protected void pauseDelegate() {
	}

	/**
	 * resumeDelegate runs only after a matching pause.
	 */
	public void resume() {
		AdLog.debug(TAG, "mraid resume");
		if (mIsPausing) {
			if (mAdListener != null) {
				mAdListener.onResumeApplied();
			}
			mIsPausing = false;
			resumeDelegate();
		}
	}

	protected void resumeDelegate() {
	}

	/**
	 * An empty or "undefined" argument from the page falls back to the current item's click URL
	 * with macros replaced. The jump is posted to the main thread only when ad jumps are enabled.
	 */
	public void viewMore(String adClickExt) {
		AdLog.debug(TAG, "mraid viewMore:" + adClickExt);
		String adUrlClickUrl = adClickExt;
		if (TextUtils.isEmpty(adClickExt) || adClickExt.equalsIgnoreCase("undefined")) {
			AdItem adItem = getCurrentAdItem();
			adUrlClickUrl = getAdClickUrl(adItem);
			if (adItem != null) { // 替换宏
				if (adUrlClickUrl != null) {
					int index = adItem.getIndex();
					adUrlClickUrl = ClickUrlBuilder.build(adUrlClickUrl, AdReporter.getReplaceParams(mAdResponse, index), true, mAdRequest.getRequestId());
				}
			}
		}
		if (Utils.isEnableAdJump()) {
			runOnUiThread(new ViewMoreRunnable(this, adUrlClickUrl));
		}
	}

	/**
	 * The rich ad is removed on the main thread through RemoveRichAdRunnable.
	 */
	public void removeRichAd() {
		runOnUiThread(new RemoveRichAdRunnable(this));
	}

	public void setObjectViewable(int count, boolean isFirstViewable) {
	}

	/**
	 * Runs JsResultInjector on a new thread and passes uniqueID so the results reach the matching
	 * call. Failures to start the thread are swallowed.
	 */
	public void getUrlsForVids(String[] vids, final String uniqueID) {
		try {
			new Thread(new JsResultInjector(vids, mAdRequest, mBaseMraidAdView, uniqueID)).start();
		} catch (Throwable e) {
		}
	}

	/**
	 * Clears any stored error, then pings with index 0, position 0, delay true and isEnd false.
	 */
	public void richMediaViewPing() {
		mErrorCode = null;
		isRichMediaPinged = true;
		handlePing(mAdRequest,
				0,
				0,
				true,
				false);

		richMediaViewPingDelegate();
	}

	public void richMediaClickPing(boolean enableThirdPartyPing) {
		AdItem adItem = getCurrentAdItem();
		if (adItem != null) {
			doRichMediaClickPing(adItem, enableThirdPartyPing);
		}
	}

	/**
	 * Appends busi=ping to the macro-replaced click URL. Third-party click items are pinged only
	 * when asked for.
	 */
	protected void doRichMediaClickPing(AdItem adItem, boolean enableThirdPartyPing) {
		if (adItem != null) {
			String adUrl = getAdClickUrl(adItem);
			int index = adItem.getIndex();
			adUrl = ClickUrlBuilder.build(adUrl, AdReporter.getReplaceParams(mAdResponse, index), true, mAdRequest.getRequestId());
			// 增加ping参数
			adUrl += "&busi=ping";
			AdReporter.pingUrl(adUrl);
			if (enableThirdPartyPing) {
				AdReporter.pingClickItems(adItem.getReportClickItems());
			} else {
				AdLog.debug(TAG, "richMediaClickPing needThirdParty ping == false.");
			}
		}
	}

	/**
	 * Passes a null request ID when no request is loaded.
	 */
	public String getUserKey() {
		String requestId = mAdRequest != null ? mAdRequest.getRequestId() : null;
		return Utils.getUserData(requestId);
	}

	/*--------------------------------以下是RICHMEDIA精确打点相关逻辑START-----------------------------------*/

	// richmedia页面加载完毕
	public void onRichMediaPageLoaded() {
	}

	// H5场景就绪，通知视频时长
	public void onH5StageReady() {
		// Integer division by 1000: a duration of 15500 gives 15.
		if (mBaseMraidAdView != null) {
			AdItem adItem = getCurrentAdItem();
			if (adItem != null) {
				mBaseMraidAdView.onVideoDurationChanged(adItem.getDuration() / 1000);
			}
		}
	}

	// 跳过视频广告
	public void onH5SkipAd() {
	}

	// richmedia取消倒计时
	public void cancelSplashAdCountdown() {

	}

	// richmedia 是否在播放状态
	public void setRichmediaVideoPlaying(boolean isPlaying) {
		// Passes the playing state to the listener as the IS_RICHMEDIA_VIDEO_PLAYING command.
		AdLog.debug(TAG, "setRichmediaVideoPlaying, isPlaying: " + isPlaying);
		if (mAdListener != null) {
			mAdListener.onCustomCommand("IS_RICHMEDIA_VIDEO_PLAYING", isPlaying);
		}
	}

	/*--------------------------------以下是RICHMEDIA精确打点相关逻辑END-----------------------------------*/

	/*----------------------画布广告相关逻辑---------------------------------*/
	public void openCanvasAd(String canvasUrl){
		// do nothing
	}
	/*----------------------画布广告相关逻辑结束---------------------------------*/

	/*---------------------------Receiver广播接收器及其处理事件单元统一管理 START--------------------------------*/

	/**
	 * 接收屏幕亮屏广播事件
	 */
	protected void receiveScreenOn() {
		// Each receiver hook forwards only while a rich-media view exists.
		if (mBaseMraidAdView != null) {
			mBaseMraidAdView.onApplicationBecomeActive(AdCoreBaseMraidAdView.ActiveType.SCREEN);
		}
	}

	/**
	 * 接收屏幕解锁广播事件
	 */
	protected void receiveUserPresent() {
		if (mBaseMraidAdView != null) {
			mBaseMraidAdView.onApplicationBecomeActive(AdCoreBaseMraidAdView.ActiveType.LOCK);
		}
	}

	/**
	 * 接收屏幕锁屏广播事件
	 */
	protected void receiveScreenOff() {
		if (mBaseMraidAdView != null) {
			mBaseMraidAdView.onApplicationResignActive(AdCoreBaseMraidAdView.ActiveType.SCREEN);
			mBaseMraidAdView.onApplicationResignActive(AdCoreBaseMraidAdView.ActiveType.LOCK);
		}
	}

	/**
	 * 网络连接状态发生变化
	 */
	protected void receiveNetworkStatusChange() {
		// Reads the current network status from mContext when the broadcast arrives.
		if (mBaseMraidAdView != null) {
			mBaseMraidAdView.onNetworkStatusChange(SystemUtil.getNetworkStatus(mContext));
		}
	}

	/**
	 * 落地页页面质量分析广播
	 * @param quality
	 */
	protected void receiveLandingPageQuality(AdCoreQuality quality) {
		// The quality is stored only for an index inside qualityItems. With 3 items, index 3 or -1
		// is ignored.
		if (mAdResponse != null) {
			if (!Utils.isEmpty(mAdResponse.getQualityItems())) {
				if (quality.index >= 0 && quality.index < mAdResponse.getQualityItems().length) {
					mAdResponse.getQualityItems()[quality.index].setQuality(quality);
				}
			}
		}
	}

	/**
	 * android 安装应用广播状态变化事件
	 */
	protected void receiveInstallStateChanged() {
		// do nothing
	}

	/**
	 * The hook gets the url, save path and state extras; the state defaults to 0.
	 */
	protected void receiveDownloadStateChanged(String url, String savePath, int state) {
		// do nothing
	}

	/**
	 * 打开落地页监听之onLandingViewWillPresent
	 */
	public void onLandingViewWillPresent() {

	}

	/**
	 * 打开落地页监听之onLandingViewPresented
	 */
	public void onLandingViewPresented() {
		// Forwards the presented event to the listener when one is set.
		if (mAdListener != null) {
			mAdListener.onLandingViewPresented();
		}
	}

	/**
	 * 打开落地页监听之onLandingViewWillClose
	 */
	public void onLandingViewWillClose() {

	}

	/**
	 * 打开落地页监听之onLandingViewClosed
	 */
	public void onLandingViewClosed() {
		// Tells the listener first, then the rich-media page.
		if (mAdListener != null) {
			mAdListener.onLandingViewClosed();
		}
		// 通知h5落地页关闭
		if (mBaseMraidAdView != null) {
			mBaseMraidAdView.onLandingPageClosed();
		}
	}

	/**
	 * 打开落地页监听之onCloseButtonClicked
	 */
	public void onCloseButtonClicked() {

	}

	// 获取ticker时间，无效值为-1
	public int getTickerTime() {
		// Both ZC values must be above -1 and the type must be 5, 6 or 8. Example: type 5 with
		// time 30 and index 0 gives 30, while index -1 gives -1.
		if ((mAdType == 5 || mAdType == 6 || mAdType == 8)
				&& mAdRequest != null && mAdRequest.getZCTime() > -1 && mAdRequest.getZCIndex() > -1) {
			return mAdRequest.getZCTime();
		} else {
			return -1;
		}
	}

	// 默认的无效值为-1
	public int getTickerIndex() {
		// Follows the same conditions as getTickerTime, so the two return valid values together.
		if ((mAdType == 5 || mAdType == 6 || mAdType == 8)
				&& mAdRequest != null && mAdRequest.getZCTime() > -1 && mAdRequest.getZCIndex() > -1) {
			return mAdRequest.getZCIndex();
		} else {
			return -1;
		}
	}

	/**
	 * Always false in this class.
	 */
	public boolean isFullScreen() {
		return false;
	}

	/*--------------------------------Receiver广播接收器及其处理事件单元统一管理 END-----------------------------------*/
	@Override
	public void setAdVideoPlayerFactory(AdVideoPlayerFactory adVideoPlayerFactory) {
		this.adVideoPlayerFactory = adVideoPlayerFactory;
	}

	/**
	 * Reads the global handler from AppAdConfig, not the mCommenAdServiceHandler field.
	 */
	public CommonAdServiceHandler getCommenAdServiceHandler() {
		return AppAdConfig.getInstance().getAdServiceHandler();
	}


	/*----------------------监听落地页关闭以及质量分----------------------*/
	private class LandingBroadcastReceiver extends BroadcastReceiver {
		/**
		 * Acts only when the broadcast's request ID equals this view's current request. Type 1
		 * means closed, 2 carries a quality record, and 3 means about to close; other types are
		 * ignored.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent != null) {
				String action = intent.getAction();
				if ("landing_broadcast_action".equalsIgnoreCase(action)) {
					int type = intent.getIntExtra("landing_broadcast_notify_type", -1);
					String cid = intent.getStringExtra("landing_broadcast_notify_ad_requestid");

					// A page from an earlier load carries a different ID, so its events are
					// dropped.
					if (mAdRequest != null && mAdRequest.getRequestId().equals(cid)) {
						switch (type) {
							case 1:
								onLandingViewClosed();
								break;
							case 2:
								Parcelable quality = intent.getParcelableExtra("landing_broadcast_quality");
								if (quality instanceof AdCoreQuality) {
									receiveLandingPageQuality((AdCoreQuality) quality);
								}
								break;
							case 3:
								onLandingViewWillClose();
								break;
							default:
								break;
						}
					}
				}
			}
		}
	}

	private class ConnectionChangeReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Every connectivity broadcast triggers a status re-read, without checking the intent.
			receiveNetworkStatusChange();
		}
	}

	/**
	 * APK安装广播获取
	 */
	private class InstallReceiver extends BroadcastReceiver {
		/**
		 * All three package actions lead to the same hook, which gets no details.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent != null) {
				String action = intent.getAction();
				if (Intent.ACTION_PACKAGE_ADDED.equals(action) ||
						Intent.ACTION_PACKAGE_REPLACED.equals(action) ||
						Intent.ACTION_PACKAGE_REMOVED.equals(action)) {
					AdLog.verbose("InstallReceiver", action);
					receiveInstallStateChanged();
				}
			}
		}
	}

	/**
	 * APK下载状态广播接收
	 */
	private class DownloadReceiver extends BroadcastReceiver {
		/**
		 * Passes the url, save path and state extras to the hook. A missing state reads as 0.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent != null && "com.tencent.qqlive.tad.download.taddownloadmanager".equals(intent.getAction())) {
				String url = intent.getStringExtra("url");
				String savePath = intent.getStringExtra("savePath");
				int state = intent.getIntExtra("state", 0);
				AdLog.verbose(TAG, "DownloadReceiver url: " + url + ", savePath: " + savePath + ", state: " + state);
				receiveDownloadStateChanged(url, savePath, state);
			}
		}
	}

	/*---------------------------上下鍵監聽相關事件-------------------------------------*/
	private long lastKeyEventTime = -1;
	/**
	 * Holds the key sequence matched against the strategies. It grows until a match, a RESET or
	 * hideSecretScreen clears it.
	 */
	private ArrayList<KeyEventInfo> keyEventInfos = null;
	/**
	 * While the secret view is shown, it receives every key event first.
	 */
	private AdSecretView adSecretView = null;
	/**
	 * Replaced on every load by initCommonParams.
	 */
	private ArrayList<AdStrategyItem> keyStrategies = null;

	/**
	 * Returning true keeps the key from the player. Consumed keys are secret actions and
	 * BLOCK_EVENT.
	 */
	@Override
	public boolean onKeyEvent(KeyEvent event) {
		if (event == null) {
			AdLog.error(TAG, "ad received null key event");
			return false;
		}

		AdLog.verbose(TAG, "onKeyEvent:" + event);
		int keyAction = event.getAction();
		int keyCode = event.getKeyCode();
		// The secret view's result is returned directly, and nothing is recorded.
		if (adSecretView != null) {
			return adSecretView.handleKeyEvent(event);
		}
		if (keyStrategies == null) {
			// 如果没拿到策略，就不走下面的逻辑
			return false;
		}

		if (keyEventInfos == null) {
			keyEventInfos = new ArrayList<>();
		}

		long timestamp = System.currentTimeMillis();
		// The gap from the previous key, capped to an int. Example: keys at 1000 and 1250 ms give
		// 0 for the first and 250 for the second. After a reset, the value -1 makes the next gap
		// 0.
		int duration = lastKeyEventTime > 0 ? (int) (timestamp - lastKeyEventTime) : 0;
		KeyEventInfo info = new KeyEventInfo(keyCode, keyAction, duration);
		keyEventInfos.add(info);
		lastKeyEventTime = timestamp;

		// The whole recorded sequence is matched on every key.
		AdStrategyManager.Action strategyAction = AdStrategyManager.getInstance().matchAction(keyStrategies, keyEventInfos);
		// A triggering action clears the sequence first, so the next key starts a new match.
		if (strategyAction == AdStrategyManager.Action.SHOW_SECRET_SCREEN // 打开秘密页面
				|| strategyAction == AdStrategyManager.Action.OPEN_SWITCH // 打开开关
				|| strategyAction == AdStrategyManager.Action.TOGGLE_DEBUG // 切换调试日志
		) {
			if (keyEventInfos != null) {
				keyEventInfos.clear();
			}
			lastKeyEventTime = -1;

			if (strategyAction == AdStrategyManager.Action.SHOW_SECRET_SCREEN) {
				// 打開私密頁面
				showSecretScreen();
				// The report is added only when the ad utility exists.
				if (AdManager.getAdUtil() != null) {
					AdManager.getAdUtil().addReportItem(0, 902);
				}
			} else if (strategyAction == AdStrategyManager.Action.OPEN_SWITCH) {
				// Toggles the global switch and shows a long "open" toast.
				AdConfig.getInstance().setSwitch(true, false);
				if (AdManager.getAdUtil() != null) {
					AdManager.getAdUtil().addReportItem(0, 905);
				}
				Toast.makeText(mContext, "open", Toast.LENGTH_LONG).show();
			} else if (strategyAction == AdStrategyManager.Action.TOGGLE_DEBUG) {
				// 切换调试日志
				AdLog.debugEnabled = !AdLog.debugEnabled;
				// After the debug log flag flips, the subclass hook checks the video info.
				checkVideoInfo();
			}

			// 不允许播放器获取这个事件
			return true;

		} else if (strategyAction == AdStrategyManager.Action.RESET) {
			// 清掉之前匹配的值，重新計算下
			keyEventInfos.clear();
			// RESET clears the sequence, and the key is still passed on to the player.
			lastKeyEventTime = -1;
		} else if (strategyAction == AdStrategyManager.Action.BLOCK_EVENT) {
			// 不允許播放器獲取這個事件
			return true;
		}
		// BLOCK_EVENT has already returned true, keeping the recorded sequence. Unmatched keys
		// reach here: they stay recorded and are not consumed.
		return false;
	}

	/**
	 * 检查视频信息，由子类实现
	 */
	protected void checkVideoInfo() {
		// do nothing, subclass implement
	}


	/**
	 * Pauses the ad, then adds a full-size secret view. When attached, its margins are derived
	 * from the parent's height.
	 */
	private void showSecretScreen() {
		pause();
		adSecretView = new AdSecretView(mContext, this);
		FrameLayout.LayoutParams adSecretViewParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
		if(getParent() != null){
			int size = ((View)getParent()).getHeight();
			adSecretViewParams.leftMargin = AdUtils.getHorizontalSafeMargin(size);
			adSecretViewParams.rightMargin = AdUtils.getHorizontalSafeMargin(size);
			adSecretViewParams.topMargin = AdUtils.getVerticalSafeMargin(size);
			adSecretViewParams.bottomMargin = AdUtils.getVerticalSafeMargin(size);
		}
		addView(adSecretView, adSecretViewParams);
	}

	/**
	 * Must be called only while the secret view is shown, since it is destroyed without a null
	 * check. It resumes, clears the key sequence and reset timing, and removes the view.
	 */
	public void hideSecretScreen() {
		resume();
		if (keyEventInfos != null) {
			keyEventInfos.clear();
			keyEventInfos = null;
		}
		lastKeyEventTime = -1;

		removeView(adSecretView);
		adSecretView.destroy();
		adSecretView = null;
	}
	/*---------------------------上下鍵監聽相關事件-------------------------------------*/

	/**
	 * TV应用在窗口大小变化时的处理
	 */
	protected void handleSizeChangedForTV() {
		// Resumes a paused ad only on a change from full screen to a smaller window, then records
		// the new full-screen state. A detached view does nothing.
		if (getParent() != null) {
			boolean isFullScreen = AdUtils.isFullScreenView(((View) getParent()).getWidth(), ((View) getParent()).getHeight());
			// 如果从全屏切到非全屏，且当前广告处在暂停状态，恢复播放
			if (!isFullScreen && isFullScreenView && mIsPausing) {
				AdLog.debug(TAG, "change to mini window and resume video");
				resume();
			}
			isFullScreenView = isFullScreen;
		}
	}

}
