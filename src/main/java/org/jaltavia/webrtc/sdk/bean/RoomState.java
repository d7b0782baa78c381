package org.jaltavia.webrtc.sdk.bean;

/**
 * Room switches, sent by updateRoom and reported by onUpdateStats. A null field means unchanged.
 */
public class RoomState {
    /** Whether audio is allowed in the room. */
    public Boolean audio;

    public RoomState(Boolean audio) {
        this.audio = audio;
    }
}
