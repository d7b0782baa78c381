// Stand-in for the native of VideoLogoProcessor in the BRTC engine's native library: the logos the
// engine holds for the stream fed by a video source.
package org.jaltavia.stubs.engine;

import org.jaltavia.webrtc.sdk.video.VideoLogoProcessor;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = VideoLogoProcessor.class, isInAndroidSdk = false)
public class ShadowVideoLogoProcessor {

    @Implementation
    protected static VideoLogoProcessor.Logo[] nativeGetLogos(long nativeSource) {
        EngineStream stream = Engine.sources.get(nativeSource);
        if (stream == null) {
            return null;
        }
        synchronized (stream.logos) {
            return stream.logos.values().toArray(new VideoLogoProcessor.Logo[0]);
        }
    }
}
