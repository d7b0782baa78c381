/*
 * Defines a string-message channel backed by a native object. create wraps a handle from
 * nativeCreate in a VloudDataChannelImp; callers then set an observer, connect, send and close,
 * and destroy passes the channel back to native code.
 */
package org.jaltavia.webrtc.sdk;

import android.content.Context;

import com.baijiayun.NativeLibrary;

public abstract class VloudDataChannel {
    public interface VloudDataChannelObserver {
        void onConnectCompleted();

        void onError(int code, String description);

        void onDisconnect();

        void onMessageReserved(String message);
    }

    public abstract void setObserver(VloudDataChannelObserver observer);

    public abstract void connect();

    public abstract void send(String message);

    public abstract void close();

    private static native long nativeCreate(String server, String sid);

    private static native void nativeDestroy(VloudDataChannel channel);

    /**
     * Returns null when NativeLibrary reports the library as not loaded, so callers must check the
     * result. The method is synchronized on the class, so it never overlaps destroy.
     */
    public static synchronized VloudDataChannel create(String server, String sid, Context context) {
        if (!NativeLibrary.isLoaded()) {
            return null;
        }
        long nativeChannel = nativeCreate(server, sid);
        return new VloudDataChannelImp(nativeChannel);
    }

    public static synchronized void destroy(VloudDataChannel channel) {
        if (!NativeLibrary.isLoaded()) {
            return;
        }
        nativeDestroy(channel);
    }

}
