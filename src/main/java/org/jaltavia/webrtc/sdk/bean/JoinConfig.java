package org.jaltavia.webrtc.sdk.bean;

/**
 * What joinRoom hands to native code: the room, who joins, and the credentials and addresses from
 * the SDK token.
 */
public class JoinConfig {
    /** Room id as the service knows it, e.g. "1001@appId". */
    public String roomId;
    public String userId;
    /** The user token ("ut"). */
    public String token;
    /** Signalling address from the token ("s" claim); may be null. */
    public String signalUrl;
    public String apiUrl;

    public JoinConfig(String roomId, String userId, String token) {
        this.roomId = roomId;
        this.userId = userId;
        this.token = token;
    }
}
