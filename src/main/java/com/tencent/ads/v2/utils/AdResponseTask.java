/*
 * Builds the ad response for one slot from the anchor result that AdAnchorManager stores. run
 * executes on a pool thread: it gathers the slot's items, HLS URL and binding, fills the request's
 * monitor and ids, and parses a narrowed copy of videoInfo with the shared live request. It then
 * posts success or error to the main thread. A missing videoInfo or a slot with no items ends the
 * task with no callback at all.
 */
package com.tencent.ads.v2.utils;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.tencent.adcore.utility.AdLog;
import com.tencent.ads.data.AdItem;
import com.tencent.ads.data.AdTypes;
import com.tencent.ads.data.NewAnchorBindingItem;
import com.tencent.ads.data.VideoInfo;
import com.tencent.ads.service.AdException;
import com.tencent.ads.service.AdResponse;
import com.tencent.ads.service.AdResponseParser;
import com.tencent.ads.utility.Utils;
import com.tencent.ads.view.AdRequest;
import com.tencent.ads.view.ErrorCode;

class AdResponseTask implements Runnable {

    private final AdRequest request;

    private final AdAnchorManager.ResponseListener listener;

    AdResponseTask(AdRequest request, AdAnchorManager.ResponseListener listener) {
        this.request = request;
        this.listener = listener;
    }

    @Override
    public void run() {
        if (AdAnchorManager.videoInfo == null) {
            AdLog.warn(AdAnchorManager.TAG, "createAdResponse -> videoInfo is null, return");
            return;
        }


        try {
            // get ad items from request
            AdItem[] adItems = AdAnchorManager.getAdItems(request);
            String hlsUrl = "";
            // Only requests of ad type 4 read an HLS URL; others keep the empty string.
            if (request != null && request.getAdType() == 4) {
                hlsUrl = AdAnchorManager.getHlsUrl(request);
            }
            if (adItems == null || adItems.length == 0) {
                AdLog.warn(AdAnchorManager.TAG, "createAdResponse -> can't find adItems from adRequest(vid:" + request.getVid()
                        + ", adtype:" + request.getAdType() + "), return");
                return;
            }

            // fill monitor info
            AdAnchorManager.fillMonitorInfo(request, adItems);

            // get ad response parser
            request.setAid(AdAnchorManager.videoInfo.getAid());
            request.setRequestId(AdAnchorManager.requestId);
            AdResponseParser responseParser = new AdResponseParser(request);

            // The edits below go on this new object, not on the shared videoInfo.
            VideoInfo info = new VideoInfo(AdAnchorManager.videoInfo);
            // anchor binding item matching the requested type and index
            NewAnchorBindingItem[] bindingItems = AdAnchorManager.videoInfo.getAnchorBindingItems();
            String adType = Utils.getAdType(request.getAdType());
            // TSJ requests keep the copy's bindings as they are. Other requests pick the index-th
            // binding of their type and skip other types: with index 1 and bindings [X, Y, X] for
            // type X, the first X brings index to 0 and the third entry is chosen. With no match,
            // the copy's bindings stay as built.
            if (!AdTypes.TSJ.equals(adType)) {
                int index = request.getZCIndex() == -1 ? 0 : request.getZCIndex();
                if (bindingItems != null && bindingItems.length > 0 && index >= 0) {
                    for (int i = 0; i < bindingItems.length; i++) {
                        if (bindingItems[i] == null || bindingItems[i].getAdType() == null
                                || !bindingItems[i].getAdType().equals(adType)) {
                            continue;
                        }
                        if (index == 0) {
                            // match
                            NewAnchorBindingItem[] newBindingItems = new NewAnchorBindingItem[1];
                            newBindingItems[0] = bindingItems[i];
                            info.setAnchorBindingItems(newBindingItems);
                            break;
                        } else {
                            index--;
                        }
                    }
                }
            }
            // add hls
            info.setHlsUrl(hlsUrl);
            // add ad items
            info.setAdItems(adItems);
            // create response
            AdResponse adResponse = responseParser.parse(AdAnchorManager.liveRequest, info);

            // onResponse runs on this worker thread, and a non-null code sends the response down
            // the error path instead.
            ErrorCode errorCode = listener.onResponse(adResponse);
            if (errorCode != null) {
                postError(adResponse, errorCode);
                return;
            }

            // response
            request.setAdResponse(adResponse);
            // A request with an empty vid takes the response's vid.
            if (TextUtils.isEmpty(request.getVid()) && !TextUtils.isEmpty(adResponse.getVid())) {
                request.setVid(adResponse.getVid());
            }

            new Handler(Looper.getMainLooper()).post(new ResponseCallbackTask(this, listener, adResponse));
        } catch (AdException e) {
            postError(null, e.getErrorCode());
        } catch (Throwable t) {
            AdLog.warn(AdAnchorManager.TAG, "createAdResponse failed");
            postError(null, new ErrorCode(103, "parse error"));
        }
    }

    /**
     * Posts an ErrorNotifier carrying this task, the listener, the response and the code to the
     * main looper.
     */
    void postError(final AdResponse response, final ErrorCode errorCode) {
        new Handler(Looper.getMainLooper()).post(new ErrorNotifier(this, listener, response, errorCode));
    }
}
