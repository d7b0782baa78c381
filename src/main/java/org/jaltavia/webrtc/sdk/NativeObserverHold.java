package org.jaltavia.webrtc.sdk;

/**
 * Native pointers handed back by native code: the observers it made for a client or stream, and
 * for a client its own pointer as the last element.
 */
public class NativeObserverHold {
    Long[] nativeObservers;

    public NativeObserverHold(Long[] nativeObservers) {
        this.nativeObservers = nativeObservers;
    }
}
