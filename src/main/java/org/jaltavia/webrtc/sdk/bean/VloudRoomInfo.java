package org.jaltavia.webrtc.sdk.bean;

/**
 * The room as native code reports it on join and after a resync.
 */
public class VloudRoomInfo {
    public String roomId;
    public RoomState roomState;
    public int userCount;

    public VloudRoomInfo(String roomId, RoomState roomState, int userCount) {
        this.roomId = roomId;
        this.roomState = roomState;
        this.userCount = userCount;
    }
}
