/*
 * Reads per-media packet and byte counters from an already parsed JSON object, building one
 * Counters for audio and one for video.
 */
package org.jaltavia.webrtc.sdk.stats;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Packet and byte counters of a stream, per media: {"audio": {...}, "video": {...}}.
 */
public class VldStatsStatistics {
    public Counters audio;
    public Counters video;

    /**
     * getJSONObject throws if audio or video is absent, while counters missing inside them default
     * to 0.
     */
    public VldStatsStatistics(JSONObject json) throws JSONException {
        audio = new Counters(json.getJSONObject("audio"));
        video = new Counters(json.getJSONObject("video"));
    }

    public static class Counters {
        /**
         * The fields are long, so totals past 2^31-1 still fit.
         */
        public long packetsReceived;
        public long bytesSent;
        public long bytesReceived;

        Counters(JSONObject json) {
            packetsReceived = json.optLong("packetsReceived");
            bytesSent = json.optLong("bytesSent");
            bytesReceived = json.optLong("bytesReceived");
        }
    }
}
