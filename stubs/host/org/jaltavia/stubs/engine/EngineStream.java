// Stand-in for one native VloudStream: a local one hands its video source's frames to its sinks and is
// announced on the relay; a subscribed remote one gets synthetic frames of the published size and rate.
package org.jaltavia.stubs.engine;

import com.baijiayun.FramePump;
import com.baijiayun.JavaI420Buffer;
import com.baijiayun.VideoFrame;
import com.baijiayun.VideoSink;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.jaltavia.webrtc.sdk.VloudStreamImp;
import org.jaltavia.webrtc.sdk.VloudStreamObserver;
import org.jaltavia.webrtc.sdk.audio.AudioSink;
import org.jaltavia.webrtc.sdk.bean.VloudStreamConfig;
import org.jaltavia.webrtc.sdk.stats.VloudStatsReport;
import org.jaltavia.webrtc.sdk.video.VideoLogoProcessor;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

final class EngineStream {
    /** Callbacks of streams that belong to no client yet (a local stream before addStream). */
    private static final ExecutorService signal = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "VloudEngine-signal");
        t.setDaemon(true);
        return t;
    });
    static final int STATS_INTERVAL_MS = 1000;
    static final int AUDIO_RATE = 48000;
    static final int AUDIO_CHUNK_MS = 20;
    /** Media is not relayed frame by frame: a changed local picture goes out at most this often. */
    static final int PICTURE_INTERVAL_MS = 200;

    final long handle;
    final boolean local;
    final String id;
    EngineClient client;
    String userId;
    VloudStreamImp java;
    VloudStreamObserver observer;

    /** Local: the config given to create. Remote: the config set by the subscriber, or null. */
    VloudStreamConfig config;
    /** Remote: the publisher's description from the relay. */
    JsonObject description;

    final Map<Long, VideoSink> videoSinks = new ConcurrentHashMap<>();
    final Map<Long, AudioSink> audioSinks = new ConcurrentHashMap<>();
    /** Logos by id, in the order added; the stream's VideoLogoProcessor asks for them per frame. */
    final Map<String, VideoLogoProcessor.Logo> logos = Collections.synchronizedMap(new LinkedHashMap<>());

    long source;
    boolean publishing;
    /** Published to the room through the relay (set on the client's thread). */
    boolean announced;
    boolean subscribed;
    boolean audioEnabled = true;
    boolean videoEnabled = true;
    double volume = 1.0;
    int recordVolume = 100;
    int mirror;
    int rotation;
    int layer;
    boolean closed;

    private ScheduledFuture<?> videoTask;
    private ScheduledFuture<?> audioTask;
    private ScheduledFuture<?> statsTask;

    // Counters of what actually passed through this stream, for the stats reports.
    long videoFrames, videoBytes, audioFrames, audioBytes;
    int lastWidth, lastHeight;
    /** Local: the picture last put into the description, packed I420, and when it was checked. */
    private byte[] sentPicture;
    private long pictureCheckedAt;
    /** Local: the description's "picture" ({width, height, data: Base64 of deflated I420}). */
    private volatile JsonObject picture;
    /** Remote: the publisher's latest picture, or null. */
    private volatile JavaI420Buffer remotePicture;
    double audioLevel;
    private long reportedVideoFrames, reportedVideoBytes, reportedAudioBytes, reportedAt;

    private EngineStream(long handle, boolean local, String id) {
        this.handle = handle;
        this.local = local;
        this.id = id;
    }

    static EngineStream local(VloudStreamConfig config) {
        EngineStream stream = new EngineStream(Engine.newHandle(), true,
                UUID.randomUUID().toString().replace("-", "").substring(0, 16));
        stream.config = config;
        stream.audioEnabled = config.audio;
        stream.videoEnabled = config.video;
        Engine.streams.put(stream.handle, stream);
        return stream;
    }

    /** Builds the Java stream with VloudStreamImp's private (long, String) constructor. */
    static EngineStream remote(EngineClient client, JsonObject description) {
        EngineStream stream = new EngineStream(Engine.newHandle(), false, description.get("id").getAsString());
        stream.client = client;
        stream.description = description;
        stream.userId = description.get("user").getAsString();
        stream.remotePicture = unpackPicture(description);
        Engine.streams.put(stream.handle, stream);
        ReflectionHelpers.callConstructor(VloudStreamImp.class,
                ClassParameter.from(long.class, stream.handle), ClassParameter.from(String.class, stream.id));
        return stream;
    }

    void post(Runnable runnable) {
        if (client != null) {
            client.post(runnable);
        } else {
            signal.execute(runnable);
        }
    }

    /** Sends a callback to the stream's registered observer, on the engine's thread. */
    void notify(Consumer<VloudStreamObserver> callback) {
        post(() -> {
            if (observer != null && java != null) {
                callback.accept(observer);
            }
        });
    }

    void state(int nativeIndex) {
        VloudStreamImp.StreamState state = ReflectionHelpers.callStaticMethod(VloudStreamImp.StreamState.class,
                "fromNativeIndex", ClassParameter.from(int.class, nativeIndex));
        notify(o -> o.onStreamStateChange(java, state));
    }

    void connection(int nativeIndex) {
        VloudStreamImp.ConnectionState state = ReflectionHelpers.callStaticMethod(VloudStreamImp.ConnectionState.class,
                "fromNativeIndex", ClassParameter.from(int.class, nativeIndex));
        notify(o -> o.onStreamConnectionChange(java, state));
    }

    // ---- what the stream carries -------------------------------------------------------------

    /** Video layers, small to big: the local config's VideoInfos, or the published "layers". */
    List<int[]> layers() {
        List<int[]> list = new ArrayList<>();
        if (local) {
            for (VloudStreamConfig.VideoInfo info : config.getVideoInfos()) {
                list.add(new int[]{info.getWidth(), info.getHeight(), config.getFps()});
            }
        } else if (description.has("layers")) {
            for (JsonElement element : description.getAsJsonArray("layers")) {
                JsonObject l = element.getAsJsonObject();
                list.add(new int[]{l.get("width").getAsInt(), l.get("height").getAsInt(), l.get("fps").getAsInt()});
            }
        } else {
            list.add(new int[]{description.get("width").getAsInt(), description.get("height").getAsInt(),
                    description.get("fps").getAsInt()});
        }
        return list;
    }

    boolean hasAudio() {
        return local ? audioEnabled : description.get("audio").getAsBoolean();
    }

    boolean hasVideo() {
        return local ? videoEnabled && source != 0 : description.get("video").getAsBoolean();
    }

    /** The relay's stream object for a local stream. */
    JsonObject describe() {
        List<int[]> layers = layers();
        int[] big = layers.isEmpty() ? new int[]{0, 0, 0} : layers.get(layers.size() - 1);
        JsonObject json = new JsonObject();
        json.addProperty("id", id);
        json.addProperty("kind", config.screencast ? "sub" : "big");
        json.addProperty("audio", hasAudio());
        json.addProperty("video", hasVideo());
        json.addProperty("width", big[0]);
        json.addProperty("height", big[1]);
        json.addProperty("fps", big[2]);
        JsonArray array = new JsonArray();
        for (int[] l : layers) {
            JsonObject item = new JsonObject();
            item.addProperty("width", l[0]);
            item.addProperty("height", l[1]);
            item.addProperty("fps", l[2]);
            array.add(item);
        }
        json.add("layers", array);
        json.addProperty("rotation", rotation * 90);
        json.addProperty("mirror", mirror);
        if (picture != null) {
            json.add("picture", picture);
        }
        return json;
    }

    /** A remote stream's config: its published layers, and what this subscriber receives. */
    VloudStreamConfig receiveConfig() {
        VloudStreamConfig receive = new VloudStreamConfig();
        receive.audio = config != null ? config.audio : hasAudio();
        receive.video = config != null ? config.video : hasVideo();
        receive.screencast = "sub".equals(relations().get("kind"));
        for (int[] l : layers()) {
            receive.videoInfos.add(new VloudStreamConfig.VideoInfo(l[0], l[1], 0));
            receive.fps = l[2];
        }
        return receive;
    }

    /** Relational map of a remote stream: what the publisher announced, as strings. */
    Map<String, String> relations() {
        Map<String, String> map = new HashMap<>();
        if (!local) {
            map.put("user", userId);
            map.put("kind", description.has("kind") ? description.get("kind").getAsString() : "big");
        }
        return map;
    }

    void changed() {
        if (client != null) {
            client.update(this);
        }
    }

    // ---- local video ---------------------------------------------------------------------------

    /** A frame from this stream's video source, after the processor chain. */
    void onLocalFrame(VideoFrame frame) {
        if (!videoEnabled) {
            return;
        }
        deliver(frame);
        offerPicture(frame);
    }

    /** A changed picture is put into the description, which the room then gets as an update. */
    private void offerPicture(VideoFrame frame) {
        long now = System.currentTimeMillis();
        if (!announced || now - pictureCheckedAt < PICTURE_INTERVAL_MS) {
            return;
        }
        pictureCheckedAt = now;
        VideoFrame.I420Buffer i420 = frame.getBuffer().toI420();
        byte[] packed = pack(i420);
        if (Arrays.equals(packed, sentPicture)) {
            i420.release();
            return;
        }
        sentPicture = packed;
        Deflater deflater = new Deflater();
        deflater.setInput(packed);
        deflater.finish();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] chunk = new byte[64 * 1024];
        while (!deflater.finished()) {
            out.write(chunk, 0, deflater.deflate(chunk));
        }
        deflater.end();
        JsonObject json = new JsonObject();
        json.addProperty("width", i420.getWidth());
        json.addProperty("height", i420.getHeight());
        json.addProperty("data", Base64.getEncoder().encodeToString(out.toByteArray()));
        i420.release();
        picture = json;
        changed();
    }

    /** The planes without stride padding: Y, then U, then V. */
    private static byte[] pack(VideoFrame.I420Buffer i420) {
        int width = i420.getWidth();
        int height = i420.getHeight();
        int chromaWidth = (width + 1) / 2;
        int chromaHeight = (height + 1) / 2;
        byte[] packed = new byte[width * height + 2 * chromaWidth * chromaHeight];
        int at = copyPlane(i420.getDataY(), i420.getStrideY(), width, height, packed, 0);
        at = copyPlane(i420.getDataU(), i420.getStrideU(), chromaWidth, chromaHeight, packed, at);
        copyPlane(i420.getDataV(), i420.getStrideV(), chromaWidth, chromaHeight, packed, at);
        return packed;
    }

    private static int copyPlane(ByteBuffer plane, int stride, int width, int height, byte[] out, int at) {
        for (int row = 0; row < height; row++) {
            plane.get(row * stride, out, at, width);
            at += width;
        }
        return at;
    }

    private static JavaI420Buffer unpackPicture(JsonObject description) {
        if (!description.has("picture")) {
            return null;
        }
        JsonObject json = description.getAsJsonObject("picture");
        JavaI420Buffer buffer = JavaI420Buffer.allocate(json.get("width").getAsInt(), json.get("height").getAsInt());
        int ySize = buffer.getStrideY() * buffer.getHeight();
        int uvSize = buffer.getStrideU() * ((buffer.getHeight() + 1) / 2);
        byte[] packed = new byte[ySize + 2 * uvSize];
        Inflater inflater = new Inflater();
        inflater.setInput(Base64.getDecoder().decode(json.get("data").getAsString()));
        try {
            int at = 0;
            while (at < packed.length && !inflater.finished()) {
                at += inflater.inflate(packed, at, packed.length - at);
            }
        } catch (DataFormatException e) {
            return null;
        } finally {
            inflater.end();
        }
        buffer.getDataY().put(packed, 0, ySize);
        buffer.getDataU().put(packed, ySize, uvSize);
        buffer.getDataV().put(packed, ySize + uvSize, uvSize);
        return buffer;
    }

    private void deliver(VideoFrame frame) {
        VideoFrame.Buffer buffer = frame.getBuffer();
        lastWidth = buffer.getWidth();
        lastHeight = buffer.getHeight();
        videoFrames++;
        // Counts the raw I420 size of each frame, not an encoded size: a 640×480 frame adds 640 ×
        // 480 × 3 / 2 = 460800 bytes. The bitrates that report() derives from this are therefore
        // far above what an engine with a real video encoder would send.
        videoBytes += lastWidth * lastHeight * 3L / 2;
        for (VideoSink sink : videoSinks.values()) {
            sink.onFrame(frame);
        }
    }

    // ---- remote media ---------------------------------------------------------------------------

    void subscribe() {
        subscribed = true;
        // The connection and stream-state callbacks are queued at once, with no negotiation behind
        // them. This differs from a real WebRTC engine, which reports these states as its
        // connection actually progresses.
        connection(1);
        connection(4);
        state(3);
        if (description.get("video").getAsBoolean()) {
            notify(o -> o.onVideoTrackAdded(java));
        }
        if (description.get("audio").getAsBoolean()) {
            notify(o -> o.onAudioTrackAdded(java));
        }
        restartMedia();
    }

    void unsubscribe() {
        subscribed = false;
        stopMedia();
        state(6);
    }

    void remoteUpdate(JsonObject update) {
        boolean audioBefore = hasAudio();
        boolean videoBefore = hasVideo();
        description = update;
        remotePicture = unpackPicture(update);
        if (audioBefore != hasAudio() || videoBefore != hasVideo()) {
            // The observer adapter names these isAudioMuted and isVideoMuted.
            boolean audioMuted = !hasAudio();
            boolean videoMuted = !hasVideo();
            notify(o -> o.onStreamAVStateChange(java, audioMuted, videoMuted));
        }
        if (subscribed) {
            restartMedia();
        }
    }

    synchronized void restartMedia() {
        stopMedia();
        if (!subscribed || closed) {
            return;
        }
        if (hasVideo() && (config == null || config.video) && videoEnabled) {
            List<int[]> layers = layers();
            int[] size = layers.get(Math.max(0, layers.size() - 1 - layer));
            int fps = Math.max(1, size[2]);
            int colour = 0xFF000000 | userId.hashCode();
            videoTask = Engine.media.scheduleAtFixedRate(() -> syntheticFrame(size[0], size[1], colour),
                    0, 1000 / fps, TimeUnit.MILLISECONDS);
        }
        if (hasAudio() && (config == null || config.audio) && audioEnabled) {
            audioTask = Engine.media.scheduleAtFixedRate(this::syntheticAudio, 0, AUDIO_CHUNK_MS, TimeUnit.MILLISECONDS);
        }
    }

    private synchronized void stopMedia() {
        if (videoTask != null) {
            videoTask.cancel(false);
            videoTask = null;
        }
        if (audioTask != null) {
            audioTask.cancel(false);
            audioTask = null;
        }
    }

    /**
     * No decoded video reaches a subscriber in this stub. Each frame is the publisher's last
     * sampled picture scaled to the chosen layer's size, or else a solid colour taken from the
     * user id's hash. A real subscription delivers the publisher's own frames.
     */
    private void syntheticFrame(int width, int height, int colour) {
        JavaI420Buffer picture = remotePicture;
        VideoFrame.Buffer buffer = picture == null ? FramePump.solidColor(width, height, colour)
                : picture.cropAndScale(0, 0, picture.getWidth(), picture.getHeight(), width, height);
        VideoFrame frame = new VideoFrame(buffer, rotationOf(description), System.nanoTime());
        deliver(frame);
        frame.release();
    }

    private static int rotationOf(JsonObject description) {
        return description.has("rotation") ? description.get("rotation").getAsInt() : 0;
    }

    /** 20 ms of 16-bit mono tone, its loudness set by the stream's volume (0..10). */
    private void syntheticAudio() {
        // In this stub the tone takes the place of the publisher's captured audio, which never
        // reaches the subscriber. At 48000 Hz a 20 ms chunk is 960 samples, or 1920 bytes.
        int frames = AUDIO_RATE * AUDIO_CHUNK_MS / 1000;
        byte[] data = new byte[frames * 2];
        double amplitude = Math.min(30000, 3000 * volume);
        double pitch = 220 + Math.abs(userId.hashCode() % 440);
        long start = audioFrames * frames;
        for (int i = 0; i < frames; i++) {
            short sample = (short) (amplitude * Math.sin(2 * Math.PI * pitch * (start + i) / AUDIO_RATE));
            data[2 * i] = (byte) sample;
            data[2 * i + 1] = (byte) (sample >> 8);
        }
        audioFrames++;
        audioBytes += data.length;
        audioLevel = amplitude / 32767.0;
        for (AudioSink sink : audioSinks.values()) {
            sink.onData(data, 16, AUDIO_RATE, 1, frames);
        }
    }

    void receiveSei(byte[] data) {
        notify(o -> o.onRecvSEIMsg(java, data));
    }

    // ---- stats ----------------------------------------------------------------------------------

    void startStats() {
        stopStats();
        reportedAt = System.currentTimeMillis();
        reportedVideoFrames = videoFrames;
        reportedVideoBytes = videoBytes;
        reportedAudioBytes = audioBytes;
        statsTask = Engine.media.scheduleAtFixedRate(() -> {
            String json = report().toString();
            VloudStatsReport video = new VloudStatsReport(json);
            VloudStatsReport audio = new VloudStatsReport(json);
            notify(o -> o.onStreamReport(java, video));
            notify(o -> o.onStreamAudioReport(java, audio));
            reportedAt = System.currentTimeMillis();
            reportedVideoFrames = videoFrames;
            reportedVideoBytes = videoBytes;
            reportedAudioBytes = audioBytes;
        }, STATS_INTERVAL_MS, STATS_INTERVAL_MS, TimeUnit.MILLISECONDS);
    }

    void stopStats() {
        if (statsTask != null) {
            statsTask.cancel(false);
            statsTask = null;
        }
    }

    /** The report JSON (keys as TXRTC's "stats" object), from the counters since the last report. */
    JsonObject report() {
        double seconds = Math.max(1, System.currentTimeMillis() - reportedAt) / 1000.0;
        long videoKbps = Math.round((videoBytes - reportedVideoBytes) * 8 / 1000.0 / seconds);
        long audioKbps = Math.round((audioBytes - reportedAudioBytes) * 8 / 1000.0 / seconds);
        String up = local ? "upload" : "download";
        String down = local ? "download" : "upload";

        JsonObject json = new JsonObject();
        JsonArray transport = new JsonArray();
        JsonObject path = new JsonObject();
        // The path is always reported as a loopback host-to-host UDP pair, and packet loss below
        // as 0, whatever happened to the stream. A real engine measures these on its network
        // connection.
        path.addProperty("ip", "127.0.0.1");
        path.addProperty("type", "udp");
        path.addProperty("localIp", "127.0.0.1");
        path.addProperty("localCandidateType", "host");
        path.addProperty("remoteCandidateType", "host");
        path.addProperty("networkType", "loopback");
        path.addProperty("rtt", client != null ? client.rttMs : 0);
        transport.add(path);
        json.add("transport", transport);

        JsonObject statistics = new JsonObject();
        statistics.add("audio", counters(audioFrames, audioBytes));
        statistics.add("video", counters(videoFrames, videoBytes));
        json.add("statistics", statistics);

        JsonObject bandwidth = new JsonObject();
        bandwidth.addProperty(up, videoKbps + audioKbps);
        bandwidth.addProperty(down, 0);
        json.add("bandwidth", bandwidth);
        JsonObject bitrate = new JsonObject();
        bitrate.add("audio", pair(up, audioKbps, down));
        bitrate.add("video", pair(up, videoKbps, down));
        json.add("bitrate", bitrate);
        JsonObject loss = new JsonObject();
        loss.add("audio", pair(up, 0, down));
        loss.add("video", pair(up, 0, down));
        json.add("packetLoss", loss);
        JsonObject resolution = new JsonObject();
        resolution.addProperty("width", lastWidth);
        resolution.addProperty("height", lastHeight);
        json.add("resolution", resolution);
        json.addProperty("framerate", Math.round((videoFrames - reportedVideoFrames) / seconds));
        json.addProperty("audioLevel", audioLevel);
        return json;
    }

    private JsonObject counters(long frames, long bytes) {
        // Packets are estimated as bytes / 1200 rounded up, for example 2401 bytes → 3, rather
        // than counted from packets actually sent or received.
        long packets = (bytes + 1199) / 1200;
        JsonObject json = new JsonObject();
        json.addProperty("packetsSent", local ? packets : 0);
        json.addProperty("packetsReceived", local ? 0 : packets);
        json.addProperty("bytesSent", local ? bytes : 0);
        json.addProperty("bytesReceived", local ? 0 : bytes);
        json.addProperty("framesEncoded", local ? frames : 0);
        json.addProperty("framesDecoded", local ? 0 : frames);
        json.addProperty("framesSent", local ? frames : 0);
        return json;
    }

    private static JsonObject pair(String key, long value, String other) {
        JsonObject json = new JsonObject();
        json.addProperty(key, value);
        json.addProperty(other, 0);
        return json;
    }

    // ---- close ----------------------------------------------------------------------------------

    /** Released by its Java object, which has already detached its sinks and zeroes its handle. */
    void release() {
        closed = true;
        stopMedia();
        stopStats();
        if (source != 0) {
            Engine.sources.remove(source);
        }
        if (client != null) {
            client.unpublish(this);
            client.localStreams.remove(this);
        }
        Engine.streams.remove(handle);
    }

    /** The stream is gone: its Java object gets clearSink() then releaseNativeRef(). */
    void close() {
        if (closed) {
            return;
        }
        closed = true;
        stopMedia();
        stopStats();
        if (source != 0) {
            Engine.sources.remove(source);
        }
        VloudStreamImp stream = java;
        if (stream != null) {
            ReflectionHelpers.callInstanceMethod(stream, "clearSink");
            ReflectionHelpers.callInstanceMethod(stream, "releaseNativeRef");
        }
        Engine.streams.remove(handle);
    }
}
