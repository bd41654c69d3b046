/*
 * Value object for a timeline ticker, built either from four ints or from a JSON object; only
 * playmode can change afterwards, through its setter, and it shows up only in toString.
 */
package com.tencent.ads.data;

import org.json.JSONObject;

/** A ticker the player marks on its timeline: {"type","anchorType","time","index"}. */
public class AdTickerInfo {
    private final int type;
    private final int anchorType;
    private final int time;
    private final int index;
    /**
     * Not part of the JSON form and not final, so it stays 0 until setPlaymode is called.
     */
    private int playmode;

    /** type: ad type (4 HLS, 5 roll, 6 product, 8 vertical, 9 super corner); time: open time. */
    public AdTickerInfo(int type, int anchorType, int time, int index) {
        this.type = type;
        this.anchorType = anchorType;
        this.time = time;
        this.index = index;
    }

    /**
     * Each missing key reads as 0 through optInt, so an empty object gives a ticker of all zeros.
     */
    public AdTickerInfo(JSONObject o) {
        this(o.optInt("type"), o.optInt("anchorType"), o.optInt("time"), o.optInt("index"));
    }

    public int getType() {
        return type;
    }

    public int getAnchorType() {
        return anchorType;
    }

    public int getTime() {
        return time;
    }

    public int getIndex() {
        return index;
    }

    public int getPlaymode() {
        return playmode;
    }

    public void setPlaymode(int playmode) {
        this.playmode = playmode;
    }

    @Override
    public String toString() {
        return "Ticker[type=" + type + ",anchorType=" + anchorType + ",time=" + time + ",index=" + index
                + ",playmode=" + playmode + "]";
    }
}
