/*
 * Issues an anchor ad request and keeps its results in static fields shared across the process.
 * requestAd copies the caller's request, builds a live request and hands it to AdDataService.
 * AnchorRequestListener gets the result, parses it, and handleAnchorBinding stores the ad items
 * and order items by type and index and returns ticker infos for the request's AdListener. Later,
 * createAdResponse runs AdResponseTask on a thread pool; that task reads the stored state through
 * getAdItems, getHlsUrl and fillMonitorInfo to build the response for one slot. The TSJ and
 * QR-code tickers go out through handleAnchorBinding or notifyRequestFinished, depending on which
 * runs after the request has finished, and reset clears all of it.
 */
package com.tencent.ads.v2.utils;

import android.text.TextUtils;

import com.tencent.adcore.strategy.AdStrategyManager;
import com.tencent.adcore.utility.AdLog;
import com.tencent.adcore.utility.ThreadPools;
import com.tencent.ads.common.AdDataService;
import com.tencent.ads.common.dataservice.DataRequest;
import com.tencent.ads.common.dataservice.DataResponse;
import com.tencent.ads.common.dataservice.lives.LivesRequest;
import com.tencent.ads.common.dataservice.lives.LivesRequestHandler;
import com.tencent.ads.common.dataservice.lives.LivesResponse;
import com.tencent.ads.common.dataservice.lives.impl.LivesRequestImpl;
import com.tencent.ads.data.AdItem;
import com.tencent.ads.data.AdTickerInfo;
import com.tencent.ads.data.AdTypes;
import com.tencent.ads.data.NewAnchorBindingItem;
import com.tencent.ads.data.ReportItem;
import com.tencent.ads.data.VideoInfo;
import com.tencent.ads.service.AdConfig;
import com.tencent.ads.service.AdException;
import com.tencent.ads.service.AdMonitor;
import com.tencent.ads.service.AdPlayController;
import com.tencent.ads.service.AdReporter;
import com.tencent.ads.service.AdResponse;
import com.tencent.ads.service.AdResponseParser;
import com.tencent.ads.service.MidProvider;
import com.tencent.ads.utility.RequestUrlHelper;
import com.tencent.ads.utility.Utils;
import com.tencent.ads.view.AdListener;
import com.tencent.ads.view.AdRequest;
import com.tencent.ads.view.ErrorCode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AdAnchorManager {

    final static String TAG = AdAnchorManager.class.getSimpleName();

    /**
     * Callback of the pending request. requestAd rejects a call whose callback equals it, and
     * onComplete, onError, destroy and reset set it back to null.
     */
    private static RequestCallback requestCallback;
    private static AnchorRequestListener anchorListener;

    /**
     * Last live request built by requestAd. AdResponseTask parses with it and gives each slot
     * request requestId as its request id.
     */
    static LivesRequest liveRequest;
    static String requestId;
    /**
     * Monitor of the last copied request, set by setupMonitor. fillMonitorInfo copies from it and
     * reportError reports it.
     */
    private static AdMonitor adMonitor;
    /**
     * True from requestAd until handleResponse or handleFailure finishes, or until destroy or
     * reset runs.
     */
    private static boolean requesting = false;
    /**
     * Raw result of the last response that had one, assigned before parsing. AdResponseTask does
     * nothing while it is null.
     */
    static VideoInfo videoInfo;
    /**
     * Video id the maps belong to; lookups with a request for any other vid return null.
     * handleAnchorBinding fills it from videoInfo when it is empty.
     */
    private static String vid;
    /**
     * Ad items with order source 1, keyed by "1_" plus the id of their first creative, as built by
     * buildAdItemKey.
     */
    private static Map<String, AdItem> adItemsByKey = new HashMap<String, AdItem>();
    /**
     * All other ad items, keyed by their order source as a string, so two items with the same
     * order source keep only the last one.
     */
    private static Map<String, AdItem> adItemsById = new HashMap<String, AdItem>();
    /**
     * Order items of each binding under "<type>_<index>", where index counts bindings of that type
     * in sorted order. TSJ keeps all of its bindings combined under index 0.
     */
    private static Map<String, NewAnchorBindingItem.OrderItem[]> anchorBindingsByType = new HashMap<String, NewAnchorBindingItem.OrderItem[]>();
    /**
     * HLS URLs, stored under the same "<type>_<index>" keys as the bindings.
     */
    private static Map<String, String> hlsUrlByType = new HashMap<String, String>();

    /**
     * Set from outside by setQrCodeTickerInfo and delivered only once requestFinished is true.
     * Unlike tsjTicker, it is not cleared on delivery.
     */
    private static AdTickerInfo qrCodeTickerInfo;
    /**
     * Set by notifyRequestFinished. It decides whether handleAnchorBinding and notifyRequestFailed
     * add the pending tickers themselves.
     */
    private static boolean requestFinished = false;
    /**
     * Created by handleAnchorBinding when a TSJ binding arrives, and cleared once it is delivered
     * or taken.
     */
    private static AdTickerInfo tsjTicker = null;

    /**
     * Returns without sending a request when the callback equals the pending one or the request
     * plays a cached video offline. A null callback never trips the duplicate check. vid is stored
     * from the caller's request, so later lookups compare against it.
     */
    public static void requestAd(AdRequest adRequest, RequestCallback callback) {
        if (callback != null && callback.equals(requestCallback)) {
            AdLog.warn(TAG, "requestAd cancel: can't repeat request");
            return;
        }
        if (adRequest.isPlayCacheVideoOffline()) {
            AdLog.debug(TAG, "requestAd cancel: isPlayCacheVideoOffline");
            return;
        }
        requesting = true;
        vid = adRequest.getVid();
        // The copy gets a fresh monitor through setupMonitor, which also replaces the shared
        // adMonitor.
        AdRequest copiedRequest = copyRequest(adRequest);
        liveRequest = createLiveRequest(copiedRequest);
        requestId = liveRequest.getRequestId();
        requestCallback = callback;
        if (liveRequest != null) {
            // Each request gets a new listener bound to the copied request; cancelLiveRequest
            // aborts with this same listener.
            anchorListener = new AnchorRequestListener(copiedRequest);
            AdDataService.getInstance().execute(liveRequest, anchorListener);
        }
        AdLog.debug(TAG, "requestAd -> vid: " + adRequest.getVid() + ", previd:" + adRequest.getSingleRequestInfo("previd"));
    }

    /**
     * Builds a new request with the same vid and cid, ad type 15, and the caller's identity, play
     * and listener fields. mid is read fresh from MidProvider instead of being taken from the
     * caller.
     */
    private static AdRequest copyRequest(AdRequest adRequest) {
        AdRequest ad = new AdRequest(adRequest.getVid(), adRequest.getCid(), 15);
        ad.setUin(adRequest.getUin());
        ad.setLoginCookie(adRequest.getLoginCookie());
        ad.setFmt(adRequest.getFmt());
        ad.setMid(MidProvider.getInstance().getMid());
        ad.setSdtfrom(adRequest.getSdtfrom());
        ad.setPlatform(adRequest.getPlatform());
        ad.setPu(adRequest.getPu());
        ad.setGuid(adRequest.getGuid());
        ad.setRequestInfoMap(adRequest.getRequestInfoMap());
        ad.setReportInfoMap(adRequest.getReportInfoMap());
        ad.setPlayMode(adRequest.getPlayModeStr());

        ad.setLive(adRequest.getLive());
        ad.setCache(adRequest.isCached());
        ad.setVideoDura(adRequest.getVideoDura());
        ad.setAdListener(adRequest.getAdListener());

        setupMonitor(ad);
        return ad;
    }

    /**
     * Fills the request's monitor with its id, info map, type, tpid, start time and stage "1",
     * then makes it the shared adMonitor. fillMonitorInfo later copies it into each slot request
     * and sets stage "2".
     */
    private static void setupMonitor(AdRequest adRequest) {
        AdMonitor monitor = adRequest.getAdMonitor();
        monitor.setRequestId(adRequest.getRequestId());
        monitor.setRequestInfoMap(adRequest.getRequestInfoMap());
        monitor.setAdType(adRequest.getAdType(), adRequest.isOfflineCPD());
        monitor.setTpid(adRequest.getSingleRequestInfo("tpid"));
        monitor.setStartTime(System.currentTimeMillis());
        monitor.setStage("1");
        monitor.setCode("10021008");

        adMonitor = monitor;
    }

    /**
     * Builds a type-15 live request from the standard request parameters plus anchor=1. It shares
     * the copied request's monitor and request id, so requestAd reads the copy's id back from it.
     */
    protected static LivesRequest createLiveRequest(AdRequest adRequest) {
        LivesRequestImpl request = new LivesRequestImpl(15);
        Map<String, String> params = AdReporter.buildRequestParams(adRequest, true);
        params.put("anchor", "1");
        request.setParams(params);
        request.setAdMonitor(adRequest.getAdMonitor());
        request.setRequestId(adRequest.getRequestId());
        request.setObserver(null);
        request.setContinuePlay(isContinuePlay(adRequest));
        request.setPlayCacheVideoOffline(adRequest.isPlayCacheVideoOffline());
        request.setUrl(RequestUrlHelper.getUrl(15));
        return request;
    }

    /**
     * Returns true while an ad is playing. Otherwise there must be play info for the vid, and the
     * time since that play must be over one second and under the live or VOD expiry, which the
     * config gives in seconds. Example: VOD expiry 300 and last play 40000 ms ago gives 1000 <
     * 40000 < 300000, so true; at 500 ms or 360000 ms it is false.
     */
    private static boolean isContinuePlay(AdRequest request) {
        if (!AdPlayController.getInstance().isPlaying()) {
            boolean isLive = request.getLive() == 1;
            AdPlayController.AdPlayInfo info = AdPlayController.getInstance().getPlayInfo(request.getVid());
            if (info == null) {
                return false;
            }
            int expDuration;
            if (isLive) {
                expDuration = AdConfig.getInstance().getLiveExpireDuration();
            } else {
                expDuration = AdConfig.getInstance().getVodExpireDuration();
            }
            long diff = System.currentTimeMillis() - info.getPlayTime().getTime();
            AdLog.debug(TAG, "isContinuePlay - diff: " + diff + ", expDuration: " + expDuration * 1000);
            // The 1000L factor does the multiply in long, so a large expiry in seconds cannot
            // overflow int here.
            return diff > 1000 && diff < expDuration * 1000L;
        } else {
            return true;
        }
    }

    /**
     * Aborts through AdDataService and detaches the observer, only when both the request and the
     * listener exist. Any Throwable is swallowed, so reset and destroy always go on.
     */
    public static void cancelLiveRequest() {
        try {
            if (liveRequest != null && anchorListener != null) {
                AdDataService.getInstance().abort(liveRequest, anchorListener, true);
                ((LivesRequestImpl) liveRequest).setObserver(null);
            }
        } catch (Throwable t) {
        }
    }

    public static boolean isRequesting() {
        return requesting;
    }

    /**
     * Uses the same key as getAnchorBindingItems: the mapped ad type plus the zc index, with -1
     * read as 0. Returns null for another vid or a missing entry.
     */
    public static String getHlsUrl(AdRequest adRequest) {
        String hlsUrl = null;
        if (adRequest != null && vid != null && vid.equals(adRequest.getVid())) {
            int index = adRequest.getZCIndex() == -1 ? 0 : adRequest.getZCIndex();
            String key = Utils.getAdType(adRequest.getAdType()) + "_" + index;
            hlsUrl = hlsUrlByType.get(key);
            AdLog.debug(TAG, "check hls: get hls url, type: " + key + ", url:" + hlsUrl);
        }
        return hlsUrl;
    }

    /**
     * Resolves each order item of the request's slot to its stored AdItem and stamps the order's
     * duration, anchor report item and index onto it. Returns null when the slot has no orders,
     * and an empty array when none of them resolves. The AdItem objects are the shared ones held
     * in the maps, so these changes last for later calls.
     */
    public static AdItem[] getAdItems(AdRequest adRequest) {
        NewAnchorBindingItem.OrderItem[] bindingItems = getAnchorBindingItems(adRequest);

        // check anchor binding item
        if (bindingItems == null || bindingItems.length == 0) {
            AdLog.debug(TAG, "getAdItems -> find no orderListItems, type: " + adRequest.getAdType() + ", index:" + adRequest.getZCIndex());
            return null;
        }

        List<AdItem> itemList = new ArrayList<AdItem>();
        for (int i = 0; i < bindingItems.length; i++) {
            NewAnchorBindingItem.OrderItem bindingItem = bindingItems[i];
            AdItem adItem = findAdItem(bindingItem);
            if (adItem == null || bindingItem == null) {
                continue;
            }
            adItem.setDuration(bindingItem.getDuration());
            adItem.setAnchorReportItem(new ReportItem(bindingItem.getReportUrl(), (int) bindingItem.getReportTime()));
            // Every TSJ item gets index 1. Others get their position in the order list, counting
            // entries skipped for having no item: orders [A, unmatched, C] give A index 1 and C
            // index 3.
            if (AdTypes.TSJ.equals(adItem.getType())) {
                adItem.setIndex(1);
            } else {
                adItem.setIndex(i + 1);
            }
            // The plain report, exposure and click items are switched off; the anchor report item
            // set above is left as built.
            disableReports(adItem);
            itemList.add(adItem);
        }
        return itemList.toArray(new AdItem[0]);
    }

    /**
     * Example: a request with zc index -1 reads key "<type>_0"; index 2 reads "<type>_2", the
     * binding that handleAnchorBinding stored as the third of that type with its ticker enabled.
     */
    public static NewAnchorBindingItem.OrderItem[] getAnchorBindingItems(AdRequest adRequest) {
        NewAnchorBindingItem.OrderItem[] bindingItems = null;
        if (adRequest != null && vid != null && vid.equals(adRequest.getVid())) {
            int index = adRequest.getZCIndex() == -1 ? 0 : adRequest.getZCIndex();
            String key = Utils.getAdType(adRequest.getAdType()) + "_" + index;
            bindingItems = anchorBindingsByType.get(key);
        }
        return bindingItems;
    }

    private static void disableReports(AdItem adItem) {
        if (adItem.getReportItem() != null) {
            adItem.getReportItem().setEnabled(false);
        }
        if (adItem.getExposureReportItems() != null) {
            ReportItem[] items = adItem.getExposureReportItems();
            for (ReportItem reportItem : items) {
                reportItem.setEnabled(false);
            }
        }
        if (adItem.getClickReportItems() != null) {
            ReportItem[] items = adItem.getClickReportItems();
            for (ReportItem reportItem : items) {
                reportItem.setEnabled(false);
            }
        }
    }

    /**
     * Returns at once. AdResponseTask later answers through listener, or gives no answer at all
     * when videoInfo or the slot's items are missing.
     */
    public static void createAdResponse(AdRequest adRequest, ResponseListener listener) {
        AdLog.debug(TAG, "createAdResponse -> adRequest: " + adRequest);
        adRequest.setLviewRequested(true);
        ThreadPools.getInstance().getExecutor().execute(new AdResponseTask(adRequest, listener));
    }

    /**
     * Copies the shared monitor's fields into the slot request's monitor and marks it stage "2".
     * Nothing changes when either monitor is missing. oid is copied first and then replaced by the
     * first order's oid when the slot has orders; soid comes from the first item's report URL.
     */
    static void fillMonitorInfo(AdRequest adRequest, AdItem[] adItems) {
        if (adRequest == null || adRequest.getAdMonitor() == null
                || adMonitor == null) {
            return;
        }
        AdMonitor monitor = adRequest.getAdMonitor();
        monitor.setRequestId(adMonitor.getRequestId());
        monitor.setCode(adMonitor.getCode());
        monitor.setStage(adMonitor.getStage());
        monitor.setStartTime(adMonitor.getStartTime());
        monitor.setResponseTime(adMonitor.getResponseTime());
        monitor.setTpid(adMonitor.getTpid());
        monitor.setOid(adMonitor.getOid());
        monitor.setCode("10021008");
        monitor.setStage("2");

        if (adItems != null && adItems.length > 0 && adItems[0].getReportItem() != null) {
            monitor.setSoid(Utils.getValueFromLink(adItems[0].getReportItem().getUrl(), "soid"));
        }
        NewAnchorBindingItem.OrderItem[] bindingItems = getAnchorBindingItems(adRequest);
        if (bindingItems != null && bindingItems.length > 0) {
            monitor.setOid(bindingItems[0].getOid());
        }
    }

    /**
     * Indexes the response's ad items, then walks its bindings in sorted order, storing each
     * binding's orders and HLS URL under "<type>_<index>" and collecting ticker infos. Returns
     * null when bindings or ad items are missing, otherwise a list that may be empty. The maps are
     * only added to, so entries from earlier responses stay until reset.
     */
    public static ArrayList<AdTickerInfo> handleAnchorBinding(AdResponse response) {
        if (TextUtils.isEmpty(vid) && videoInfo != null) {
            vid = videoInfo.getVid();
            AdLog.debug(TAG, "handlerAnchorBinding -> set vid from response: " + vid);
        }
        NewAnchorBindingItem[] anchorBindingItems = response.getAnchorBindingItems();
        if (anchorBindingItems == null) {
            AdLog.debug(TAG, "handlerAnchorBinding -> anchorBindingItems is null");
            return null;
        }
        AdItem[] adItems = response.getAdItems();
        if (adItems == null || adItems.length == 0) {
            AdLog.warn(TAG, "handlerAnchorBinding -> adItems is empty");
            return null;
        }

        // Items without creatives are skipped, which also keeps buildAdItemKey from reading
        // creative 0 of an empty array.
        for (AdItem adItem : adItems) {
            if (adItem.getCreativeItems() == null || adItem.getCreativeItems().length == 0) {
                continue;
            }
            if (adItem.getOrderSource() == 1) {
                adItemsByKey.put(buildAdItemKey(adItem), adItem);
            } else {
                adItemsById.put(String.valueOf(adItem.getOrderSource()), adItem);
            }
        }
        ArrayList<AdTickerInfo> tickerInfos = new ArrayList<AdTickerInfo>();
        // Read once at the start; the check after the loop uses this snapshot.
        boolean requestEnd = requestFinished;
        ArrayList<NewAnchorBindingItem.OrderItem> tsjAnchorBindings = new ArrayList<NewAnchorBindingItem.OrderItem>();
        // Arrays.asList is backed by the response's array, so sorting also reorders the response's
        // bindings. The order comes from NewAnchorBindingItem's compareTo.
        List<NewAnchorBindingItem> anchorBindingItemList = Arrays.asList(anchorBindingItems);

        Collections.sort(anchorBindingItemList);
        boolean enableTicker = AdStrategyManager.getInstance().isEnabled(AdStrategyManager.Feature.ANCHOR_TICKER);

        // One counter per type gives each binding of that type its own index. A counter only moves
        // when that type's ticker is enabled.
        int hls = 0;
        int roll = 0;
        int product = 0;
        int vertical = 0;
        for (int i = 0; i < anchorBindingItemList.size(); i++) {
            NewAnchorBindingItem anchorBindingItem = anchorBindingItemList.get(i);
            // Runs before the type check, so every binding, TSJ included, gets its type and its
            // items' durations.
            attachAdItems(anchorBindingItem);

            if (AdTypes.TSJ.equals(anchorBindingItem.getAdType())) {
                if (tsjTicker == null) {
                    tsjTicker = new AdTickerInfo(9, 0, 0, 0);
                }
                // All TSJ bindings are merged into one list, and only one tsjTicker exists however
                // many there are.
                tsjAnchorBindings.addAll(Arrays.asList(anchorBindingItem.getOrderItems()));
            } else {
                // key index of the binding; stays 0 when its ticker is disabled
                int index = 0;
                if (AdTypes.HLS.equals(anchorBindingItem.getAdType())) {
                    index = hls;
                    // With HLS_TICKER off, hls never grows, so each HLS binding writes the same
                    // key and the last one wins.
                    if (!TextUtils.isEmpty(anchorBindingItem.getHlsUrl())) {
                        String hlsKey = anchorBindingItem.getAdType() + "_" + index;
                        hlsUrlByType.put(hlsKey, anchorBindingItem.getHlsUrl());
                        AdLog.debug(TAG, "check hls: add hls url : " + anchorBindingItem.getAdType() + "_" + index + ":" + anchorBindingItem.getHlsUrl());
                    }

                    if (AdStrategyManager.getInstance().isEnabled(AdStrategyManager.Feature.HLS_TICKER)) {
                        hls++;
                        // The ticker's index equals the key index, so a ticker with index 1 points
                        // to key "<type>_1".
                        AdTickerInfo hlsTicker = new AdTickerInfo(
                                4, -1,
                                (int) anchorBindingItem.getOpenTime(), index);
                        hlsTicker.setPlaymode(AdStrategyManager.getInstance().getPlayMode().ordinal());
                        tickerInfos.add(hlsTicker);
                    }
                } else if (AdTypes.ROLL.equals(anchorBindingItem.getAdType())) {
                    if (enableTicker && AdStrategyManager.getInstance().isEnabled(AdStrategyManager.Feature.ROLL_TICKER)) {
                        tickerInfos.add(new AdTickerInfo(5,
                                1, (int) anchorBindingItem
                                        .getOpenTime(), roll));
                        // roll++ yields the value before the increment, the same one given to the
                        // ticker. Two ROLL bindings give tickers 0 and 1 and keys "<type>_0" and
                        // "<type>_1".
                        index = roll++;
                    }
                } else if (AdTypes.VERTICAL.equals(anchorBindingItem.getAdType())) {
                    if (enableTicker && AdStrategyManager.getInstance().isEnabled(AdStrategyManager.Feature.VERTICAL_TICKER)) {
                        tickerInfos.add(new AdTickerInfo(8,
                                3, (int) anchorBindingItem
                                        .getOpenTime(), vertical));
                        index = vertical++;
                    }
                } else if (AdTypes.PRODUCT.equals(anchorBindingItem.getAdType())) {
                    if (enableTicker && AdStrategyManager.getInstance().isEnabled(AdStrategyManager.Feature.PRODUCT_TICKER)) {
                        tickerInfos.add(new AdTickerInfo(6,
                                4, (int) anchorBindingItem
                                        .getOpenTime(), product));
                        index = product++;
                    }
                } else {
                    AdLog.warn(TAG, "handlerAnchorBinding -> anchorBindingItem adType invalid: "
                            + anchorBindingItem.getAdType());
                    // Bindings of an unknown type are left out of the maps.
                    continue;
                }
                // With the ticker disabled, every binding of this type writes index 0, and the
                // last one in sorted order wins.
                anchorBindingsByType.put(anchorBindingItem.getAdType() + "_" + index, anchorBindingItem.getOrderItems());
            }
        }
        // TSJ orders are stored only when the TSJ_AD feature is on, and always under index 0.
        if (tsjAnchorBindings.size() > 0 && AdStrategyManager.getInstance().isEnabled(AdStrategyManager.Feature.TSJ_AD)) {
            anchorBindingsByType.put(AdTypes.TSJ + "_" + 0,
                    tsjAnchorBindings
                            .toArray(new NewAnchorBindingItem.OrderItem[0]));
        }
        if (requestEnd) {
            // the request already finished, so pending tickers are delivered here
            if (tsjTicker != null) {
                tickerInfos.add(tsjTicker);
                tsjTicker = null;
            }
            // qrCodeTickerInfo stays set, so it is added again on each later call while
            // requestFinished holds.
            if (qrCodeTickerInfo != null) {
                tickerInfos.add(qrCodeTickerInfo);
            }
        }

        AdLog.debug(TAG, "onGetTickerInfoList"
                + " requesting[" + isRequesting() + "]"
                + "finished[" + requestEnd + "]"
                + "qrCodeUrl[" + qrCodeTickerInfo + "]"
                + "tsjTicker[" + tsjTicker + "]");
        return tickerInfos;
    }

    /**
     * Must match the key findAdItem builds from an order item: order source, "_", then creative
     * id, such as "1_" followed by the first creative's id.
     */
    private static String buildAdItemKey(AdItem adItem) {
        return adItem.getOrderSource() + "_" + adItem.getCreativeItems()[0].getCreativeId();
    }

    /**
     * For each order whose item is found, copies the order's duration and report URL and time onto
     * the item. The binding's type comes from the item of the first order. The block after the
     * loop applies the first order's type and duration again.
     */
    private static void attachAdItems(NewAnchorBindingItem anchorBindingItem) {
        if (anchorBindingItem.getOrderItems() == null || anchorBindingItem.getOrderItems().length == 0) {
            return;
        }

        for (int i = 0; i < anchorBindingItem.getOrderItems().length; i++) {
            NewAnchorBindingItem.OrderItem bindingItem = anchorBindingItem.getOrderItems()[i];
            AdItem adItem = findAdItem(bindingItem);
            if (adItem != null) {
                if (i == 0) {
                    anchorBindingItem.setType(adItem.getType());
                }
                adItem.setDuration(bindingItem.getDuration());
                adItem.setAnchorReportItem(new ReportItem(bindingItem.getReportUrl(), (int) bindingItem.getReportTime()));
            }
        }

        NewAnchorBindingItem.OrderItem bindingItem = anchorBindingItem.getOrderItems()[0];
        AdItem adItem = findAdItem(bindingItem);
        if (adItem != null) {
            anchorBindingItem.setType(adItem.getType());
            adItem.setDuration(bindingItem.getDuration());
        }
    }

    /**
     * Order source 1 looks items up by "1_" plus the creative id; any other source looks up by the
     * source alone. Returns null when no handled response held the item.
     */
    public static AdItem findAdItem(NewAnchorBindingItem.OrderItem anchorBindingItem) {
        AdItem adItem = null;
        if (anchorBindingItem.getOrderSource() == 1) {
            String adKey = anchorBindingItem.getOrderSource() + "_" + anchorBindingItem.getCreativeId();
            adItem = adItemsByKey.get(adKey);
            AdLog.debug(TAG, "findAdItem:" + adKey + " return:" + adItem);
        } else {
            adItem = adItemsById.get(String.valueOf(anchorBindingItem.getOrderSource()));
            AdLog.debug(TAG, "findAdItem:" + anchorBindingItem.getOrderSource() + " return:" + adItem);
        }
        return adItem;
    }

    /**
     * Cancels the request first, then drops every stored value, so each lookup returns null until
     * the next response.
     */
    public static void reset() {
        AdLog.debug(TAG, "reset");
        cancelLiveRequest();
        requestCallback = null;
        liveRequest = null;
        anchorListener = null;
        vid = null;
        videoInfo = null;
        adMonitor = null;
        requesting = false;
        adItemsByKey.clear();
        adItemsById.clear();
        anchorBindingsByType.clear();
        hlsUrlByType.clear();

        qrCodeTickerInfo = null;
        requestFinished = false;
        tsjTicker = null;
    }

    /**
     * Cancels the request and clears only callback and ticker state. vid, videoInfo and the maps
     * survive. A cancelled request reports nothing, so it no longer counts as requesting.
     */
    public static void destroy() {
        AdLog.debug(TAG, "destroy");
        cancelLiveRequest();
        requesting = false;
        requestCallback = null;

        qrCodeTickerInfo = null;
        requestFinished = false;
        tsjTicker = null;
    }

    /**
     * A null code reports the monitor as it stands, which is how handleResponse reports a parsed
     * response.
     */
    public static void reportError(ErrorCode errorCode) {
        if (adMonitor != null && errorCode != null) {
            adMonitor.setErrorCode(errorCode);
        }
        AdReporter.report(adMonitor);
    }

    /**
     * Copies the request to get a monitor filled by setupMonitor. That copy's monitor also becomes
     * the shared adMonitor.
     */
    public static void reportRequestError(AdRequest adRequest, ErrorCode errorCode) {
        adRequest = copyRequest(adRequest);
        adRequest.getAdMonitor().setErrorCode(errorCode);
        AdReporter.report(adRequest.getAdMonitor());
    }

    /**
     * Delivers only the QR-code ticker, and only once the request has finished; errorCode is just
     * logged and tsjTicker stays pending. Callers here pass 1 for no tickers, 2 for a null parse,
     * 3 for an AdException and 4 for a failed request.
     */
    public static void notifyRequestFailed(AdRequest request, int errorCode) {
        boolean requestEnd = requestFinished;
        ArrayList<AdTickerInfo> tickerInfos = new ArrayList<AdTickerInfo>();
        if (requestEnd && qrCodeTickerInfo != null) {
            tickerInfos.add(qrCodeTickerInfo);
        }
        AdLog.debug(TAG, "onGetTickerInfoList"
                + " requesting[" + isRequesting() + "]"
                + "finished[" + requestEnd + "]"
                + "failedType[" + errorCode + "]"
                + "qrCodeUrl[" + qrCodeTickerInfo + "]"
                + "tsjTicker[" + tsjTicker + "]");
        if (tickerInfos.size() > 0) {
            if (request != null && request.getAdListener() != null) {
                request.getAdListener().onGetTickerInfoList(tickerInfos);
                AdLog.debug(TAG, "onGetTickerInfoList: " + tickerInfos);
            } else {
                AdLog.warn(TAG, "adRequest.getAdListener() is null, with tickerInfos: " + tickerInfos);
            }
        }
    }

    /**
     * Only stores the info. It goes out on a later handleAnchorBinding or notifyRequestFailed
     * after notifyRequestFinished.
     */
    public static void setQrCodeTickerInfo(AdTickerInfo info) {
        AdLog.debug(TAG, "onGetTickerInfoList update:" + info);
        qrCodeTickerInfo = info;
    }

    /**
     * Marks the request finished and hands a pending tsjTicker to listener. With a null listener
     * the ticker stays, so a later handleAnchorBinding or takeTsjTicker can still deliver it. The
     * QR-code ticker is not sent here.
     */
    public static void notifyRequestFinished(AdListener listener) {
        requestFinished = true;
        if (tsjTicker != null) {
            ArrayList<AdTickerInfo> tickerInfos = new ArrayList<AdTickerInfo>();
            tickerInfos.add(tsjTicker);
            AdLog.debug(TAG, "onGetTickerInfoList"
                    + " finished requesting[" + isRequesting() + "]"
                    + "finished[" + requestFinished + "]"
                    + "qrCodeUrl[" + qrCodeTickerInfo + "]"
                    + "tsjTicker[" + tsjTicker + "]");
            if (listener != null) {
                listener.onGetTickerInfoList(tickerInfos);
                tsjTicker = null;
            } else {
                AdLog.warn(TAG, "adRequest.getAdListener() is null, with tickerInfos: " + tickerInfos);
            }
        } else {
            AdLog.debug(TAG, "onGetTickerInfoList"
                    + " finished requesting[" + isRequesting() + "]"
                    + "finished[" + requestFinished + "]"
                    + "qrCodeUrl[" + qrCodeTickerInfo + "]"
                    + "tsjTicker[" + tsjTicker + "]");
        }
    }

    /**
     * Returns the pending ticker at most once; later calls return null until handleAnchorBinding
     * creates a new one.
     */
    public static AdTickerInfo takeTsjTicker() {
        AdTickerInfo info = tsjTicker;
        tsjTicker = null;
        return info;
    }

    /**
     * onResponse runs on the pool thread inside AdResponseTask, and a non-null ErrorCode stops the
     * response there. onResponseSuccess is posted to the main thread.
     */
    public interface ResponseListener {
        ErrorCode onResponse(AdResponse adResponse);

        void onResponseSuccess(AdResponse adResponse);

        void onResponseError(AdResponse adResponse, ErrorCode errorCode);
    }

    /**
     * AnchorRequestListener calls onComplete after any result it could read, even one that gave no
     * tickers. It calls onError on a failure or a null result, passing a null code when there is
     * no response. Exceptions thrown by either method are caught.
     */
    public interface RequestCallback {
        void onComplete();

        void onError(ErrorCode errorCode);
    }

    /**
     * Handles the live request's result for the copied request it was built with, and drops that
     * request once done.
     */
    private static class AnchorRequestListener implements LivesRequestHandler {

        private AdRequest request;

        public AnchorRequestListener(AdRequest adRequest) {
            request = adRequest;
        }

        @Override
        public void onRequestStart(DataRequest request) {
            logRequestStart((LivesRequest) request);
        }

        public void logRequestStart(
                LivesRequest request) {
            AdLog.debug(TAG, "onRequestStart");
        }

        @Override
        public void onRequestFinish(DataRequest request,
                                    DataResponse response) {
            handleResponse((LivesRequest) request,
                    (LivesResponse) response);
        }

        @Override
        public void onRequestFailed(DataRequest request,
                                    DataResponse response) {
            handleFailure((LivesRequest) request,
                    (LivesResponse) response);
        }

        /**
         * A null result is handled as a failure. videoInfo is set before parsing, so
         * AdResponseTask can still run if parsing throws. Tickers go to the copied request's
         * listener; when there are none, notifyRequestFailed may still send the QR ticker.
         */
        public void handleResponse(
                LivesRequest request,
                LivesResponse response) {
            AdLog.debug(TAG, "onAnchorAdRequestFinish");
            if (response.getResult() == null) {
                AdLog.warn(TAG, "onAnchorAdRequestFinish: resp.result() is null");
                handleFailure(request, response);
                return;
            }
            final AdResponseParser responseParser = new AdResponseParser(this.request);
            try {
                videoInfo = response.getResult();
                AdResponse adResponse = responseParser.parse(request, videoInfo);
                if (adResponse == null) {
                    notifyRequestFailed(this.request, 2);
                } else {
                    ArrayList<AdTickerInfo> tickerInfos = AdAnchorManager.handleAnchorBinding(adResponse);
                    if (tickerInfos != null && tickerInfos.size() > 0) {
                        if (this.request != null && this.request.getAdListener() != null) {
                            this.request.getAdListener().onGetTickerInfoList(tickerInfos);
                            AdLog.debug(TAG, "onGetTickerInfoList: " + tickerInfos);
                        } else {
                            AdLog.warn(TAG, "adRequest.getAdListener() is null, with tickerInfos: " + tickerInfos);
                        }
                    } else {
                        notifyRequestFailed(this.request, 1);
                    }
                }
                // Reached only when parsing did not throw; it reports the monitor with no error
                // code.
                reportError(null);
            } catch (AdException e) {
                notifyRequestFailed(this.request, 3);
                reportError(e.getErrorCode());
            }
            // requesting is cleared before onComplete runs, so the callback already sees
            // isRequesting as false.
            requesting = false;
            if (requestCallback != null) {
                try {
                    requestCallback.onComplete();
                } catch (Exception e) {

                }
                requestCallback = null;
            }
            this.request = null;
        }

        public void handleFailure(
                LivesRequest request,
                LivesResponse response) {
            AdLog.warn(TAG, "onAnchorAdRequestFailed");
            // Tickers and the callback are notified even when response is null. The error report
            // needs a response.
            notifyRequestFailed(this.request, 4);
            if (response != null) {
                reportError(response.getErrorCode());
            }
            if (requestCallback != null) {
                try {
                    requestCallback.onError(response != null ? response.getErrorCode() : null);
                } catch (Exception e) {

                }
                requestCallback = null;
            }
            // Here requesting is cleared only after onError, so that callback still sees
            // isRequesting as true.
            requesting = false;
            this.request = null;
        }
    }
}
