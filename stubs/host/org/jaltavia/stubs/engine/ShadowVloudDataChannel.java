// Stand-in for the static natives of VloudDataChannel in the BRTC engine's native library: a reporting
// channel to a server address (the backend's report sink), made and destroyed here.
package org.jaltavia.stubs.engine;

import org.jaltavia.webrtc.sdk.VloudDataChannel;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

@Implements(value = VloudDataChannel.class, isInAndroidSdk = false)
public class ShadowVloudDataChannel {

    @Implementation
    protected static long nativeCreate(String server, String sid) {
        long handle = Engine.newHandle();
        ShadowVloudDataChannelImp.servers.put(handle, server);
        return handle;
    }

    @Implementation
    protected static void nativeDestroy(VloudDataChannel channel) {
        long handle = ReflectionHelpers.callInstanceMethod(channel, "getNativeVloudDataChannel");
        ShadowVloudDataChannelImp.servers.remove(handle);
    }
}
