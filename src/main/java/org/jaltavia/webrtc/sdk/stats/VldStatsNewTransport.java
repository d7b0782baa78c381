package org.jaltavia.webrtc.sdk.stats;

import org.json.JSONObject;

/**
 * One transport of the connection: its round-trip time.
 */
public class VldStatsNewTransport {
    public int rtt;

    public VldStatsNewTransport(JSONObject json) {
        rtt = json.optInt("rtt");
    }
}
