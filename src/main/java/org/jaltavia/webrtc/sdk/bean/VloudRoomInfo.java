package org.jaltavia.webrtc.sdk.bean;

/**
 * The room as native code reports it on join and after a resync.
 */
public class VloudRoomInfo {
    public String roomId;
    /** User id of the room's master. */
    public String masterId;
    public RoomState roomState;
    public int userCount;

    public VloudRoomInfo() {
    }

    public VloudRoomInfo(String roomId, String masterId, RoomState roomState, int userCount) {
        this.roomId = roomId;
        this.masterId = masterId;
        this.roomState = roomState;
        this.userCount = userCount;
    }
}
