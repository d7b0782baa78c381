package org.jaltavia.webrtc.sdk.stats;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Available bandwidth of the connection, {"download": n, "upload": n}.
 */
public class VldStatsBandWidth {
    /** Only checks the value: a malformed one stops VloudStatsReport's parsing. */
    public VldStatsBandWidth(String json) throws JSONException {
        new JSONObject(json);
    }
}
