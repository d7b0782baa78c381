// Stand-in for the instance natives of VloudDataChannelImp in the BRTC engine's native library: connect,
// send and close on a channel whose messages are POSTed, in order, to its server address.
package org.jaltavia.stubs.engine;

import org.jaltavia.webrtc.sdk.VloudDataChannel;
import org.jaltavia.webrtc.sdk.VloudDataChannelImp;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

@Implements(value = VloudDataChannelImp.class, isInAndroidSdk = false)
public class ShadowVloudDataChannelImp {
    /** Channel handle → server address. */
    static final Map<Long, String> servers = new ConcurrentHashMap<>();
    private static final ExecutorService sender = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "VloudEngine-datachannel");
        t.setDaemon(true);
        return t;
    });

    @RealObject
    private VloudDataChannelImp real;
    private VloudDataChannel.VloudDataChannelObserver observer;
    private boolean connected;

    private String server() {
        long handle = ReflectionHelpers.callInstanceMethod(real, "getNativeVloudDataChannel");
        return servers.get(handle);
    }

    @Implementation
    protected void nativeSetObserver(VloudDataChannel.VloudDataChannelObserver observer) {
        this.observer = observer;
        ReflectionHelpers.callInstanceMethod(real, "setNativeVloudDataChannelObserver",
                ClassParameter.from(long.class, Engine.newHandle()));
    }

    @Implementation
    protected void nativeConnect() {
        connected = true;
        sender.execute(() -> {
            if (observer != null) {
                observer.onConnectCompleted();
            }
        });
    }

    @Implementation
    protected void nativeSend(String message) {
        String server = server();
        if (!connected || server == null) {
            return;
        }
        sender.execute(() -> {
            if (!EngineClient.postText(server, message) && observer != null) {
                observer.onError(-1, "send to " + server + " failed");
            }
        });
    }

    @Implementation
    protected void nativeClose() {
        connected = false;
        sender.execute(() -> {
            if (observer != null) {
                observer.onDisconnect();
            }
        });
    }
}
