package org.jaltavia.scenes.bean;

/**
 * What the multi-user screen reports for a remote player: not playing, or a frame has arrived.
 */
public enum BRTCPlayerState {
    NO_PLAY,
    PLAYING
}
