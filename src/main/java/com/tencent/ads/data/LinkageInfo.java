package com.tencent.ads.data;

import org.json.JSONObject;

/** Content of the linkage view shown beside a linkage ad. */
public class LinkageInfo {
    public final String title;
    public final String desc;
    public final String imageUrl;
    public final String url;

    public LinkageInfo(JSONObject o) {
        title = o.optString("title");
        desc = o.optString("desc");
        imageUrl = o.optString("imageUrl", null);
        url = o.optString("url", null);
    }
}
