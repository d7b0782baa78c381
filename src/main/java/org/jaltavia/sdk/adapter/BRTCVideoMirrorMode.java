package org.jaltavia.sdk.adapter;

/**
 * Local view mirror: 0 none, 1 mirror, 2 mirror and turned 180 degrees, 3 turned 180 degrees.
 */
public class BRTCVideoMirrorMode {
    private int mode;

    public BRTCVideoMirrorMode(int mode) {
        this.mode = mode;
    }

    public int getMode() {
        return mode;
    }
}
