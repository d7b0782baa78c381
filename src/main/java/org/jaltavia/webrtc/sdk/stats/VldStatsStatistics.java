package org.jaltavia.webrtc.sdk.stats;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Packet, byte and frame counters of a stream, per media: {"audio": {...}, "video": {...}}.
 */
public class VldStatsStatistics {
    public Counters audio;
    public Counters video;

    public VldStatsStatistics(JSONObject json) throws JSONException {
        audio = new Counters(json.getJSONObject("audio"));
        video = new Counters(json.getJSONObject("video"));
    }

    public static class Counters {
        public long packetsSent;
        public long packetsReceived;
        public long bytesSent;
        public long bytesReceived;
        public long framesEncoded;
        public long framesDecoded;
        public long framesSent;

        Counters(JSONObject json) {
            packetsSent = json.optLong("packetsSent");
            packetsReceived = json.optLong("packetsReceived");
            bytesSent = json.optLong("bytesSent");
            bytesReceived = json.optLong("bytesReceived");
            framesEncoded = json.optLong("framesEncoded");
            framesDecoded = json.optLong("framesDecoded");
            framesSent = json.optLong("framesSent");
        }

        @Override
        public String toString() {
            return "{packetsSent=" + packetsSent + ", packetsReceived=" + packetsReceived
                    + ", bytesSent=" + bytesSent + ", bytesReceived=" + bytesReceived
                    + ", framesEncoded=" + framesEncoded + ", framesDecoded=" + framesDecoded
                    + ", framesSent=" + framesSent + "}";
        }
    }

    @Override
    public String toString() {
        return "VldStatsStatistics{audio=" + audio + ", video=" + video + "}";
    }
}
