/*
 * Holds what joining a room needs: a token, a room id and a user, all set by the constructor.
 * roomName stays null unless a caller assigns the public field directly.
 */
package org.jaltavia.sdk.model.input;

import org.jaltavia.sdk.BRTCDef;

public class BRTCJoinConfig {
    public String token;
    public String roomId;
    public String roomName;
    public BRTCDef.BRTCUser user;

    public BRTCJoinConfig(String token, String roomId, BRTCDef.BRTCUser user) {
        this.token = token;
        this.roomId = roomId;
        this.user = user;
    }
}
