/*
 * Keeps a single process-wide map from a request key to its AdCacheItem; every method synchronizes
 * on the one instance, so lookups and updates from different threads don't interleave.
 */
package com.tencent.ads.service;

import com.tencent.ads.data.AdCacheItem;
import com.tencent.ads.view.AdRequest;

import java.util.HashMap;
import java.util.Map;

/** In-memory cache of loaded ads, keyed by ad type and vid. */
public class AdCacheManager {
    private static final AdCacheManager INSTANCE = new AdCacheManager();

    private final Map<String, AdCacheItem> cache = new HashMap<>();

    public static AdCacheManager getInstance() {
        return INSTANCE;
    }

    private static String key(AdRequest request) {
        // Example: ad type 2 and vid "v1" give "2_v1"; a null vid gives "2_null".
        return request.getAdType() + "_" + request.getVid();
    }

    public synchronized boolean hasCache(AdRequest request) {
        return request != null && cache.containsKey(key(request));
    }

    public synchronized AdCacheItem getCache(AdRequest request) {
        return request == null ? null : cache.get(key(request));
    }

    /**
     * Unlike hasCache and getCache, this method and removeCache need a non-null request.
     */
    public synchronized void putCache(AdRequest request, AdCacheItem item) {
        cache.put(key(request), item);
    }

    public synchronized void removeCache(AdRequest request) {
        cache.remove(key(request));
    }
}
