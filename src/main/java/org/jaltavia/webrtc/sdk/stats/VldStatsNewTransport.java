package org.jaltavia.webrtc.sdk.stats;

import org.json.JSONObject;

/**
 * One transport of the connection: addresses, candidate types, network and round-trip time.
 */
public class VldStatsNewTransport {
    public String ip;
    public String type;
    public String localIp;
    public String localCandidateType;
    public String remoteCandidateType;
    public String networkType;
    public int rtt;

    public VldStatsNewTransport(JSONObject json) {
        ip = json.optString("ip");
        type = json.optString("type");
        localIp = json.optString("localIp");
        localCandidateType = json.optString("localCandidateType");
        remoteCandidateType = json.optString("remoteCandidateType");
        networkType = json.optString("networkType");
        rtt = json.optInt("rtt");
    }

    @Override
    public String toString() {
        return "VldStatsNewTransport{ip=" + ip + ", type=" + type + ", localIp=" + localIp
                + ", localCandidateType=" + localCandidateType + ", remoteCandidateType=" + remoteCandidateType
                + ", networkType=" + networkType + ", rtt=" + rtt + "}";
    }
}
