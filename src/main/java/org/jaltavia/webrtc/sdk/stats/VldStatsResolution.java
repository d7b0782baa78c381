/*
 * Parses a width/height JSON string into two ints.
 */
package org.jaltavia.webrtc.sdk.stats;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Video size, {"width": n, "height": n}.
 */
public class VldStatsResolution {
    public int width;
    public int height;

    /**
     * Only malformed JSON throws. A missing or non-numeric width or height becomes 0.
     */
    public VldStatsResolution(String json) throws JSONException {
        JSONObject object = new JSONObject(json);
        width = object.optInt("width");
        height = object.optInt("height");
    }
}
