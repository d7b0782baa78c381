/*
 * Parses a packet-loss JSON string into audio and video upload/download pairs, reusing the bitrate
 * report's UpDown parser.
 */
package org.jaltavia.webrtc.sdk.stats;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Packet loss per media and direction: {"audio": {"upload", "download"}, "video": {...}}.
 */
public class VldStatsPacketLoss {
    public VldStatsBitrate.UpDown audio;
    public VldStatsBitrate.UpDown video;

    /**
     * Throws JSONException if the text is not an object or lacks an audio or video object. Figures
     * missing inside those objects become 0.
     */
    public VldStatsPacketLoss(String json) throws JSONException {
        JSONObject object = new JSONObject(json);
        audio = new VldStatsBitrate.UpDown(object.getJSONObject("audio"));
        video = new VldStatsBitrate.UpDown(object.getJSONObject("video"));
    }
}
