/*
 * Holds the parameters of one ad request as mutable fields that the host sets before loading,
 * along with per-request objects: a monitor created with the request, and the listener and
 * response attached later. A random UUID serves as request id unless it is replaced. Extra
 * key-value parameters live in requestInfoMap and are read through getSingleRequestInfo, which
 * turns a missing map or key into "". The offline flag is derived rather than set: markOffline
 * copies playCacheVideoOffline, so setPlayCacheVideoOffline must come first for the flag to take
 * effect.
 */
package com.tencent.ads.view;

import com.tencent.ads.service.AdMonitor;
import com.tencent.ads.service.AdResponse;

import java.util.Map;
import java.util.UUID;

/** Parameters of one ad request, filled by the host app. */
public class AdRequest {
    private String vid;
    private String cid;
    private int adType;
    /**
     * Each instance gets a fresh random id at construction, and setRequestId replaces it.
     */
    private String requestId = UUID.randomUUID().toString();
    /**
     * Final, so there is one monitor per request, created with it and never replaced.
     */
    private final AdMonitor adMonitor = new AdMonitor();
    private AdListener adListener;
    private AdResponse adResponse;
    /**
     * Extra request parameters; the map may stay null, which getSingleRequestInfo treats as empty.
     */
    private Map<String, String> requestInfoMap;
    private Map<String, String> reportInfoMap;
    private String uin;
    private String loginCookie;
    private String fmt;
    private String mid;
    private String aid;
    private String sdtfrom;
    private String platform;
    private String guid;
    private String playMode;
    private int pu;
    private int live;
    private int adaptor;
    private int videoDura;
    /**
     * -1 marks these two as unset, while the other int fields default to 0.
     */
    private int zcTime = -1;
    private int zcIndex = -1;
    private boolean cached;
    private boolean offlineCPD;
    private boolean playCacheVideoOffline;
    private boolean lviewRequested;

    /**
     * Leaves vid and cid null and adType 0 for the setters to fill.
     */
    public AdRequest() {
    }

    public AdRequest(String vid, String cid, int adType) {
        this.vid = vid;
        this.cid = cid;
        this.adType = adType;
    }

    public AdMonitor getAdMonitor() {
        return adMonitor;
    }

    /** Cached videos played without network are served offline (CPD) ads. */
    public void markOffline() {
        // Overwrites rather than ORs, so a false playCacheVideoOffline clears an earlier true.
        // Example: setPlayCacheVideoOffline(true) then markOffline() makes isOfflineCPD true; a
        // later setPlayCacheVideoOffline(false) alone leaves it true until markOffline runs again.
        offlineCPD = playCacheVideoOffline;
    }

    public boolean isOfflineCPD() {
        return offlineCPD;
    }

    public String getSingleRequestInfo(String key) {
        // An absent key reads as "", so callers may compare the value directly.
        String value = requestInfoMap == null ? null : requestInfoMap.get(key);
        // A key that is mapped to null also reads as "".
        return value == null ? "" : value;
    }

    public String getPrevid() {
        // Reads "previd" from the request info map, so it is "" unless the host put that key
        // there.
        return getSingleRequestInfo("previd");
    }

    public String getVid() { return vid; }
    public void setVid(String vid) { this.vid = vid; }
    public String getCid() { return cid; }
    public void setCid(String cid) { this.cid = cid; }
    public int getAdType() { return adType; }
    public void setAdType(int adType) { this.adType = adType; }
    public String getRequestId() { return requestId; }
    public void setRequestId(String requestId) { this.requestId = requestId; }
    public AdListener getAdListener() { return adListener; }
    public void setAdListener(AdListener adListener) { this.adListener = adListener; }
    public AdResponse getAdResponse() { return adResponse; }
    public void setAdResponse(AdResponse adResponse) { this.adResponse = adResponse; }
    public Map<String, String> getRequestInfoMap() { return requestInfoMap; }
    public void setRequestInfoMap(Map<String, String> map) { requestInfoMap = map; }
    public Map<String, String> getReportInfoMap() { return reportInfoMap; }
    public void setReportInfoMap(Map<String, String> map) { reportInfoMap = map; }
    public String getUin() { return uin; }
    public void setUin(String uin) { this.uin = uin; }
    public String getLoginCookie() { return loginCookie; }
    public void setLoginCookie(String loginCookie) { this.loginCookie = loginCookie; }
    public String getFmt() { return fmt; }
    public void setFmt(String fmt) { this.fmt = fmt; }
    public String getMid() { return mid; }
    public void setMid(String mid) { this.mid = mid; }
    public String getAid() { return aid; }
    public void setAid(String aid) { this.aid = aid; }
    public String getSdtfrom() { return sdtfrom; }
    public void setSdtfrom(String sdtfrom) { this.sdtfrom = sdtfrom; }
    public String getPlatform() { return platform; }
    public void setPlatform(String platform) { this.platform = platform; }
    public String getGuid() { return guid; }
    public void setGuid(String guid) { this.guid = guid; }
    /**
     * Returns the string passed to setPlayMode unchanged.
     */
    public String getPlayModeStr() { return playMode; }
    public void setPlayMode(String playMode) { this.playMode = playMode; }
    public int getPu() { return pu; }
    public void setPu(int pu) { this.pu = pu; }
    public int getLive() { return live; }
    public void setLive(int live) { this.live = live; }
    public int getAdaptor() { return adaptor; }
    public void setAdaptor(int adaptor) { this.adaptor = adaptor; }
    public int getVideoDura() { return videoDura; }
    public void setVideoDura(int videoDura) { this.videoDura = videoDura; }
    public int getZCTime() { return zcTime; }
    public void setZCTime(int zcTime) { this.zcTime = zcTime; }
    public int getZCIndex() { return zcIndex; }
    public void setZCIndex(int zcIndex) { this.zcIndex = zcIndex; }
    public boolean isCached() { return cached; }
    public void setCache(boolean cached) { this.cached = cached; }
    public boolean isPlayCacheVideoOffline() { return playCacheVideoOffline; }
    public void setPlayCacheVideoOffline(boolean b) { playCacheVideoOffline = b; }
    public boolean isLviewRequested() { return lviewRequested; }
    public void setLviewRequested(boolean b) { lviewRequested = b; }

    @Override
    public String toString() {
        // Lists only vid, cid, adType, requestId, live, pu and the request info map; the other
        // fields are left out of the text.
        return "AdRequest{vid=" + vid + ", cid=" + cid + ", adType=" + adType + ", requestId=" + requestId
                + ", live=" + live + ", pu=" + pu + ", requestInfo=" + requestInfoMap + "}";
    }
}
