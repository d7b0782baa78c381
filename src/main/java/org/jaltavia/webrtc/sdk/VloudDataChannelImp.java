/*
 * Forwards each VloudDataChannel operation to a native method on this instance. It keeps two
 * native handles: the channel handle given at construction and an observer handle stored through
 * the setter.
 */
package org.jaltavia.webrtc.sdk;

public class VloudDataChannelImp extends VloudDataChannel {

    private static final String TAG = "VloudDataChannelImp";

    /**
     * Fixed at construction; it is exposed only within the package, through
     * getNativeVloudDataChannel.
     */
    private long nativeChannel;

    /**
     * Stays 0 until setNativeVloudDataChannelObserver is called.
     */
    private long nativeChannelObserver;

    /**
     * Package-private, so code outside the package obtains instances only through
     * VloudDataChannel.create.
     */
    VloudDataChannelImp(long nativeChannel) {
        this.nativeChannel = nativeChannel;
    }

    long getNativeVloudDataChannel() {
        return nativeChannel;
    }

    void setNativeVloudDataChannelObserver(long nativeChannelObserver) {
        this.nativeChannelObserver = nativeChannelObserver;
    }

    long getNativeVloudDataChannelObserver() {
        return nativeChannelObserver;
    }
    @Override
    public void setObserver(VloudDataChannelObserver observer) {
        this.nativeSetObserver(observer);
    }

    private native void nativeSetObserver(VloudDataChannelObserver observer);

    @Override
    public void connect() {
        this.nativeConnect();
    }

    private native void nativeConnect();

    @Override
    public void send(String message) {
        this.nativeSend(message);
    }

    private native void nativeSend(String message);

    @Override
    public void close() {
        this.nativeClose();
    }

    private native void nativeClose();
}
