/*
 * Holds the overlay settings of an ad item with defaults, filled from JSON by matching the "type"
 * and "action" strings against the enum constant names.
 */
package com.tencent.ads.data;

import org.json.JSONObject;

/** Overlay (voice prompt) of an ad item: {"type","ratio","action","prefix","keyword","suffix"}. */
public class DsrInfo {
    public enum Type { corner, dsr }

    public enum Action { skip, page_landing }

    public Type type = Type.dsr;
    public float ratio;
    public Action action = Action.skip;
    public String prefix = "";
    public String keyword = "";
    public String suffix = "";

    public DsrInfo() {
    }

    public DsrInfo(JSONObject o) {
        // Matching is exact and case-sensitive; an absent or unknown value leaves the default,
        // e.g. "DSR" keeps Type.dsr.
        for (Type t : Type.values()) {
            if (t.name().equals(o.optString("type"))) {
                type = t;
            }
        }
        for (Action a : Action.values()) {
            if (a.name().equals(o.optString("action"))) {
                action = a;
            }
        }
        ratio = (float) o.optDouble("ratio", 0);
        // Absent keys give "" here, the same as the field defaults.
        prefix = o.optString("prefix");
        keyword = o.optString("keyword");
        suffix = o.optString("suffix");
    }
}
