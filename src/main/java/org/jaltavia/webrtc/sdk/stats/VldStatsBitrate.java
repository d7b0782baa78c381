package org.jaltavia.webrtc.sdk.stats;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Bitrate per media and direction: {"audio": {"upload", "download"}, "video": {...}}.
 */
public class VldStatsBitrate {
    public UpDown audio;
    public UpDown video;

    public VldStatsBitrate(String json) throws JSONException {
        JSONObject object = new JSONObject(json);
        audio = new UpDown(object.getJSONObject("audio"));
        video = new UpDown(object.getJSONObject("video"));
    }

    /** An upload and a download figure. */
    public static class UpDown {
        public int upload;
        public int download;

        UpDown(JSONObject json) {
            upload = json.optInt("upload");
            download = json.optInt("download");
        }
    }
}
