/*
 * Looks up ad request parameters for a set of keys and returns them to a web ad view by calling a
 * named JavaScript function with one JSON string argument. The request and the view are held
 * weakly. If either has been collected by the time run executes, nothing is injected.
 */
package com.tencent.ads.v2.utils;

import android.text.TextUtils;

import com.tencent.adcore.plugin.AdCoreBaseMraidAdView;
import com.tencent.ads.data.AdParamQuery;
import com.tencent.ads.view.AdRequest;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.json.JSONObject;

public class JsResultInjector implements Runnable {

    private String[] keys;

    private WeakReference<AdRequest> requestRef;

    private WeakReference<AdCoreBaseMraidAdView> viewRef;

    private String callbackName;

    public JsResultInjector(String[] keys, AdRequest request, AdCoreBaseMraidAdView view, String callbackName) {
        this.keys = keys;
        requestRef = new WeakReference<AdRequest>(request);
        viewRef = new WeakReference<AdCoreBaseMraidAdView>(view);
        this.callbackName = callbackName;
    }

    @Override
    public void run() {
        try {
            // AdParamQuery takes all keys as one '|'-separated string, so {"a","b"} becomes "a|b".
            String joinedKeys = TextUtils.join("|", keys);
            AdRequest request = requestRef.get();
            if (request != null) {
                AdParamQuery adParamQuery = new AdParamQuery(request, joinedKeys);
                ArrayList<AdParamQuery.ParamValue> paramList = adParamQuery.query();
                JSONObject valueJson = new JSONObject();
                // Keys the query did not answer are left out of the JSON. Each match stores only
                // the first value of the param, and a later param with the same key overwrites an
                // earlier one.
                for (String id : keys) {
                    for (AdParamQuery.ParamValue paramValue : paramList) {
                        if (id.equals(paramValue.getKey())) {
                            valueJson.put(id, paramValue.getValues().get(0));
                        }
                    }
                }

                AdCoreBaseMraidAdView view = viewRef.get();
                if (view != null) {
                    // pass the JSON text as a properly escaped JS string literal
                    view.injectJavaScript(callbackName + "(" + JSONObject.quote(valueJson.toString()) + ")");
                }
            }
        } catch (Exception e) {
        }
    }

}
