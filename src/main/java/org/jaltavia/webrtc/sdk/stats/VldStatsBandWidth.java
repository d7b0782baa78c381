package org.jaltavia.webrtc.sdk.stats;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Available bandwidth of the connection, {"download": n, "upload": n}.
 */
public class VldStatsBandWidth {
    public int download;
    public int upload;

    public VldStatsBandWidth(String json) throws JSONException {
        JSONObject object = new JSONObject(json);
        download = object.optInt("download");
        upload = object.optInt("upload");
    }

    @Override
    public String toString() {
        return "VldStatsBandWidth{download=" + download + ", upload=" + upload + "}";
    }
}
