// Stand-in for the static natives of VloudClient in the BRTC engine's native library: global init,
// logging, and client create/destroy.
package org.jaltavia.stubs.engine;

import com.baijiayun.JNILogging;
import com.baijiayun.VideoDecoderFactory;
import com.baijiayun.VideoEncoderFactory;

import org.jaltavia.webrtc.sdk.NativeObserverHold;
import org.jaltavia.webrtc.sdk.VloudClient;
import org.jaltavia.webrtc.sdk.VloudClientObserver;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

@Implements(value = VloudClient.class, isInAndroidSdk = false)
public class ShadowVloudClient {
    static String fieldTrials;

    @Implementation
    protected static void nativeInitializeAndroidGlobals() {
    }

    @Implementation
    protected static void nativeInitializeFieldTrials(String trials) {
        fieldTrials = trials;
    }

    @Implementation
    protected static void nativeInit(long audioDeviceModulePointer, long audioEncoderFactoryPointer,
                                     long audioDecoderFactoryPointer, VideoEncoderFactory encoderFactory,
                                     VideoDecoderFactory decoderFactory, long nativeAudioProcessor,
                                     long nativeFecControllerFactory, long nativeNetworkControllerFactory,
                                     long devExtNativeAudioDeviceModulePointer, long devExtNativeAudioProcessingPointer) {
        Engine.log("init, field trials: " + fieldTrials);
    }

    @Implementation
    protected static void nativeClose() {
        Engine.log("close");
    }

    @Implementation
    protected static void nativeInjectLoggable(JNILogging jniLogging, int severity) {
        Engine.setLogging(jniLogging, severity);
    }

    @Implementation
    protected static void nativeDeleteLoggable() {
        Engine.setLogging(null, 0);
    }

    /** Returns [observer pointer, client pointer]; the client starts no work until joinRoom. */
    @Implementation
    protected static NativeObserverHold nativeCreate(String params, VloudClientObserver observer) {
        EngineClient client = new EngineClient(Engine.newHandle(), params, observer);
        Engine.clients.put(client.handle, client);
        return Engine.hold(Engine.newHandle(), client.handle);
    }

    @Implementation
    protected static void nativeDestroy(VloudClient client) {
        long handle = ReflectionHelpers.callInstanceMethod(client, "getNativeVloudClient");
        EngineClient engineClient = Engine.clients.remove(handle);
        if (engineClient != null) {
            engineClient.destroy();
        }
    }
}
