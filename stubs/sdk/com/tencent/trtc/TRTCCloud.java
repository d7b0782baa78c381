// Stand-in for the TRTC SDK's engine (TRTCCloud): a process singleton that enters rooms through the
// backend's room relay (http://localhost:18080/relay), publishes what the local user sends as relay
// streams and makes synthetic frames for what it receives. Every listener call comes later on the
// main thread, as the SDK delivers them, never inside the call that caused it.
package com.tencent.trtc;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.tencent.liteav.beauty.TXBeautyManager;
import com.tencent.liteav.device.TXDeviceManager;
import com.tencent.rtmp.ui.TXCloudVideoView;

import org.jaltavia.stubs.relay.RelayClient;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

public class TRTCCloud {
    private static final String VERSION = "8.8.10260";
    private static final String RELAY_URL = "http://localhost:18080/relay";
    private static final long STATISTICS_INTERVAL_MS = 2000;
    /** Changes made together (stopLocalPreview then startScreenCapture) reach peers as one. */
    private static final long REFRESH_DELAY_MS = 20;
    private static final int AUDIO_SAMPLE_RATE = 48000;
    private static final int DEFAULT_VIDEO_BITRATE = 550;
    /** Resolution id, landscape width, landscape height. */
    private static final int[] RESOLUTIONS = {
            1, 120, 120, 3, 160, 160, 5, 270, 270, 7, 480, 480,
            50, 160, 120, 52, 240, 180, 54, 280, 210, 56, 320, 240,
            58, 400, 300, 60, 480, 360, 62, 640, 480, 64, 960, 720,
            100, 160, 90, 102, 256, 144, 104, 320, 180, 106, 480, 270,
            108, 640, 360, 110, 960, 540, 112, 1280, 720, 114, 1920, 1080};

    private static TRTCCloud instance;

    private final ScheduledExecutorService engine = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "TRTCCloud");
        thread.setDaemon(true);
        return thread;
    });
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final TXBeautyManager beautyManager = new TXBeautyManager();
    private final TXDeviceManager deviceManager = new TXDeviceManager();
    private volatile TRTCCloudListener listener;
    private volatile boolean destroyed;
    private volatile int audioCaptureVolume = 100;
    private volatile int audioPlayoutVolume = 100;

    // Read from callers' threads, written on the engine thread.
    private volatile boolean inRoom;
    private volatile int role = TRTCCloudDef.TRTCRoleAnchor;
    private volatile boolean videoSending;

    // Engine thread only from here on.
    private int scene = TRTCCloudDef.TRTC_APP_SCENE_LIVE;
    private RelayClient relay;
    private String userId;
    private long rtt;
    private boolean audioStarted;
    private int audioQuality = TRTCCloudDef.TRTC_AUDIO_QUALITY_DEFAULT;
    private boolean localAudioMuted;
    private boolean localVideoMuted;
    private boolean audioSending;
    private boolean preview;
    private boolean screenCapture;
    private boolean screenPaused;
    private TRTCCloudDef.TRTCVideoEncParam encParam = new TRTCCloudDef.TRTCVideoEncParam();
    private boolean smallEnabled;
    private TRTCCloudDef.TRTCVideoEncParam smallParam;
    private JsonObject publishedBig;
    private JsonObject publishedSmall;
    private int cmdSeq;
    private boolean allAudioMuted;
    private boolean allVideoMuted;
    private final Map<String, Boolean> audioMutes = new HashMap<>();
    private final Map<String, Boolean> videoMutes = new HashMap<>();
    private final Map<String, Integer> remoteVolumes = new HashMap<>();
    private final Map<String, TXCloudVideoView> remoteViews = new HashMap<>();
    private final Map<String, Integer> remoteStreamTypes = new HashMap<>();
    private final Map<String, Peer> peers = new HashMap<>();
    private int volumeInterval;
    private ScheduledFuture<?> refreshTask;
    private ScheduledFuture<?> statisticsTask;
    private ScheduledFuture<?> volumeTask;
    private long lastTickNanos;
    private long sentBytes;
    private long receivedBytes;
    private long sentFrames;

    /** A remote user as the relay shows it: its streams by kind and what was last announced. */
    private static class Peer {
        final String userId;
        final Map<String, JsonObject> streams = new HashMap<>();
        boolean anchor;
        boolean audio;
        boolean video;
        boolean subStream;
        boolean firstVideo;
        boolean firstAudio;
        long receivedFrames;

        Peer(String userId) {
            this.userId = userId;
        }
    }

    public static synchronized TRTCCloud sharedInstance(Context context) {
        if (instance == null) {
            instance = new TRTCCloud();
        }
        return instance;
    }

    public static synchronized void destroySharedInstance() {
        if (instance != null) {
            instance.destroy();
            instance = null;
        }
    }

    public static String getSDKVersion() {
        return VERSION;
    }

    /**
     * setLogLevel and setLogDirPath ignore their argument here, whereas the SDK changes its own
     * log level and log directory.
     */
    public static void setLogLevel(int level) {
    }

    public static void setLogDirPath(String path) {
    }

    public void setListener(TRTCCloudListener listener) {
        this.listener = listener;
    }

    public void enterRoom(final TRTCCloudDef.TRTCParams params, final int scene) {
        post(() -> {
            if (destroyed) {
                return;
            }
            this.scene = scene;
            userId = params.userId;
            role = params.role;
            String room = roomOf(params);
            relay = new RelayClient(RELAY_URL, room, userId,
                    new JsonObject(), event -> post(() -> onRelayEvent(event)));
            long start = System.currentTimeMillis();
            JsonObject reply;
            try {
                reply = relay.join();
            } catch (IOException e) {
                relay = null;
                fire(l -> l.onEnterRoom(-1));
                return;
            }
            // rtt is the time the relay join took. It is reported as the enter time and, in every
            // statistics tick, as the round trip and the peer delay. A failed join gives
            // onEnterRoom(-1).
            rtt = System.currentTimeMillis() - start;
            inRoom = true;
            final long elapsed = Math.max(1, rtt);
            fire(l -> l.onEnterRoom(elapsed));
            for (JsonElement stream : reply.getAsJsonArray("streams")) {
                onStreamChanged(stream.getAsJsonObject(), true);
            }
            scheduleRefresh();
            lastTickNanos = System.nanoTime();
            statisticsTask = engine.scheduleAtFixedRate(this::tickStatistics, STATISTICS_INTERVAL_MS, STATISTICS_INTERVAL_MS, TimeUnit.MILLISECONDS);
            scheduleVolume();
        });
    }

    public void exitRoom() {
        post(() -> {
            leaveRelay();
            fire(l -> l.onExitRoom(0));
        });
    }

    public void switchRole(final int role) {
        post(() -> {
            this.role = role;
            scheduleRefresh();
            if (inRoom) {
                fire(l -> l.onSwitchRole(0, ""));
            }
        });
    }

    public void startLocalAudio(final int quality) {
        post(() -> {
            audioStarted = true;
            audioQuality = quality;
            fire(TRTCCloudListener::onMicDidReady);
            scheduleRefresh();
        });
    }

    public void stopLocalAudio() {
        post(() -> {
            audioStarted = false;
            scheduleRefresh();
        });
    }

    public void muteLocalAudio(final boolean mute) {
        post(() -> {
            localAudioMuted = mute;
            scheduleRefresh();
        });
    }

    public void setAudioQuality(final int quality) {
        post(() -> {
            audioQuality = quality;
            scheduleRefresh();
        });
    }

    public void muteRemoteAudio(final String userId, final boolean mute) {
        post(() -> {
            audioMutes.put(userId, mute);
            refreshPeer(userId);
        });
    }

    public void muteAllRemoteAudio(final boolean mute) {
        post(() -> {
            allAudioMuted = mute;
            audioMutes.clear();
            refreshPeers();
        });
    }

    /**
     * The volume is kept only to scale the levels that tickVolume reports; there is no playback
     * for it to change.
     */
    public void setRemoteAudioVolume(final String userId, final int volume) {
        post(() -> remoteVolumes.put(userId, volume));
    }

    public void setVideoEncoderParam(final TRTCCloudDef.TRTCVideoEncParam param) {
        post(() -> {
            encParam = param;
            scheduleRefresh();
        });
    }

    /**
     * The view is ignored and nothing is drawn. onCameraDidReady and onFirstVideoFrame follow at
     * once, with the size taken from the encoder param rather than from a camera frame.
     */
    public void startLocalPreview(final boolean frontCamera, final TXCloudVideoView view) {
        post(() -> {
            deviceManager.switchCamera(frontCamera);
            preview = true;
            fire(TRTCCloudListener::onCameraDidReady);
            final int[] size = sizeOf(encParam);
            fire(l -> l.onFirstVideoFrame(null, TRTCCloudDef.TRTC_VIDEO_STREAM_TYPE_BIG, size[0], size[1]));
            scheduleRefresh();
        });
    }

    public void stopLocalPreview() {
        post(() -> {
            preview = false;
            scheduleRefresh();
        });
    }

    public void startRemoteView(final String userId, final TXCloudVideoView view) {
        post(() -> {
            remoteViews.put(userId, view);
            refreshPeer(userId);
        });
    }

    public void stopRemoteView(final String userId) {
        post(() -> {
            remoteViews.remove(userId);
            refreshPeer(userId);
        });
    }

    /**
     * The render, fill-mode and rotation setters from here to setRemoteViewRotation do nothing in
     * this stub, unlike the SDK, which applies them to the views.
     */
    public void setLocalRenderParams(TRTCCloudDef.TRTCRenderParams params) {
    }

    public void setRemoteRenderParams(String userId, int streamType, TRTCCloudDef.TRTCRenderParams params) {
    }

    public void setLocalViewFillMode(int mode) {
    }

    public void setRemoteViewFillMode(String userId, int mode) {
    }

    public void setLocalViewRotation(int rotation) {
    }

    public void setRemoteViewRotation(String userId, int rotation) {
    }

    public void muteLocalVideo(final boolean mute) {
        post(() -> {
            localVideoMuted = mute;
            scheduleRefresh();
        });
    }

    public void muteRemoteVideoStream(final String userId, final boolean mute) {
        post(() -> {
            videoMutes.put(userId, mute);
            refreshPeer(userId);
        });
    }

    public void muteAllRemoteVideoStreams(final boolean mute) {
        post(() -> {
            allVideoMuted = mute;
            videoMutes.clear();
            refreshPeers();
        });
    }

    public int enableEncSmallVideoStream(final boolean enable, final TRTCCloudDef.TRTCVideoEncParam smallParam) {
        post(() -> {
            smallEnabled = enable;
            this.smallParam = smallParam;
            scheduleRefresh();
        });
        return 0;
    }

    /**
     * The chosen type only decides which published stream's size, rate and bitrate are reported
     * for this user; no video is decoded.
     */
    public int setRemoteVideoStreamType(final String userId, final int streamType) {
        post(() -> remoteStreamTypes.put(userId, streamType));
        return 0;
    }

    /**
     * This is ignored here; the SDK uses it to choose between smoothness and clarity when the
     * network is poor.
     */
    public void setNetworkQosParam(TRTCCloudDef.TRTCNetworkQosParam param) {
    }

    public void switchCamera() {
        deviceManager.switchCamera(!deviceManager.isFrontCamera());
    }

    /**
     * This is always true here; the SDK asks the camera.
     */
    public boolean isCameraZoomSupported() {
        return true;
    }

    /**
     * The distance goes to setCameraZoomRatio and its result is dropped, so values outside 1 to 5
     * are silently ignored; no camera is zoomed.
     */
    public void setZoom(int distance) {
        deviceManager.setCameraZoomRatio(distance);
    }

    public boolean isCameraTorchSupported() {
        return !deviceManager.isFrontCamera();
    }

    public boolean enableTorch(boolean enable) {
        return deviceManager.enableCameraTorch(enable);
    }

    public void startScreenCapture(final TRTCCloudDef.TRTCVideoEncParam param, TRTCCloudDef.TRTCScreenShareParams shareParams) {
        post(() -> {
            screenCapture = true;
            screenPaused = false;
            if (param != null) {
                encParam = param;
            }
            fire(TRTCCloudListener::onScreenCaptureStarted);
            scheduleRefresh();
        });
    }

    public void stopScreenCapture() {
        post(() -> {
            if (screenCapture) {
                screenCapture = false;
                screenPaused = false;
                fire(l -> l.onScreenCaptureStopped(0));
                scheduleRefresh();
            }
        });
    }

    public void pauseScreenCapture() {
        post(() -> {
            if (screenCapture && !screenPaused) {
                screenPaused = true;
                fire(TRTCCloudListener::onScreenCapturePaused);
                scheduleRefresh();
            }
        });
    }

    public void resumeScreenCapture() {
        post(() -> {
            if (screenCapture && screenPaused) {
                screenPaused = false;
                fire(TRTCCloudListener::onScreenCaptureResumed);
                scheduleRefresh();
            }
        });
    }

    /** SEI rides in the video, so it goes out only while video is sent. */
    public boolean sendSEIMsg(final byte[] data, int repeatCount) {
        if (!videoSending) {
            return false;
        }
        // repeatCount is ignored: the data goes out once as a relay message, not embedded in
        // repeatCount video frames as the SDK does.
        post(() -> {
            if (relay != null) {
                JsonObject message = new JsonObject();
                message.addProperty("type", "sei");
                message.addProperty("data", Base64.getEncoder().encodeToString(data));
                relay.send(null, message);
            }
        });
        return true;
    }

    /** Only an anchor in a room sends command messages. */
    public boolean sendCustomCmdMsg(final int cmdID, final byte[] data, boolean reliable, boolean ordered) {
        if (!inRoom || !isAnchor()) {
            return false;
        }
        // reliable and ordered are ignored; delivery and order are whatever the relay gives.
        post(() -> {
            if (relay != null) {
                JsonObject message = new JsonObject();
                message.addProperty("type", "cmd");
                message.addProperty("cmdID", cmdID);
                message.addProperty("seq", ++cmdSeq);
                message.addProperty("data", Base64.getEncoder().encodeToString(data));
                relay.send(null, message);
            }
        });
        return true;
    }

    /**
     * setGSensorMode and setWatermark do nothing here; the SDK adjusts the encoded orientation and
     * overlays the image on the sent video.
     */
    public void setGSensorMode(int mode) {
    }

    public void setWatermark(Bitmap image, int streamType, float x, float y, float widthRatio) {
    }

    /** A null userId is the local user. The answer is the current synthetic frame, or null when none renders. */
    public void snapshotVideo(final String userId, int streamType, final TRTCCloudListener.TRTCSnapshotListener listener) {
        // streamType is ignored; the size comes from the sender's stream as published, not from a
        // decoded picture.
        post(() -> {
            Bitmap bitmap = null;
            if (userId == null) {
                if (preview || screenCapture) {
                    bitmap = frame(this.userId, sizeOf(encParam));
                }
            } else {
                Peer peer = peers.get(userId);
                if (peer != null && receivingVideo(peer)) {
                    JsonObject stream = receivedStream(peer);
                    bitmap = frame(userId, new int[]{intOf(stream, "width", 0), intOf(stream, "height", 0)});
                }
            }
            listener.onSnapshotComplete(bitmap);
        });
    }

    /**
     * Both audio routing setters do nothing here, as no audio is played.
     */
    public void setAudioRoute(int route) {
    }

    public void setSystemVolumeType(int type) {
    }

    public void enableAudioVolumeEvaluation(final int intervalMs) {
        post(() -> {
            volumeInterval = intervalMs;
            scheduleVolume();
        });
    }

    public int getAudioCaptureVolume() {
        return audioCaptureVolume;
    }

    /**
     * Capture and playout volumes only scale the synthetic levels in tickVolume; nothing is
     * recorded or played.
     */
    public void setAudioCaptureVolume(int volume) {
        audioCaptureVolume = volume;
    }

    public int getAudioPlayoutVolume() {
        return audioPlayoutVolume;
    }

    public void setAudioPlayoutVolume(int volume) {
        audioPlayoutVolume = volume;
    }

    /**
     * Encoder mirror, rotation and mute image are ignored. In the SDK they change what peers
     * receive, and the mute image is sent while local video is muted.
     */
    public void setVideoEncoderMirror(boolean mirror) {
    }

    public void setVideoEncoderRotation(int rotation) {
    }

    public void setVideoMuteImage(Bitmap image, int fps) {
    }

    public TXBeautyManager getBeautyManager() {
        return beautyManager;
    }

    public TXDeviceManager getDeviceManager() {
        return deviceManager;
    }

    public int setLocalVideoProcessListener(int pixelFormat, int bufferType, TRTCCloudListener.TRTCVideoFrameListener listener) {
        // This returns 0 but never calls the listener, so no local frame is ever handed out for
        // processing, unlike the SDK.
        return 0;
    }

    private void destroy() {
        // Nothing reaches the listener after this, even from tasks already queued.
        destroyed = true;
        post(this::leaveRelay);
        engine.shutdown();
    }

    private void post(Runnable task) {
        try {
            // The executor would keep a task's exception to itself; it is printed instead.
            engine.execute(() -> {
                try {
                    task.run();
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
            });
        } catch (RejectedExecutionException e) {
            // Destroyed: calls made afterwards do nothing.
        }
    }

    /** Listener calls go to the main thread in the order they were made. */
    private void fire(Consumer<TRTCCloudListener> callback) {
        mainHandler.post(() -> {
            TRTCCloudListener l = listener;
            if (l != null && !destroyed) {
                callback.accept(l);
            }
        });
    }

    private boolean isAnchor() {
        return scene != TRTCCloudDef.TRTC_APP_SCENE_LIVE || role == TRTCCloudDef.TRTCRoleAnchor;
    }

    /** The room is strGroupId in businessInfo; roomId is only used when that is absent. */
    private static String roomOf(TRTCCloudDef.TRTCParams params) {
        if (params.businessInfo != null && !params.businessInfo.isEmpty()) {
            JsonObject info = JsonParser.parseString(params.businessInfo).getAsJsonObject();
            if (info.has("strGroupId")) {
                return info.get("strGroupId").getAsString();
            }
        }
        return String.valueOf(params.roomId);
    }

    private void leaveRelay() {
        if (relay != null) {
            relay.leave();
            relay = null;
        }
        inRoom = false;
        if (statisticsTask != null) {
            statisticsTask.cancel(false);
            statisticsTask = null;
        }
        if (volumeTask != null) {
            volumeTask.cancel(false);
            volumeTask = null;
        }
        peers.clear();
        audioMutes.clear();
        videoMutes.clear();
        remoteViews.clear();
        remoteStreamTypes.clear();
        publishedBig = null;
        publishedSmall = null;
        videoSending = false;
        audioSending = false;
    }

    private void scheduleRefresh() {
        if (refreshTask == null && !destroyed) {
            refreshTask = engine.schedule(() -> {
                refreshTask = null;
                refreshLocal();
            }, REFRESH_DELAY_MS, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Works out what the local user sends now, tells the listener when video or audio starts
     * going out, and brings the relay streams in line: an anchor has a big stream (even with
     * nothing in it), the small stream goes along with sent video.
     */
    private void refreshLocal() {
        boolean anchor = inRoom && isAnchor();
        boolean video = anchor && (preview || (screenCapture && !screenPaused)) && !localVideoMuted;
        boolean audio = anchor && audioStarted && !localAudioMuted;
        if (video && !videoSending) {
            fire(l -> l.onSendFirstLocalVideoFrame(TRTCCloudDef.TRTC_VIDEO_STREAM_TYPE_BIG));
        }
        if (audio && !audioSending) {
            fire(TRTCCloudListener::onSendFirstLocalAudioFrame);
        }
        videoSending = video;
        audioSending = audio;
        if (relay == null) {
            return;
        }
        publishedBig = syncStream(publishedBig, anchor ? streamOf("big", encParam, audio, video) : null);
        publishedSmall = syncStream(publishedSmall, video && smallEnabled && smallParam != null ? streamOf("small", smallParam, false, true) : null);
    }

    private JsonObject streamOf(String kind, TRTCCloudDef.TRTCVideoEncParam param, boolean audio, boolean video) {
        int[] size = sizeOf(param);
        JsonObject stream = new JsonObject();
        stream.addProperty("id", userId + "-" + kind);
        stream.addProperty("kind", kind);
        stream.addProperty("audio", audio);
        stream.addProperty("video", video);
        stream.addProperty("width", size[0]);
        stream.addProperty("height", size[1]);
        stream.addProperty("fps", param.videoFps);
        stream.addProperty("bitrate", param.videoBitrate);
        stream.addProperty("audioBitrate", audio ? audioBitrate(audioQuality) : 0);
        return stream;
    }

    private JsonObject syncStream(JsonObject published, JsonObject wanted) {
        if (wanted == null) {
            if (published != null) {
                relay.unpublish(published.get("id").getAsString());
            }
        } else if (published == null) {
            relay.publish(wanted);
        } else if (!published.equals(wanted)) {
            relay.update(wanted);
        }
        return wanted;
    }

    private void onRelayEvent(JsonObject event) {
        if (relay == null) {
            return;
        }
        String type = event.get("type").getAsString();
        switch (type) {
            case "publish":
            case "update":
                onStreamChanged(event.getAsJsonObject("stream"), true);
                break;
            case "unpublish":
                onStreamChanged(event.getAsJsonObject("stream"), false);
                break;
            case "leave":
                Peer peer = peers.remove(event.get("user").getAsString());
                if (peer != null && peer.anchor) {
                    fire(l -> l.onRemoteUserLeaveRoom(peer.userId, 0));
                }
                break;
            case "message":
                onMessage(event.get("from").getAsString(), event.getAsJsonObject("data"));
                break;
            default:
                break;
        }
    }

    private void onStreamChanged(JsonObject stream, boolean present) {
        String user = stream.get("user").getAsString();
        Peer peer = peers.get(user);
        if (peer == null) {
            peer = new Peer(user);
            peers.put(user, peer);
        }
        if (present) {
            peer.streams.put(stream.get("kind").getAsString(), stream);
        } else {
            String id = stream.get("id").getAsString();
            peer.streams.values().removeIf(s -> id.equals(s.get("id").getAsString()));
        }
        refreshPeer(user);
    }

    private void onMessage(final String from, JsonObject data) {
        String type = data.get("type").getAsString();
        if ("cmd".equals(type)) {
            final byte[] bytes = Base64.getDecoder().decode(data.get("data").getAsString());
            final int cmdID = data.get("cmdID").getAsInt();
            final int seq = data.get("seq").getAsInt();
            fire(l -> l.onRecvCustomCmdMsg(from, cmdID, seq, bytes));
        } else if ("sei".equals(type)) {
            final byte[] bytes = Base64.getDecoder().decode(data.get("data").getAsString());
            Peer peer = peers.get(from);
            if (peer != null && receivingVideo(peer)) {
                fire(l -> l.onRecvSEIMsg(from, bytes));
            }
        }
    }

    private void refreshPeers() {
        for (String user : new ArrayList<>(peers.keySet())) {
            refreshPeer(user);
        }
    }

    /**
     * In the live scene a user is announced while it publishes anything (it is an anchor). Then
     * each change of its audio, video and sub stream, and the first frames once this side
     * receives them (video needs a started view).
     */
    private void refreshPeer(String user) {
        final Peer peer = peers.get(user);
        if (peer == null) {
            return;
        }
        boolean anchor = !peer.streams.isEmpty();
        if (anchor && !peer.anchor) {
            peer.anchor = true;
            fire(l -> l.onRemoteUserEnterRoom(user));
        }
        JsonObject big = peer.streams.get("big");
        JsonObject sub = peer.streams.get("sub");
        final boolean audio = big != null && big.get("audio").getAsBoolean();
        final boolean video = big != null && big.get("video").getAsBoolean();
        final boolean subStream = sub != null && sub.get("video").getAsBoolean();
        if (audio != peer.audio) {
            peer.audio = audio;
            fire(l -> l.onUserAudioAvailable(user, audio));
        }
        if (video != peer.video) {
            peer.video = video;
            fire(l -> l.onUserVideoAvailable(user, video));
        }
        if (subStream != peer.subStream) {
            peer.subStream = subStream;
            fire(l -> l.onUserSubStreamAvailable(user, subStream));
        }
        if (!anchor && peer.anchor) {
            peer.anchor = false;
            fire(l -> l.onRemoteUserLeaveRoom(user, 0));
        }
        boolean receivingVideo = receivingVideo(peer);
        if (receivingVideo && !peer.firstVideo) {
            final JsonObject stream = receivedStream(peer);
            final int streamType = stream == big ? TRTCCloudDef.TRTC_VIDEO_STREAM_TYPE_BIG : TRTCCloudDef.TRTC_VIDEO_STREAM_TYPE_SMALL;
            fire(l -> l.onFirstVideoFrame(user, streamType, intOf(stream, "width", 0), intOf(stream, "height", 0)));
        }
        peer.firstVideo = receivingVideo;
        boolean receivingAudio = receivingAudio(peer);
        if (receivingAudio && !peer.firstAudio) {
            fire(l -> l.onFirstAudioFrame(user));
        }
        peer.firstAudio = receivingAudio;
    }

    private boolean receivingVideo(Peer peer) {
        return peer.video && remoteViews.containsKey(peer.userId)
                && !videoMutes.getOrDefault(peer.userId, allVideoMuted);
    }

    private boolean receivingAudio(Peer peer) {
        return peer.audio && !audioMutes.getOrDefault(peer.userId, allAudioMuted);
    }

    /** The small stream when it was asked for and the user sends one, else the big one. */
    private JsonObject receivedStream(Peer peer) {
        JsonObject small = peer.streams.get("small");
        if (small != null && remoteStreamTypes.getOrDefault(peer.userId, TRTCCloudDef.TRTC_VIDEO_STREAM_TYPE_BIG) == TRTCCloudDef.TRTC_VIDEO_STREAM_TYPE_SMALL) {
            return small;
        }
        return peer.streams.get("big");
    }

    /** Counts the synthetic frames and bytes sent and received since the last tick and reports them. */
    private void tickStatistics() {
        long now = System.nanoTime();
        double seconds = (now - lastTickNanos) / 1e9;
        lastTickNanos = now;
        TRTCStatistics statistics = new TRTCStatistics();
        statistics.rtt = (int) rtt;
        if (videoSending || audioSending) {
            statistics.localArray.add(sent(TRTCCloudDef.TRTC_VIDEO_STREAM_TYPE_BIG, encParam, videoSending, seconds));
        }
        if (publishedSmall != null) {
            statistics.localArray.add(sent(TRTCCloudDef.TRTC_VIDEO_STREAM_TYPE_SMALL, smallParam, true, seconds));
        }
        for (Peer peer : peers.values()) {
            boolean video = receivingVideo(peer);
            boolean audio = receivingAudio(peer);
            if (!video && !audio) {
                continue;
            }
            JsonObject stream = receivedStream(peer);
            TRTCStatistics.TRTCRemoteStatistics remote = new TRTCStatistics.TRTCRemoteStatistics();
            remote.userId = peer.userId;
            remote.point2PointDelay = (int) rtt;
            if (video) {
                // Received figures are derived from the published fps and bitrate, not measured.
                // Bitrate in kbps times 125 gives bytes per second, so over a 2-second tick a 15
                // fps, 550 kbps stream counts 30 frames and 137500 bytes, and reports 15 fps and
                // 550 back.
                long frames = Math.round(intOf(stream, "fps", 0) * seconds);
                long bytes = Math.round(intOf(stream, "bitrate", DEFAULT_VIDEO_BITRATE) * 125 * seconds);
                peer.receivedFrames += frames;
                receivedBytes += bytes;
                remote.width = intOf(stream, "width", 0);
                remote.height = intOf(stream, "height", 0);
                remote.frameRate = (int) Math.round(frames / seconds);
                remote.videoBitrate = (int) Math.round(bytes / 125.0 / seconds);
                remote.streamType = stream == peer.streams.get("big") ? TRTCCloudDef.TRTC_VIDEO_STREAM_TYPE_BIG : TRTCCloudDef.TRTC_VIDEO_STREAM_TYPE_SMALL;
                // The receiver holds one frame before it plays it.
                remote.jitterBufferDelay = 1000 / Math.max(1, intOf(stream, "fps", 0));
            }
            if (audio) {
                long bytes = Math.round(intOf(peer.streams.get("big"), "audioBitrate", audioBitrate(TRTCCloudDef.TRTC_AUDIO_QUALITY_DEFAULT)) * 125 * seconds);
                receivedBytes += bytes;
                remote.audioSampleRate = AUDIO_SAMPLE_RATE;
                remote.audioBitrate = (int) Math.round(bytes / 125.0 / seconds);
            }
            statistics.remoteArray.add(remote);
        }
        statistics.sendBytes = sentBytes;
        statistics.receiveBytes = receivedBytes;
        fire(l -> l.onStatistics(statistics));
    }

    private TRTCStatistics.TRTCLocalStatistics sent(int streamType, TRTCCloudDef.TRTCVideoEncParam param, boolean video, double seconds) {
        TRTCStatistics.TRTCLocalStatistics local = new TRTCStatistics.TRTCLocalStatistics();
        local.streamType = streamType;
        if (video) {
            int[] size = sizeOf(param);
            long frames = Math.round(param.videoFps * seconds);
            // The same kbps times 125 rule applies here, so the reported frame rate and bitrate
            // are the encoder params again, up to rounding.
            long bytes = Math.round(param.videoBitrate * 125 * seconds);
            sentFrames += frames;
            sentBytes += bytes;
            local.width = size[0];
            local.height = size[1];
            local.frameRate = (int) Math.round(frames / seconds);
            local.videoBitrate = (int) Math.round(bytes / 125.0 / seconds);
        }
        if (streamType == TRTCCloudDef.TRTC_VIDEO_STREAM_TYPE_BIG && audioSending) {
            long bytes = Math.round(audioBitrate(audioQuality) * 125 * seconds);
            sentBytes += bytes;
            local.audioSampleRate = AUDIO_SAMPLE_RATE;
            local.audioBitrate = (int) Math.round(bytes / 125.0 / seconds);
        }
        return local;
    }

    private void scheduleVolume() {
        if (volumeTask != null) {
            volumeTask.cancel(false);
            volumeTask = null;
        }
        if (inRoom && volumeInterval > 0 && !destroyed) {
            volumeTask = engine.scheduleAtFixedRate(this::tickVolume, volumeInterval, volumeInterval, TimeUnit.MILLISECONDS);
        }
    }

    /** The synthetic audio is a steady half-scale signal, scaled by the volumes set. */
    private void tickVolume() {
        ArrayList<TRTCCloudDef.TRTCVolumeInfo> volumes = new ArrayList<>();
        int total = 0;
        if (audioSending) {
            // The local level is half the capture volume, capped at 100: 100 gives 50, and 250
            // gives 100.
            total = Math.min(100, audioCaptureVolume / 2);
            volumes.add(volumeOf(userId, total));
        }
        for (Peer peer : peers.values()) {
            if (receivingAudio(peer)) {
                // A remote level is the remote volume times the playout volume divided by 200:
                // both at 100 give 50, and a remote volume of 100 with a playout of 150 gives 75.
                int volume = Math.min(100, remoteVolumes.getOrDefault(peer.userId, 100) * audioPlayoutVolume / 200);
                volumes.add(volumeOf(peer.userId, volume));
                total = Math.max(total, volume);
            }
        }
        final int totalVolume = total;
        fire(l -> l.onUserVoiceVolume(volumes, totalVolume));
    }

    private static TRTCCloudDef.TRTCVolumeInfo volumeOf(String userId, int volume) {
        TRTCCloudDef.TRTCVolumeInfo info = new TRTCCloudDef.TRTCVolumeInfo();
        info.userId = userId;
        info.volume = volume;
        return info;
    }

    private static int audioBitrate(int quality) {
        return quality == TRTCCloudDef.TRTC_AUDIO_QUALITY_SPEECH ? 16 : quality == TRTCCloudDef.TRTC_AUDIO_QUALITY_MUSIC ? 128 : 50;
    }

    /** Width and height of an encoder param, landscape or portrait. */
    private static int[] sizeOf(TRTCCloudDef.TRTCVideoEncParam param) {
        int width = 640;
        int height = 360;
        for (int i = 0; i < RESOLUTIONS.length; i += 3) {
            if (RESOLUTIONS[i] == param.videoResolution) {
                width = RESOLUTIONS[i + 1];
                height = RESOLUTIONS[i + 2];
            }
        }
        if (param.videoResolutionMode == TRTCCloudDef.TRTC_VIDEO_RESOLUTION_MODE_PORTRAIT) {
            return new int[]{height, width};
        }
        return new int[]{width, height};
    }

    private static int intOf(JsonObject object, String name, int fallback) {
        return object != null && object.has(name) ? object.get(name).getAsInt() : fallback;
    }

    /** A synthetic frame: one solid colour per user. */
    private static Bitmap frame(String userId, int[] size) {
        Bitmap bitmap = Bitmap.createBitmap(size[0], size[1], Bitmap.Config.ARGB_8888);
        // Snapshot pixels are one opaque colour derived from the user id's hash, so the same id
        // always gets the same colour.
        int hash = (userId == null ? 0 : userId.hashCode()) * 0x9E3779B1;
        bitmap.eraseColor(0xFF000000 | (hash >>> 8));
        return bitmap;
    }
}
