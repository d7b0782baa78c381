// Stand-in for VloudStreamImp's natives in the BRTC engine's native library: local and remote streams,
// preview, publish, subscribe, sinks, mute, volumes, encoder settings, SEI, logos and stats.
package org.jaltavia.stubs.engine;

import com.baijiayun.VideoSink;
import com.baijiayun.VideoSource;

import org.jaltavia.webrtc.sdk.NativeObserverHold;
import org.jaltavia.webrtc.sdk.VloudStreamImp;
import org.jaltavia.webrtc.sdk.VloudStreamObserver;
import org.jaltavia.webrtc.sdk.audio.AudioSink;
import org.jaltavia.webrtc.sdk.bean.VloudStreamConfig;
import org.jaltavia.webrtc.sdk.video.VideoLogoProcessor;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;

@Implements(value = VloudStreamImp.class, isInAndroidSdk = false)
public class ShadowVloudStreamImp {
    @RealObject
    private VloudStreamImp real;

    private EngineStream stream() {
        long handle = ReflectionHelpers.getField(real, "nativeVloudStream");
        return Engine.streams.get(handle);
    }

    @Implementation
    protected static long nativeCreate(VloudStreamConfig config) {
        return EngineStream.local(config).handle;
    }

    @Implementation
    protected void nativeCache(long trackStream) {
        Engine.streams.get(trackStream).java = real;
    }

    @Implementation
    protected NativeObserverHold nativeRegisterObserver(VloudStreamObserver observer) {
        stream().observer = observer;
        return Engine.hold(Engine.newHandle());
    }

    @Implementation
    protected void nativeUnRegisterObserver() {
        stream().observer = null;
    }

    /** The Java stream lets go of its native one: it leaves its room and the engine's tables. */
    @Implementation
    protected void nativeRelease() {
        stream().release();
    }

    @Implementation
    protected String nativeGetStreamId() {
        return stream().id;
    }

    @Implementation
    protected String nativeGetRoomId() {
        EngineClient client = stream().client;
        return client == null ? null : client.roomId;
    }

    @Implementation
    protected String nativeGetUserId() {
        return stream().userId;
    }

    @Implementation
    protected boolean nativeIsLocal() {
        return stream().local;
    }

    @Implementation
    protected Map nativeRelationalMap() {
        return stream().relations();
    }

    @Implementation
    protected VloudStreamConfig nativeGetConfig() {
        EngineStream stream = stream();
        return stream.local ? stream.config : stream.receiveConfig();
    }

    /** A subscriber's config of a remote stream: which of audio and video it receives. */
    @Implementation
    protected void nativeSetConfig(VloudStreamConfig config) {
        EngineStream stream = stream();
        stream.config = config;
        stream.restartMedia();
    }

    // ---- capture ----

    @Implementation
    protected static long nativeCreateVideoSource(boolean isScreencast) {
        return Engine.newHandle();
    }

    @Implementation
    protected void nativeSetVideoSource(long nativeSource) {
        EngineStream stream = stream();
        if (stream.source != 0) {
            Engine.sources.remove(stream.source);
            VideoSource.setEngineSink(stream.source, null);
        }
        stream.source = nativeSource;
        Engine.sources.put(nativeSource, stream);
        VideoSource.setEngineSink(nativeSource, stream::onLocalFrame);
        stream.changed();
    }

    @Implementation
    protected void nativeUnSetVideoCapture() {
        EngineStream stream = stream();
        Engine.sources.remove(stream.source);
        VideoSource.setEngineSink(stream.source, null);
        stream.source = 0;
        stream.changed();
    }

    @Implementation
    protected void nativeReplaceVideoTrack(long nativeSource) {
        EngineStream stream = stream();
        stream.videoEnabled = nativeSource != 0;
        stream.changed();
    }

    @Implementation
    protected void nativePreview() {
        stream().state(1);
    }

    @Implementation
    protected void nativeUnPreview() {
        stream().state(8);
    }

    // ---- publish / subscribe ----

    @Implementation
    protected void nativePublish() {
        EngineStream stream = stream();
        stream.publishing = true;
        if (stream.client != null) {
            stream.client.publish(stream);
        }
        stream.connection(4);
        stream.state(2);
    }

    @Implementation
    protected void nativeUnPublish(boolean notify) {
        EngineStream stream = stream();
        stream.publishing = false;
        if (stream.client != null) {
            stream.client.unpublish(stream);
        }
        if (notify) {
            stream.state(7);
        }
    }

    @Implementation
    protected void nativeSubscribe() {
        stream().subscribe();
    }

    @Implementation
    protected void nativeUnSubscribe() {
        stream().unsubscribe();
    }

    /** Picks the simulcast layer: 0 is the biggest, 1 the next smaller. */
    @Implementation
    protected void nativeToggleVideoStream(int index) {
        EngineStream stream = stream();
        stream.layer = index;
        stream.restartMedia();
    }

    // ---- sinks ----

    @Implementation
    protected long nativeAddVideoSink(VideoSink sink) {
        long pointer = Engine.newHandle();
        stream().videoSinks.put(pointer, sink);
        return pointer;
    }

    @Implementation
    protected void nativeRemoveVideoSink(long pointer) {
        stream().videoSinks.remove(pointer);
    }

    @Implementation
    protected long nativeAddAudioSink(AudioSink sink) {
        long pointer = Engine.newHandle();
        stream().audioSinks.put(pointer, sink);
        return pointer;
    }

    @Implementation
    protected void nativeRemoveAudioSink(long pointer) {
        stream().audioSinks.remove(pointer);
    }

    // ---- audio and video state ----

    @Implementation
    protected void nativeStartLocalAudio(int quality) {
        EngineStream stream = stream();
        stream.audioEnabled = true;
        stream.changed();
    }

    @Implementation
    protected void nativeEnableAudio(boolean enable) {
        EngineStream stream = stream();
        stream.audioEnabled = enable;
        if (stream.local) {
            stream.changed();
        } else {
            stream.restartMedia();
        }
    }

    @Implementation
    protected void nativeEnableVideo(boolean enable) {
        EngineStream stream = stream();
        stream.videoEnabled = enable;
        if (stream.local) {
            stream.changed();
        } else {
            stream.restartMedia();
        }
    }

    @Implementation
    protected boolean nativeIsAudioEnable() {
        return stream().audioEnabled;
    }

    @Implementation
    protected boolean nativeIsVideoEnable() {
        return stream().videoEnabled;
    }

    @Implementation
    protected boolean nativeHasAudio() {
        return stream().hasAudio();
    }

    @Implementation
    protected boolean nativeHasVideo() {
        return stream().hasVideo();
    }

    @Implementation
    protected void nativeSetVolume(double volume) {
        stream().volume = volume;
    }

    @Implementation
    protected void nativeSetRecordVolume(int volume) {
        stream().recordVolume = volume;
    }

    @Implementation
    protected int nativeGetRecordVolume() {
        return stream().recordVolume;
    }

    // ---- encoder, SEI, logos, stats ----

    @Implementation
    protected void nativeSetVideoEncoderMirror(int mode) {
        EngineStream stream = stream();
        stream.mirror = mode;
        stream.changed();
    }

    @Implementation
    protected void nativeSetVideoEncoderRotation(int mode) {
        EngineStream stream = stream();
        stream.rotation = mode;
        stream.changed();
    }

    /** Sent once to the room; subscribers of the stream get it. False while not published. */
    @Implementation
    protected boolean nativeSendSEIMsg(byte[] data, int repeat) {
        EngineStream stream = stream();
        if (!stream.publishing || stream.client == null || !stream.client.joined) {
            return false;
        }
        stream.client.sendSei(stream, data, repeat);
        return true;
    }

    @Implementation
    protected void nativeAddImageLogo(String id, byte[] data, int x, int y, int dataWidth, int dataHeight,
                                      int screenWidth, int screenHeight, byte alpha) {
        EngineStream stream = stream();
        if (stream != null) {
            stream.logos.put(id, new VideoLogoProcessor.Logo(data, x, y, dataWidth, dataHeight, screenWidth, screenHeight, alpha));
        }
    }

    @Implementation
    protected void nativeAddTextLogo(String id, String text, String fontFilePath, int x, int y, int color,
                                     int size, byte alpha) {
        EngineStream stream = stream();
        if (stream != null) {
            stream.logos.put(id, new VideoLogoProcessor.Logo(text, fontFilePath, x, y, color, size, alpha));
        }
    }

    @Implementation
    protected void nativeRemoveLogo(String id) {
        EngineStream stream = stream();
        if (stream != null) {
            stream.logos.remove(id);
        }
    }

    @Implementation
    protected void nativeStartGetStatus() {
        stream().startStats();
    }

    @Implementation
    protected void nativeStopGetStatus() {
        stream().stopStats();
    }
}
