package org.jaltavia.webrtc.sdk.bean;

/**
 * A presence made by native code, known to Java only by its handle.
 */
public class VloudPresence {
    private final long nativePresence;

    public VloudPresence(long nativePresence) {
        this.nativePresence = nativePresence;
    }

    public long getNativePresence() {
        return nativePresence;
    }
}
