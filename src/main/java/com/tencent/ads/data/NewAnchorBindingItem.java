/*
 * Models one anchor binding of the main video with its list of ad orders, parsed from JSON. Each
 * OrderItem is also an AnchorSlot, so the order array doubles as the slot array. The duration
 * comes from the binding itself or, when that is not positive, from the sum over the orders.
 * Instances sort by open time through compareTo, and type is the only field that can change after
 * construction.
 */
package com.tencent.ads.data;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * An anchor point of the main video: {"id","type","openTime" (s),"hlsUrl","duration" (ms),"orders":[..]}.
 * Sorted by open time.
 */
public class NewAnchorBindingItem implements Comparable<NewAnchorBindingItem> {

    /** The creative played at a position of the binding. */
    public static class AnchorSlot {
        private final String creativeId;

        public AnchorSlot(JSONObject o) {
            creativeId = o.optString("creativeId");
        }

        public String getCreativeId() {
            return creativeId;
        }
    }

    /** {"oid","orderSource","creativeId","duration" (ms),"reportUrl","reportTime" (s)} */
    public static class OrderItem extends AnchorSlot {
        private final String oid;
        private final int orderSource;
        private final int duration;
        private final String reportUrl;
        private final long reportTime;

        public OrderItem(JSONObject o) {
            super(o);
            oid = o.optString("oid");
            orderSource = o.optInt("orderSource");
            duration = o.optInt("duration");
            reportUrl = o.optString("reportUrl", null);
            reportTime = o.optLong("reportTime");
        }

        public String getOid() {
            return oid;
        }

        public int getOrderSource() {
            return orderSource;
        }

        public int getDuration() {
            return duration;
        }

        public String getReportUrl() {
            return reportUrl;
        }

        public long getReportTime() {
            return reportTime;
        }
    }

    private final String id;
    private String type;
    private final long openTime;
    private final String hlsUrl;
    private final int duration;
    private final OrderItem[] orderItems;

    public NewAnchorBindingItem(JSONObject o) {
        id = o.optString("id");
        type = o.optString("type", null);
        openTime = o.optLong("openTime");
        hlsUrl = o.optString("hlsUrl", null);
        duration = o.optInt("duration");
        JSONArray a = o.optJSONArray("orders");
        // An absent "orders" key yields an empty array, so getOrderItems and getSlots never return
        // null.
        orderItems = new OrderItem[a == null ? 0 : a.length()];
        for (int i = 0; i < orderItems.length; i++) {
            orderItems[i] = new OrderItem(a.optJSONObject(i));
        }
    }

    public String getId() {
        return id;
    }

    /**
     * Returns the parsed "type" string, null when it was absent, or whatever setType last stored.
     */
    public String getAdType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public long getOpenTime() {
        return openTime;
    }

    public String getHlsUrl() {
        return hlsUrl;
    }

    /** Own duration (ms), else the sum of the orders'. */
    public int getDuration() {
        // Example: a duration of 0 with orders of 15000 and 30000 ms returns 45000; any positive
        // own duration is returned unchanged.
        if (duration > 0) {
            return duration;
        }
        int sum = 0;
        for (OrderItem item : orderItems) {
            sum += item.getDuration();
        }
        return sum;
    }

    public OrderItem[] getOrderItems() {
        return orderItems;
    }

    /** One slot per order item, in order. */
    public AnchorSlot[] getSlots() {
        // Hands back the same array object as getOrderItems; because its runtime type is
        // OrderItem[], storing a plain AnchorSlot into it throws ArrayStoreException.
        return orderItems;
    }

    @Override
    public int compareTo(NewAnchorBindingItem other) {
        // Bindings with equal open times compare as 0, so their relative order after sorting
        // depends on the sort used.
        return Long.compare(openTime, other.openTime);
    }
}
