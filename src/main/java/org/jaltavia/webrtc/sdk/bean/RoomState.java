package org.jaltavia.webrtc.sdk.bean;

/**
 * Room switches, sent by updateRoom and reported by onUpdateStats. A null field means unchanged.
 */
public class RoomState {
    /** Whether audio is allowed in the room. */
    public Boolean audio;
    /** Whether the room is open for new members. */
    public Boolean door;
    public String password;

    public RoomState() {
    }

    public RoomState(Boolean audio, Boolean door, String password) {
        this.audio = audio;
        this.door = door;
        this.password = password;
    }
}
