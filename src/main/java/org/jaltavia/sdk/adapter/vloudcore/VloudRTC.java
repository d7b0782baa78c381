/*
 * Maps the BRTC calling API onto Vloud clients and streams. Public calls post their work to the
 * handler thread, where one local camera stream, an optional screen stream and per-user remote
 * entries are created, published, subscribed and released. Settings made before a client or stream
 * exists are kept in fields: startClient applies them to a new client, and ensureLocalStream
 * applies them to a new local stream. applyLocalConfig swaps the local stream when the encoder
 * settings change. Engine events arrive through clientObserver and streamObserver, which update
 * the shared maps and forward to the listener built by setListener, so setListener has to run
 * before joining or capturing. Two self-rescheduling timers on the handler thread report
 * statistics and voice volumes.
 */
package org.jaltavia.sdk.adapter.vloudcore;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.view.View;

import com.baijiayun.Camera1Enumerator;
import com.baijiayun.Camera2Enumerator;
import com.baijiayun.CameraEnumerator;
import com.baijiayun.CameraVideoCapturer;
import com.baijiayun.Loggable;
import com.baijiayun.Logging;
import com.baijiayun.ScreenCapturerAndroid;
import com.baijiayun.VideoFrame;
import com.baijiayun.VideoSink;
import com.baijiayun.utils.LogUtil;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.jaltavia.sdk.BRTCAVError;
import org.jaltavia.sdk.BRTCDef;
import org.jaltavia.sdk.BRTCListener;
import org.jaltavia.sdk.BRTCVideoFrame;
import org.jaltavia.sdk.BRTCVideoView;
import org.jaltavia.sdk.adapter.ABRTC;
import org.jaltavia.sdk.adapter.BRTCAdaptCanvas;
import org.jaltavia.sdk.adapter.BRTCInternalParams;
import org.jaltavia.sdk.adapter.BRTCVideoMirrorMode;
import org.jaltavia.sdk.adapter.MainThreadProxyEventHandler;
import org.jaltavia.sdk.model.input.BRTCScreenShareConfig;
import org.jaltavia.sdk.model.input.BRTCSendAudioConfig;
import org.jaltavia.sdk.model.input.BRTCSendVideoConfig;
import org.jaltavia.sdk.model.output.BRTCStatistics;
import org.jaltavia.sdk.utils.AudioModeManger;
import org.jaltavia.sdk.utils.LogConverter;
import org.jaltavia.sdk.utils.TransErrorCode;
import org.jaltavia.sdk.utils.VideoFrameConverter;
import org.jaltavia.sdk.utils.VolumeUtil;
import org.jaltavia.webrtc.sdk.VloudBeautyManager;
import org.jaltavia.webrtc.sdk.VloudClient;
import org.jaltavia.webrtc.sdk.VloudClientImp;
import org.jaltavia.webrtc.sdk.VloudClientObserver;
import org.jaltavia.webrtc.sdk.VloudDevice;
import org.jaltavia.webrtc.sdk.VloudStream;
import org.jaltavia.webrtc.sdk.VloudStreamImp;
import org.jaltavia.webrtc.sdk.VloudStreamObserver;
import org.jaltavia.webrtc.sdk.VloudUser;
import org.jaltavia.webrtc.sdk.audio.AudioSink;
import org.jaltavia.webrtc.sdk.bean.JoinConfig;
import org.jaltavia.webrtc.sdk.bean.VloudConnectConfig;
import org.jaltavia.webrtc.sdk.bean.VloudRoomInfo;
import org.jaltavia.webrtc.sdk.bean.VloudStreamConfig;
import org.jaltavia.webrtc.sdk.stats.VloudStatsReport;
import org.jaltavia.webrtc.sdk.util.CpuUtil;
import org.jaltavia.webrtc.sdk.util.ImageUtils;
import org.jaltavia.webrtc.sdk.video.IVideoFrameListener;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Adapter that maps the BRTC API onto the Vloud engine (VloudClient and VloudStream). Engine calls
 * are serialised on the handler thread, views are made on the main thread, and every callback
 * reaches the app on the main thread through a MainThreadProxyEventHandler.
 */
public class VloudRTC extends ABRTC {

    private static final String TAG = "VloudRTC";
    private static final String LISTENER_TAG = "VloudRTC-Listener";
    /** Period of onStatistics while in the room, the same as the Tencent engine's. */
    private static final int STATS_INTERVAL_MS = 2000;
    /**
     * One fixed logo name per stream, so a new watermark replaces the previous one and a null
     * image removes it through removeLogo.
     */
    private static final String WATERMARK_NAME = "watermark";

    /**
     * Replaced in joinRoom by the params passed there; the constructor's copy serves until then.
     */
    private BRTCInternalParams brtcParams;
    /**
     * Text from brtc.app.config, kept so that a client created later in startClient still gets it.
     */
    private String comments;
    /**
     * Volatile because engine threads read it while setListener may replace it on the app's
     * thread.
     */
    private volatile MainThreadProxyEventHandler brtcListener;
    /**
     * Written on the handler thread by startClient and destroy; volatile because sendCustomCmdMsg
     * checks it on the caller's thread.
     */
    private volatile VloudClient vloudClient;
    /**
     * True from onRoomJoined until leaveRoom. Local publishing asked for before that waits for it.
     */
    private boolean joined = false;
    /** Set by leaveRoom; a client not started by then is not started at all. */
    private boolean leftRoom = false;
    /**
     * Set by onReConnect so that the next onConnect reports a recovery; a connect with no
     * reconnect before it reports nothing.
     */
    private boolean reconnecting = false;
    /**
     * Time the join request was sent, in ms, so onEnterRoom gets the elapsed join time, e.g. 1500
     * for a join that took one and a half seconds.
     */
    private long joinStartMills;

    /**
     * Read by VloudClient only when initGlobals runs, so they are kept here and handed over in
     * startClient, just before it.
     */
    private BRTCDef.BRTCVideoQosPreference qosPreference;
    /**
     * Audio switch name to on or off, in insertion order; startClient turns each entry into a
     * field trial, e.g. aec=true becomes Vloud-aec/Enabled/.
     */
    private final Map<String, Boolean> audioTrials = new LinkedHashMap<>();
    /**
     * Read by loggable on engine threads for each log line.
     */
    private BRTCDef.BRTCLogLevel logLevel = BRTCDef.BRTCLogLevel.BRTCLogLevelInfo;

    /**
     * Made lazily by ensureLocalStream and swapped by applyLocalConfig; volatile because
     * sendSEIMsg reads it off the handler thread.
     */
    private volatile VloudStream localStream;
    /**
     * The config localStream was made from. The engine reads a local stream's config only when the
     * stream is created, so a changed config means a new stream.
     */
    private VloudStreamConfig localConfig;
    /**
     * Cleared together with the stream in applyLocalConfig, so a non-null value means the current
     * local stream has a capturer.
     */
    private volatile CameraVideoCapturer camera;
    /**
     * Flipped at once by switchCamera, so a stream rebuilt by applyLocalConfig opens the facing
     * last asked for.
     */
    private volatile boolean isFrontCamera = true;
    /**
     * Canvas of the running preview; applyLocalConfig and unpublishLocal use it to restart the
     * preview, and stopLocalPreview clears it.
     */
    private BRTCVloudCanvas localCanvas;
    /**
     * Outlives each local stream, so the render settings and canvas survive a rebuild.
     */
    private final BRTCVloudStream localBVS;
    /**
     * Both local tracks start as muted, so the first unmute of either one publishes the stream,
     * and muting both unpublishes it.
     */
    private boolean localVideoMute = true;
    private boolean localAudioMute = true;
    /** Set by stopLocalAudio, cleared by startLocalAudio; a rebuilt local stream keeps it. */
    private boolean localAudioStopped = false;
    /**
     * True only between the publish in updateLocalPublish and unpublishLocal.
     */
    private boolean isPublished = false;
    /** True once the engine reports the published local stream sending. */
    private boolean localSending = false;
    /**
     * Both flags are cleared by unpublishLocal, so each new publish reports its first frames
     * again.
     */
    private boolean firstVideoReported = false;
    private boolean firstAudioReported = false;
    /**
     * Null until setVideoEncoderParam; the videoConfig() method fills in defaults when it is read.
     */
    private BRTCSendVideoConfig videoConfig;
    /**
     * Non-null only while the small layer is enabled; buildLocalConfig lists it as the first video
     * layer.
     */
    private BRTCSendVideoConfig smallVideoConfig;
    /** "H264" or "VP8" from the codec_name extra parameter; null means the codec of videoConfig. */
    private String codecName;
    /**
     * Derived from the mode in setLocalViewMirror and applied to each new local canvas in
     * startLocalPreview.
     */
    private boolean localMirrorHorizontal = false;
    private boolean localMirrorVertical = false;
    /** Settings of the local stream that a new stream must get again. */
    private VloudStream.EncMirrorMode encMirror = VloudStream.EncMirrorMode.NO_MIRROR;
    private VloudStream.EncRotationMode encRotation = VloudStream.EncRotationMode.KVideoRotation_0;
    /**
     * Image and rate are kept so ensureLocalStream can give a rebuilt stream the same mute
     * picture.
     */
    private Bitmap muteImage;
    private int muteImageFps;
    /**
     * Camera-stream watermark settings, applied again by attachCamera each time a camera is
     * attached.
     */
    private Bitmap watermark;
    private float watermarkX;
    private float watermarkY;
    private float watermarkWidth;
    /**
     * Wrapper around the app's frame listener, kept so each new local stream gets it in
     * ensureLocalStream.
     */
    private IVideoFrameListener frameListener;
    /**
     * Returned at once by getAudioCaptureVolume, while the stream gets the value later on the
     * handler thread.
     */
    private int captureVolume = 100;

    /**
     * Runs the permission flow and sends its results as messages to screenHandler.
     */
    private final BRTCScreenCapture screenCapture;
    /**
     * Uses the looper of handler, so screen messages and engine calls run one after another on a
     * single thread.
     */
    private final Handler screenHandler;
    /**
     * Written on the caller's thread by startScreenCapture and read by startScreenStream once the
     * permission arrives.
     */
    private BRTCSendVideoConfig screenConfig;
    private View floatingView;
    /**
     * Non-null only between startScreenStream and stopScreenStream.
     */
    private VloudStream screenStream;
    private final BRTCVloudStream screenBVS;

    /**
     * Remote camera streams and remote screen streams, each keyed by user id. An entry may exist
     * before the user publishes, holding the canvas and render settings until the stream comes.
     */
    private final ConcurrentHashMap<String, BRTCVloudStream> remoteStreams = new ConcurrentHashMap<>();
    /**
     * Each entry is made with the Sub type in remoteStream, which is how removeRemoteStream and
     * the AV state events tell screen streams apart.
     */
    private final ConcurrentHashMap<String, BRTCVloudStream> subStreams = new ConcurrentHashMap<>();
    /** Last requested per-user mute values. A user with no entry is received. */
    private final ConcurrentHashMap<String, Boolean> audioMutes = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<String, Boolean> videoMutes = new ConcurrentHashMap<>();
    /**
     * Kept per user because every canvas made later by startRemoteView needs them applied again.
     */
    private final ConcurrentHashMap<String, Integer> remoteRotations = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<String, Boolean> remoteMirrors = new ConcurrentHashMap<>();
    /**
     * Global mutes that updateSubscription combines with the per-user mutes.
     */
    private boolean isAudioAllMute = false;
    private boolean isVideoAllMute = false;
    /** Stream ids of the remote streams currently subscribed. */
    private final ConcurrentHashMap<String, Boolean> subscribed = new ConcurrentHashMap<>();
    /** Last custom message sequence per user, to report gaps with onMissCustomCmdMsg. */
    private final ConcurrentHashMap<String, Integer> messageSeqs = new ConcurrentHashMap<>();
    /** Latest engine report of each stream, read by the statistics timer. */
    private final ConcurrentHashMap<BRTCVloudStream, VloudStatsReport> reports = new ConcurrentHashMap<>();
    /**
     * One sink per user id, including the local one; volumeRunnable reports every entry.
     */
    private final ConcurrentHashMap<String, VolumeSink> volumeSinks = new ConcurrentHashMap<>();
    /**
     * Report period in ms; 0 or less means the volume timer is not scheduled.
     */
    private int volumeInterval = 0;

    private final AudioModeManger audioModeManger;

    /** Private, so createVloudRTC is the only way in. */
    private VloudRTC(BRTCInternalParams params) {
        // The parent constructor runs first, so context, handlerThread, localUser and
        // localStreamId are ready for the lines below.
        super(params, "VBRTC");
        brtcParams = params;
        // Uses the application context, so the capture does not hold on to an activity.
        screenCapture = new BRTCScreenCapture(context.getApplicationContext());
        // Screen messages are handled on the handler thread, the same thread that owns the streams
        // and the client.
        screenHandler = new Handler(handlerThread.getLooper(), this::handleScreenMessage);
        screenCapture.setHandler(screenHandler);
        audioModeManger = new AudioModeManger(context);
        // Both entries start with the local user and stream id; only the screen entry's type is
        // changed, to Sub.
        localBVS = new BRTCVloudStream(localUser.getStrUid(), localStreamId);
        screenBVS = new BRTCVloudStream(localUser.getStrUid(), localStreamId);
        screenBVS.setType(BRTCDef.BRTCVideoStreamType.BRTCVideoStreamTypeSub);
    }

    public static VloudRTC createVloudRTC(BRTCInternalParams params) {
        return new VloudRTC(params);
    }

    public VloudBeautyManager getVloudBeautyManager() {
        return VloudClient.getVloudBeautyManager();
    }

    /** The facing of the camera last asked for by startLocalPreview or switchCamera. */
    public boolean isFrontCamera() {
        return isFrontCamera;
    }

    //=================房间============================

    /**
     * The listener is wrapped at once, so callbacks from any engine thread reach it on the main
     * thread. The screen capture reports through the same wrapper; when the user ends the
     * projection (-7001), the screen stream is stopped before the error is forwarded.
     */
    @Override
    public void setListener(final BRTCListener listener) {
        // Each call builds a new wrapper, and screenCapture is pointed at it too, so an earlier
        // listener gets no more callbacks from this adapter.
        brtcListener = new MainThreadProxyEventHandler(mainHandler, listener) {
            @Override
            public void onError(int errorCode, String errMsg, Bundle extraInfo) {
                if (errorCode == BRTCAVError.BRTC_ERR_SCREEN_CAPTURE_STOPPED) {
                    stopScreenCapture();
                }
                super.onError(errorCode, errMsg, extraInfo);
            }
        };
        screenCapture.setEventHandler(brtcListener);
    }

    /**
     * Takes the join parameters on the handler thread, then posts the start of the client. Calls
     * the adapter replays right after joinRoom (setNetworkQosParam, setLogLevel, ...) are posted
     * before that second step, so the settings VloudClient reads only at initGlobals are in place
     * when it runs. Pre-join callExperimentalAPI input arrives in extraParams.
     */
    @Override
    public void joinRoom(final BRTCDef.BRTCParams params) {
        handler.post(() -> {
            // The cast requires a BRTCInternalParams; any other params type throws here on the
            // handler thread.
            brtcParams = (BRTCInternalParams) params;
            localUser = brtcParams.user;
            // Runs before startClient, so audio trials, hardware coding and built-in audio
            // switches from extraParams are set before initGlobals.
            setExtraParameters(brtcParams.extraParams);
            handler.post(() -> startClient());
        });
    }

    private void startClient() {
        // A leaveRoom queued before this task wins, so no client joins after the app has left.
        if (leftRoom) {
            return;
        }
        if (qosPreference != null) {
            // Smooth maps to FRAMERATE and any other preference to RESOLUTION; without a
            // setNetworkQosParam call the engine keeps its own default.
            VloudClient.setVideoAdapter(qosPreference == BRTCDef.BRTCVideoQosPreference.BRTCVideoQosPreferenceSmooth
                    ? VloudClient.VideoLowQualityType.FRAMERATE : VloudClient.VideoLowQualityType.RESOLUTION);
        }
        for (Map.Entry<String, Boolean> trial : audioTrials.entrySet()) {
            VloudClient.addFieldTrails("Vloud-" + trial.getKey() + "/" + (trial.getValue() ? "Enabled" : "Disabled") + "/");
        }
        // A value of 0 or less leaves the engine's Opus redundancy untouched.
        if (brtcParams.audioRedundancy > 0) {
            VloudClient.setOpusEncodeRedundancy(brtcParams.audioRedundancy);
        }
        // Installed before initGlobals, so engine logging from the start passes through loggable
        // and its level filter.
        VloudClient.setLoggable(loggable, Logging.Severity.LS_VERBOSE);
        VloudClient.initGlobals(context);
        // Device errors from recording and playout reach the app as mic and speaker start
        // failures.
        VloudClient.setRecordErrorCallback(message -> brtcListener.onError(BRTCAVError.BRTC_ERR_MIC_START_FAIL, message, null));
        VloudClient.setTrackErrorCallback(message -> brtcListener.onError(BRTCAVError.BRTC_ERR_SPEAKER_START_FAIL, message, null));

        // The client's events all go to clientObserver; services is the JSON text taken from the
        // user token.
        vloudClient = VloudClient.create(brtcParams.services, clientObserver);
        vloudClient.setReconnectConfig(new VloudConnectConfig(brtcParams.retryInterval, brtcParams.retryTimes));
        vloudClient.AddDevice(new VloudDevice(context));
        if (comments != null) {
            vloudClient.setComments(comments);
        }
        JoinConfig joinConfig = new JoinConfig(brtcParams.roomId, localUser.getStrUid(), brtcParams.token);
        joinConfig.signalUrl = brtcParams.proxyInfoReqUri;
        joinConfig.apiUrl = brtcParams.apiUrl;
        // Taken just before the join request, so onEnterRoom measures only the engine's join.
        joinStartMills = System.currentTimeMillis();
        vloudClient.joinRoom(joinConfig, "");
    }

    /** The engine has no exit event, so onExitRoom(0) is sent here once the room is left. */
    @Override
    public void leaveRoom() {
        LogUtil.i(TAG, "leaveRoom");
        handler.post(() -> {
            // The statistics timer stops first, so it cannot report streams that are being torn
            // down.
            handler.removeCallbacks(statsRunnable);
            // Torn down directly rather than by the MSG_SCREEN_STOP message, so it is gone before
            // the client leaves; a later stopScreenStream returns at once on the null stream.
            stopScreenStream();
            screenCapture.stop();
            // Only unpublished: the local stream is kept, and a preview still shown is restarted
            // by unpublishLocal.
            if (isPublished) {
                unpublishLocal();
            }
            if (vloudClient != null) {
                vloudClient.leaveRoom();
            }
            // With joined false, later unmutes only store the flags until a new join.
            joined = false;
            // Also makes any startClient still queued behind this task return without starting.
            leftRoom = true;
            // Entries are dropped along with their canvases, so remote views have to be started
            // again after a new join.
            remoteStreams.clear();
            subStreams.clear();
            subscribed.clear();
            reports.clear();
            brtcListener.onExitRoom(0);
        });
    }

    /**
     * The screen messages are queued before the teardown, and the teardown before the handler
     * thread quits, so all of them run.
     */
    @Override
    public void destroy() {
        screenCapture.stop();
        // screenHandler shares the looper of handler, so this message runs before the teardown
        // posted next.
        screenHandler.sendEmptyMessage(BRTCScreenCapture.MSG_SCREEN_QUIT);
        handler.post(() -> {
            handler.removeCallbacks(statsRunnable);
            handler.removeCallbacks(volumeRunnable);
            if (localStream != null) {
                localStream.release();
                localStream = null;
            }
            if (vloudClient != null) {
                VloudClient.destroy(vloudClient);
                vloudClient = null;
                // The last client is gone: the next engine's initGlobals applies its settings.
                VloudClient.uninitGlobals();
            }
            audioModeManger.unregister();
        });
        super.destroy();
    }

    @Override
    public void renewToken(final String newToken) {
        // With no client yet, the new token is not kept, and the token from joinRoom is used.
        handler.post(() -> {
            if (vloudClient != null) {
                vloudClient.refreshToken(newToken);
            }
        });
    }

    //=================本地音视频============================

    @Override
    public void startLocalAudio(final BRTCDef.BRTCAudioQuality quality) {
        LogUtil.i(TAG, "startLocalAudio with quality :" + quality);
        handler.post(() -> {
            // Creates the stream if needed, so audio can start before any preview or join.
            ensureLocalStream();
            localStream.startLocalAudio(quality.getValue());
            // Cleared so that applyLocalConfig no longer switches audio off on a rebuilt stream.
            localAudioStopped = false;
        });
    }

    @Override
    public void stopLocalAudio() {
        LogUtil.i(TAG, "stopLocalAudio");
        handler.post(() -> {
            // Set first so that applyLocalConfig switches audio off again on a stream it rebuilds.
            localAudioStopped = true;
            if (localStream != null) {
                localStream.enableAudio(false);
            }
        });
    }

    @Override
    public void muteLocalAudio(final boolean mute) {
        LogUtil.i(TAG, "muteLocalAudio: " + mute);
        handler.post(() -> {
            localAudioMute = mute;
            localBVS.getBRtcStream().setMuteAudio(mute);
            // Before publishing, updateLocalPublish sets the track state instead, just before
            // publish.
            if (isPublished) {
                localStream.enableAudio(!mute);
            }
            // May publish the stream on the first unmute, or unpublish it when both tracks end up
            // muted.
            updateLocalPublish();
            // Covers a track that is unmuted after the stream is already sending.
            reportFirstLocalFrames();
        });
    }

    @Override
    public void muteLocalVideo(final boolean mute) {
        LogUtil.i(TAG, "muteLocalVideo: " + mute);
        handler.post(() -> {
            localVideoMute = mute;
            localBVS.getBRtcStream().setMuteVideo(mute);
            // A published stream toggles the track directly; an unpublished one is handled by
            // updateLocalPublish.
            if (isPublished) {
                localStream.enableVideo(!mute);
            }
            updateLocalPublish();
            reportFirstLocalFrames();
        });
    }

    /**
     * The canvas is built on the main thread because it creates a view; the camera and the stream
     * are then set up on the handler thread.
     */
    @Override
    public void startLocalPreview(final boolean frontCamera, final BRTCVideoView localView) {
        // Only adapter canvases can host the engine canvas; any other view is refused and only
        // logged.
        if (!(localView instanceof BRTCAdaptCanvas)) {
            LogUtil.e(TAG, "startLocalPreview with wrong canvas type");
            return;
        }
        mainHandler.post(() -> {
            final BRTCVloudCanvas canvas = setupCanvas(localView);
            handler.post(() -> {
                // Applies pending encoder changes to an existing stream first, so the camera below
                // goes onto the stream that stays.
                applyLocalConfig();
                ensureLocalStream();
                // The first preview attaches a camera; a later one with the other facing only
                // switches the running camera.
                if (camera == null) {
                    attachCamera(frontCamera);
                } else if (camera.isFrontCamera() != frontCamera) {
                    camera.switchCamera(null);
                }
                isFrontCamera = frontCamera;
                localCanvas = canvas;
                // No first-frame sink for the local canvas; only remote canvases report
                // onFirstVideoFrame.
                localBVS.renderCanvas(canvas, null);
                // Applied to the canvas, so this mirror changes only the view;
                // setVideoEncoderMirror covers the sent video.
                canvas.setMirror(localMirrorHorizontal, localMirrorVertical);
                localStream.preview();
            });
        });
    }

    @Override
    public void stopLocalPreview() {
        LogUtil.i(TAG, "stopLocalPreview");
        handler.post(() -> {
            if (localStream != null) {
                // Dropping localCanvas below also keeps unpublishLocal and applyLocalConfig from
                // restarting a preview.
                localStream.unPreview();
            }
            localBVS.renderCanvas(null, null);
            localCanvas = null;
        });
    }

    /**
     * Mode 0 is no mirror, 1 horizontal, 2 mirror plus 180 degrees (vertical), 3 180 degrees
     * (both), the same meaning as for the Tencent engine.
     */
    @Override
    public void setLocalViewMirror(final BRTCVideoMirrorMode mode) {
        handler.post(() -> {
            // E.g. mode 3 sets both flags, mode 1 only horizontal, and mode 0 or any unknown value
            // neither.
            localMirrorHorizontal = mode.getMode() == 1 || mode.getMode() == 3;
            localMirrorVertical = mode.getMode() == 2 || mode.getMode() == 3;
            if (localCanvas != null) {
                localCanvas.setMirror(localMirrorHorizontal, localMirrorVertical);
            }
        });
    }

    @Override
    public void setLocalRenderMode(final BRTCDef.BRTCVideoFillMode mode) {
        handler.post(() -> {
            // Kept on localBVS for canvases made later, and applied to the current canvas if there
            // is one.
            localBVS.setRenderMode(mode);
            if (localCanvas != null) {
                localCanvas.setRenderMode(mode);
            }
        });
    }

    @Override
    public void setLocalViewRotation(final int rotation) {
        handler.post(() -> localBVS.setRenderRotation(rotation));
    }

    @Override
    public void setVideoEncoderParam(final BRTCSendVideoConfig config) {
        LogUtil.i(TAG, "setVideoEncoderParam: " + config.toString());
        handler.post(() -> {
            videoConfig = config;
            // Rebuilds the local stream only if the fps, codec or any layer's size or bitrate
            // differ from the stream's.
            applyLocalConfig();
        });
    }

    @Override
    public int enableEncSmallVideoStream(final boolean enable, final BRTCSendVideoConfig smallConfig) {
        LogUtil.i(TAG, "enableEncSmallVideoStream, enable: " + enable);
        handler.post(() -> {
            // Disabling drops the small config, so the rebuilt stream has the big layer alone.
            smallVideoConfig = enable ? smallConfig : null;
            applyLocalConfig();
        });
        // Returns 0 before the change runs on the handler thread, so the result says nothing about
        // the rebuild.
        return 0;
    }

    /**
     * The AEC, NS and AGC switches reach the audio device only when VloudClient builds it at
     * initGlobals, so they count from the next client on.
     */
    @Override
    public void setAudioEncoderConfiguration(BRTCSendAudioConfig config) {
        // Runs on the caller's thread and sets static VloudClient switches, not anything of the
        // current client.
        VloudClient.setAcousticEchoCanceler(config.enableAec);
        VloudClient.setNoiseSuppressor(config.enableNs);
        VloudClient.setAutomaticGainControl(config.enableAgc);
    }

    @Override
    public void setVideoEncoderMirror(final boolean mirror) {
        LogUtil.i(TAG, "setVideoEncoderMirror: " + mirror);
        handler.post(() -> {
            // Stored so that ensureLocalStream gives a rebuilt stream the same encoder mirror.
            encMirror = mirror ? VloudStream.EncMirrorMode.HORIZON_MIRROR : VloudStream.EncMirrorMode.NO_MIRROR;
            if (localStream != null) {
                localStream.setVideoEncoderMirror(encMirror);
            }
        });
    }

    /** Both enums list 0, 90, 180 and 270 degrees in that order. */
    @Override
    public void setVideoEncoderRotation(final BRTCDef.BRTCVideoRotation rotation) {
        handler.post(() -> {
            // Mapped by position, e.g. the second BRTC rotation becomes the second engine mode.
            encRotation = VloudStream.EncRotationMode.values()[rotation.ordinal()];
            if (localStream != null) {
                localStream.setVideoEncoderRotation(encRotation);
            }
        });
    }

    /** The image replaces the camera while local video is muted. */
    @Override
    public void setVideoMuteImage(final Bitmap image, final int fps) {
        handler.post(() -> {
            muteImage = image;
            muteImageFps = fps;
            if (localStream != null) {
                localStream.setVideoMuteImage(image, fps);
            }
        });
    }

    /**
     * The logo is placed in a virtual screen as wide as the logo divided by widthRatio, with the
     * frame's aspect ratio; the engine scales that screen onto the frame. Stream type 2 marks the
     * screen stream, anything else the camera stream.
     */
    @Override
    public void setWatermark(final Bitmap image, final int streamType, final float xOffset, final float yOffset, final float widthRatio) {
        LogUtil.d(TAG, "setWatermark: streamType: " + streamType + ", x: " + xOffset + ", y: " + yOffset + ", width: " + widthRatio);
        handler.post(() -> {
            // A screen watermark is not stored: with no screen stream the call does nothing, and a
            // screen stream started later has no logo.
            if (streamType == 2) {
                if (screenStream != null) {
                    addWatermark(screenStream, screenConfig, image, xOffset, yOffset, widthRatio);
                }
                return;
            }
            // The camera watermark is stored, and attachCamera adds it again each time a camera is
            // attached.
            watermark = image;
            watermarkX = xOffset;
            watermarkY = yOffset;
            watermarkWidth = widthRatio;
            if (localStream != null) {
                addWatermark(localStream, videoConfig(), image, xOffset, yOffset, widthRatio);
            }
        });
    }

    /**
     * Frames reach the listener on the capture thread. With bufferType 3 (texture) each frame is
     * drawn into a texture of the asked format first. A texture the listener leaves as it was
     * sends the camera frame unchanged.
     */
    @Override
    public int setLocalVideoProcessListener(final int pixelFormat, final int bufferType, final BRTCListener.BRTCVideoFrameListener listener) {
        handler.post(() -> {
            // A null listener stores null, and a current stream is handed null as well;
            // ensureLocalStream then skips it.
            frameListener = listener == null ? null : new IVideoFrameListener() {
                @Override
                public void onGLContextCreated() {
                    listener.onGLContextCreated();
                }

                @Override
                public VideoFrame onProcessVideoFrame(VideoFrame frame) {
                    VideoFrame.Buffer buffer = frame.getBuffer();
                    // Non-texture frames are converted so a texture listener always receives a
                    // texture; pixelFormat 2 asks for an RGB texture, any other value for OES.
                    if (bufferType == 3 && !(buffer instanceof VideoFrame.TextureBuffer)) {
                        VideoFrame.I420Buffer i420 = buffer.toI420();
                        buffer = VideoFrameConverter.createBufferWithType(pixelFormat == 2
                                ? VideoFrameConverter.BufferType.RGB_TEXTURE : VideoFrameConverter.BufferType.OES_TEXTURE, i420);
                        // The I420 copy is needed only to build the texture.
                        i420.release();
                    }
                    // Wraps the possibly converted buffer with the camera frame's rotation and
                    // timestamp.
                    VideoFrame source = new VideoFrame(buffer, frame.getRotation(), frame.getTimestampNs());
                    BRTCVideoFrame srcFrame = VideoFrameConverter.convertToBRTCVideoFrame(source);
                    // Two frames over the same buffer: src is the input, and dst starts as a copy
                    // the listener may point at its own output texture.
                    BRTCVideoFrame dstFrame = VideoFrameConverter.convertToBRTCVideoFrame(source);
                    listener.onProcessVideoFrame(srcFrame, dstFrame);
                    VideoFrame result = null;
                    // Only a different texture id counts as output; drawing in place or leaving
                    // dst alone returns null.
                    if (dstFrame.texture != null && dstFrame.texture.textureId != srcFrame.texture.textureId) {
                        VloudBeautyManager beautyManager = VloudClient.getVloudBeautyManager();
                        result = VideoFrameConverter.convertBRTCToVideoFrame(dstFrame, beautyManager.getI420Handler(), beautyManager.getYuvConverter());
                    }
                    // Releases only the buffer converted here; the camera frame's own buffer is
                    // not released here.
                    if (buffer != frame.getBuffer()) {
                        buffer.release();
                    }
                    return result;
                }

                @Override
                public void onGLContextDestroy() {
                    listener.onGLContextDestroy();
                }
            };
            if (localStream != null) {
                localStream.setLocalVideoFrameListener(frameListener);
            }
        });
        return 0;
    }

    @Override
    public boolean sendSEIMsg(byte[] data, int repeatCount) {
        // Runs on the caller's thread against the volatile stream; false until a local stream
        // exists.
        return localStream != null && localStream.sendSEIMsg(data, repeatCount);
    }

    /**
     * BRTCImpl has already applied the cmd id, size and rate limits. The bytes travel as Base64
     * text to every other user in the room.
     */
    @Override
    public boolean sendCustomCmdMsg(final int cmdID, final byte[] data, boolean reliable, boolean ordered) {
        // False only while no client exists; the result of the queued send is not returned.
        if (vloudClient == null) {
            return false;
        }
        // NO_WRAP gives a single line of text, matching the NO_WRAP decode in onMessage.
        final String message = Base64.encodeToString(data, Base64.NO_WRAP);
        // Sent with an empty string as the target id.
        handler.post(() -> vloudClient.sendMessage(cmdID, "", message));
        return true;
    }

    //=================远端音视频============================

    @Override
    public void startRemoteView(final String userId, final int streamType, final BRTCVideoView remoteView) {
        if (!(remoteView instanceof BRTCAdaptCanvas)) {
            LogUtil.e(TAG, "startRemoteView with wrong canvas type");
            return;
        }
        mainHandler.post(() -> {
            final BRTCVloudCanvas canvas = setupCanvas(remoteView);
            handler.post(() -> {
                // Type 2 picks the user's screen entry and other types the camera entry, made on
                // first use so the canvas can wait for the stream.
                BRTCVloudStream bvs = remoteStream(userId, streamType == 2);
                if (streamType != 2) {
                    // The number picks the enum constant by position; screen entries keep their
                    // Sub type.
                    bvs.setType(BRTCDef.BRTCVideoStreamType.values()[streamType]);
                }
                // A new sink per canvas, so each started view reports its first frame once.
                bvs.renderCanvas(canvas, new FirstFrameSink(userId, bvs));
                // Uses the mirror stored by setRemoteViewMirror; a user with none gets no mirror.
                canvas.setMirror(Boolean.TRUE.equals(remoteMirrors.get(userId)), false);
                if (remoteRotations.containsKey(userId)) {
                    bvs.setRenderRotation(remoteRotations.get(userId));
                }
            });
        });
    }

    @Override
    public void updateRemoteView(String userId, BRTCVideoView remoteView, BRTCDef.BRTCVideoStreamType type) {
        // Passes the enum position as the type number, so only the constant at position 2 reaches
        // the screen entry.
        startRemoteView(userId, type.ordinal(), remoteView);
    }

    @Override
    public void stopRemoteView(final String userId, final int streamType) {
        LogUtil.i(TAG, "stopRemoteView, uid: " + userId + ", type: " + streamType);
        // Creates an empty entry if there was none; only the canvas is detached, and the
        // subscription is left as it is.
        handler.post(() -> remoteStream(userId, streamType == 2).renderCanvas(null, null));
    }

    /** Stored on the user's stream entry and given to the next canvas started for it. */
    @Override
    public void setRemoteRenderMode(final String userId, final BRTCDef.BRTCVideoFillMode mode) {
        // Always the camera entry, so screen views keep their own render mode.
        handler.post(() -> remoteStream(userId, false).setRenderMode(mode));
    }

    /**
     * Rotation and mirror apply to the current canvas and are kept for the next one, since the
     * screens set them just before startRemoteView.
     */
    @Override
    public void setRemoteViewRotation(final String userId, final int rotation) {
        handler.post(() -> {
            remoteRotations.put(userId, rotation);
            remoteStream(userId, false).setRenderRotation(rotation);
        });
    }

    @Override
    public void setRemoteViewMirror(final String userId, final BRTCDef.BRTCVideoStreamType streamType, final BRTCDef.BRTCVideoMirrorType mirror) {
        // streamType is not used, and nothing is applied to a canvas already shown; the value
        // takes effect at the user's next startRemoteView.
        handler.post(() -> remoteMirrors.put(userId, mirror == BRTCDef.BRTCVideoMirrorType.BRTCVideoMirrorTypeEnable));
    }

    /** Index 1 receives the small layer of the user's camera stream, 0 the big one. */
    @Override
    public int setRemoteVideoStreamType(final String userId, final BRTCDef.BRTCVideoStreamType type) {
        // Read on the caller's thread: a user with no entry yet gets -1, and nothing is stored.
        final BRTCVloudStream bvs = remoteStreams.get(userId);
        if (bvs == null) {
            return -1;
        }
        handler.post(() -> {
            // With no stream yet only the type is stored; the engine switch is made only when a
            // stream is present.
            bvs.setType(type);
            if (bvs.getStream() != null) {
                bvs.getStream().toggleVideoStream(type == BRTCDef.BRTCVideoStreamType.BRTCVideoStreamTypeSmall ? 1 : 0);
            }
        });
        return 0;
    }

    @Override
    public void muteRemoteAudio(final String userId, final boolean mute) {
        LogUtil.i(TAG, "muteRemoteAudio, uid:" + userId + ", mute:" + mute);
        handler.post(() -> {
            // Stored even for a user with no stream yet; onStreamPublished applies it through
            // updateSubscription when the stream arrives.
            audioMutes.put(userId, mute);
            updateSubscription(remoteStreams.get(userId));
        });
    }

    @Override
    public void muteRemoteVideoStream(final String userId, final boolean mute) {
        LogUtil.i(TAG, "muteRemoteVideoStream, uid:" + userId + ", mute:" + mute);
        handler.post(() -> {
            videoMutes.put(userId, mute);
            updateSubscription(remoteStreams.get(userId));
        });
    }

    @Override
    public void muteAllRemoteAudio(final boolean mute) {
        LogUtil.i(TAG, "muteAllRemoteAudio: " + mute);
        handler.post(() -> {
            isAudioAllMute = mute;
            // Besides turning off audio in each stream's subscription, mutes engine playout as a
            // whole.
            VloudClient.setSpeakerMute(mute);
            for (BRTCVloudStream bvs : remoteStreams.values()) {
                updateSubscription(bvs);
            }
        });
    }

    @Override
    public void muteAllRemoteVideoStreams(final boolean mute) {
        LogUtil.i(TAG, "muteAllRemoteVideoStreams: " + mute);
        handler.post(() -> {
            isVideoAllMute = mute;
            // Only camera entries are updated; a screen stream is checked against isVideoAllMute
            // only when it is published.
            for (BRTCVloudStream bvs : remoteStreams.values()) {
                updateSubscription(bvs);
            }
        });
    }

    /** The engine's track volume runs from 0 to 10, the API's from 0 to 100. */
    @Override
    public void setRemoteAudioVolume(final String userId, final int volume) {
        LogUtil.i(TAG, "setRemoteAudioVolume, userId:" + userId + ", volume:" + volume);
        handler.post(() -> {
            BRTCVloudStream bvs = remoteStreams.get(userId);
            if (bvs != null && bvs.getStream() != null) {
                // E.g. 100 becomes 10.0 and 50 becomes 5.0; for a user without a stream nothing is
                // stored.
                bvs.getStream().setVolume(volume / 10.0);
            }
        });
    }

    /**
     * A one-shot sink takes the next frame of the local stream, or of the user's camera stream,
     * and turns it into a Bitmap of the frame's size.
     */
    @Override
    public void snapShotVideo(final String userId, final BRTCListener.BRTCSnapShotListener listener) {
        handler.post(() -> {
            final VloudStream stream;
            // The local user gets the local stream and anyone else their camera stream; screen
            // streams are never shot.
            if (userIdToUid(userId) == localUser.getUserId()) {
                stream = localStream;
            } else {
                BRTCVloudStream bvs = remoteStreams.get(userId);
                stream = bvs != null ? bvs.getStream() : null;
            }
            if (stream == null) {
                LogUtil.e(TAG, "snapShotVideo, no video of user " + userId);
                return;
            }
            // The sink may get more frames before its removal runs; the flag lets only the first
            // one through.
            final AtomicBoolean taken = new AtomicBoolean(false);
            stream.addRender(new VideoSink() {
                @Override
                public void onFrame(VideoFrame frame) {
                    if (taken.getAndSet(true)) {
                        return;
                    }
                    // Encoded as a JPEG at quality 100, then decoded back into a Bitmap.
                    byte[] jpeg = ImageUtils.videoFrameToJpegByteArray(frame, 100);
                    final Bitmap bitmap = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
                    final VideoSink sink = this;
                    // Removal is posted to the handler thread rather than done inside the sink's
                    // own frame callback.
                    handler.post(() -> stream.removeRender(sink));
                    // The listener hears on the main thread; a user without a stream gets no
                    // callback at all.
                    mainHandler.post(() -> listener.onSnapShotVideo(userId, bitmap));
                }
            });
        });
    }

    //=================音频设备============================

    @Override
    public void setAudioRoute(BRTCDef.BRTCAudioRoute route) {
        // Only the speakerphone route turns the speaker on; every other route turns it off.
        audioModeManger.setSpeakerPhoneOn(route == BRTCDef.BRTCAudioRoute.BRTCAudioModeSpeakerphone);
    }

    @Override
    public void setSystemVolumeType(final BRTCDef.BRTCSystemVolumeType type) {
        // The audio mode is set at once; the client gets the matching usage only if it already
        // exists.
        final boolean voip = type == BRTCDef.BRTCSystemVolumeType.BRTCSystemVolumeTypeVOIP;
        audioModeManger.setSystemVoiceMode(voip ? AudioManager.MODE_IN_COMMUNICATION : AudioManager.MODE_NORMAL);
        handler.post(() -> {
            if (vloudClient != null) {
                vloudClient.setSystemVolumeType(voip ? AudioAttributes.USAGE_VOICE_COMMUNICATION : AudioAttributes.USAGE_MEDIA);
            }
        });
    }

    /** Every stream carries a VolumeSink from its start; this only starts or stops the report. */
    @Override
    public void enableAudioVolumeEvaluation(final int interval) {
        handler.post(() -> {
            volumeInterval = interval;
            // Removed first, so repeated calls never leave two timers running.
            handler.removeCallbacks(volumeRunnable);
            if (interval > 0) {
                // E.g. 300 gives the first report after 300 ms, and volumeRunnable repeats it
                // every 300 ms.
                handler.postDelayed(volumeRunnable, interval);
            }
        });
    }

    @Override
    public int getAudioCaptureVolume() {
        return captureVolume;
    }

    @Override
    public void setAudioCaptureVolume(final int volume) {
        captureVolume = volume;
        handler.post(() -> {
            if (localStream != null) {
                localStream.setRecordVolume(volume);
            }
        });
    }

    @Override
    public int getAudioPlayoutVolume() {
        return audioModeManger.getSpeakerVolume(true);
    }

    @Override
    public void setAudioPlayoutVolume(int volume) {
        audioModeManger.setSpeakerVolume(volume);
    }

    //=================摄像头============================

    @Override
    public void switchCamera() {
        handler.post(() -> {
            // The facing flips even with no camera, so a stream rebuilt later opens the other
            // facing.
            isFrontCamera = !isFrontCamera;
            if (camera != null) {
                camera.switchCamera(null);
            }
        });
    }

    @Override
    public boolean isCameraZoomSupported() {
        // These camera calls run on the caller's thread against the current capturer, and they
        // return false or do nothing before a camera is attached.
        return camera != null && camera.isZoomSupported();
    }

    @Override
    public void setZoom(int distance) {
        if (camera != null) {
            camera.setZoom(distance);
        }
    }

    @Override
    public boolean isCameraTorchSupported() {
        return camera != null && camera.isTorchSupported();
    }

    @Override
    public boolean enableTorch(boolean enable) {
        return camera != null && camera.enableTorch(enable);
    }

    @Override
    public void setGSensorMode(BRTCDef.BRTCGSensorMode mode) {
        // Only logged; the mode is not kept.
        LogUtil.d(TAG, "setGSensorMode: " + mode + " (not supported by this engine)");
    }

    //=================屏幕分享============================

    /**
     * The permission flow runs through screenHandler: MSG_SCREEN_START asks for it, and
     * MSG_SCREEN_INIT_PROJECTION brings the result that starts the screen stream.
     */
    @Override
    public void startScreenCapture(BRTCSendVideoConfig config, BRTCScreenShareConfig shareConfig) {
        // Defaults when no config is given, so startScreenStream always has a resolution, frame
        // rate and bitrate to read.
        screenConfig = config != null ? config : new BRTCSendVideoConfig();
        floatingView = shareConfig != null ? shareConfig.floatingView : null;
        BRTCScreenCapture.SCREEN_SHARE_ERROR_CODE code = screenCapture.start();
        LogUtil.i(TAG, "startScreenCapture: " + code);
        // Codes other than an unsupported OS version are only logged here.
        if (code == BRTCScreenCapture.SCREEN_SHARE_ERROR_CODE.OS_VERSION_UNSUPPORT) {
            brtcListener.onError(BRTCAVError.BRTC_ERR_SCREEN_CAPTURE_UNSURPORT, "screen capture needs Android 5.0", null);
        }
    }

    @Override
    public void stopScreenCapture() {
        screenCapture.stop();
    }

    @Override
    public void pauseScreenCapture() {
        // The listener hears only when the capture actually changed state.
        if (screenCapture.pause()) {
            brtcListener.onScreenCapturePaused();
        }
    }

    @Override
    public void resumeScreenCapture() {
        if (screenCapture.resume()) {
            brtcListener.onScreenCaptureResumed();
        }
    }

    private boolean handleScreenMessage(Message msg) {
        switch (msg.what) {
            case BRTCScreenCapture.MSG_SCREEN_START:
                screenCapture.doScreenSetup();
                break;
            case BRTCScreenCapture.MSG_SCREEN_INIT_PROJECTION:
                // arg1, arg2 and the Intent carry the permission result, which initProjection
                // turns into a capturer or null.
                startScreenStream(screenCapture.initProjection(msg.arg1, msg.arg2, (Intent) msg.obj));
                break;
            case BRTCScreenCapture.MSG_SCREEN_STOP:
                stopScreenStream();
                // Reported with 0 after the stream is gone.
                brtcListener.onScreenCaptureStoped(0);
                break;
            case BRTCScreenCapture.MSG_SCREEN_QUIT:
                // Quitting tears the stream down without telling the app.
                stopScreenStream();
                break;
        }
        // Every message counts as handled, including unknown ones.
        return true;
    }

    /** A null capturer means the permission was refused; BRTCScreenCapture has reported it. */
    private void startScreenStream(ScreenCapturerAndroid capturer) {
        // With no client there is no room to publish to, and the capturer is dropped.
        if (capturer == null || vloudClient == null) {
            return;
        }
        VloudStreamConfig config = new VloudStreamConfig();
        // Video only; no audio is captured for the screen.
        config.audio = false;
        config.screencast = true;
        config.fps = screenConfig.frameRate;
        // One layer, taken from the screen config.
        config.videoInfos.add(new VloudStreamConfig.VideoInfo(screenConfig.resolution.width, screenConfig.resolution.height, screenConfig.bitrate));
        screenStream = VloudStream.create(config);
        screenStream.registerObserver(streamObserver);
        screenStream.setVideoCapture(capturer, 0);
        // Set before publishing, so streamEntry finds screenBVS for the state and report events
        // that follow.
        screenBVS.setStream(screenStream);
        vloudClient.addStream(screenStream);
        screenStream.publish();
        screenStream.startReportStatus();
        // The floating window is a view, so it is shown on the main thread.
        mainHandler.post(() -> screenCapture.showFloatingWindow(floatingView));
    }

    private void stopScreenStream() {
        if (screenStream == null) {
            return;
        }
        // The report goes first, so the statistics timer no longer lists a stream being released.
        reports.remove(screenBVS);
        screenStream.stopReportStatus();
        // Unpublished and removed from the client before the stream is released.
        screenStream.unPublish();
        if (vloudClient != null) {
            vloudClient.removeStream(screenStream);
        }
        screenStream.release();
        screenStream = null;
        screenBVS.setStream(null);
        mainHandler.post(() -> screenCapture.hideFloatingWindow());
    }

    //=================杂项============================

    /**
     * Engine log lines at or above the level set reach LogUtil. The loggable is installed when the
     * client starts.
     */
    @Override
    public void setLogLevel(final BRTCDef.BRTCLogLevel level) {
        // Takes effect on the next log line, since loggable reads the field each time.
        logLevel = level;
    }

    private final Loggable loggable = (message, severity, tag) -> {
        if (LogConverter.compareLogLevel(logLevel, severity)) {
            // Lines that pass are logged at info level, whatever their engine severity.
            LogUtil.i(tag, message);
        }
    };

    @Override
    public void setLogPath(String logPath) {
        VloudClient.setLoggingStoragePath(logPath, 10 * 1024 * 1024, Logging.Severity.LS_INFO);
    }

    /**
     * Kept until the client starts, whose initGlobals reads it as a field trial. Later calls change
     * nothing in the running engine.
     */
    @Override
    public void setNetworkQosParam(final BRTCDef.BRTCNetworkQosParam param) {
        // Only the preference is kept; the other fields of param are not read here.
        qosPreference = param.preference;
    }

    /**
     * Top-level keys are matched case-insensitively; each value must be a JSON object. Values may
     * come as text, as the adapter's merge of pre-join calls makes them. Example:
     * {"brtc.audio.config":{"aec":true,"builtInaec":true}}.
     */
    @Override
    public void setExtraParameters(String params) {
        if (params == null || params.isEmpty()) {
            return;
        }
        try {
            // A parse error, or a value that is not an object, ends the loop at that key; keys
            // handled before it stay applied.
            JSONObject jsonObj = new JSONObject(params);
            Iterator<String> keys = jsonObj.keys();
            while (keys.hasNext()) {
                String subKey = keys.next();
                JSONObject jsonVal = jsonObj.getJSONObject(subKey);
                LogUtil.d(TAG, "setExtraParameters, (" + subKey + ")=(" + jsonVal.toString() + ")");
                if (subKey.compareToIgnoreCase("brtc.video.params") == 0) {
                    if (jsonVal.has("local_mirror")) {
                        // Goes through the public setters, so the change is posted to the handler
                        // thread like an app call.
                        setLocalViewMirror(new BRTCVideoMirrorMode(jsonVal.getInt("local_mirror")));
                    }
                    if (jsonVal.has("enc_mirror")) {
                        // Any non-zero number turns the encoder mirror on.
                        setVideoEncoderMirror(jsonVal.getInt("enc_mirror") != 0);
                    }
                    if (jsonVal.has("hardware_encode_decode")) {
                        VloudClient.setVideoHwAcceleration(jsonVal.getBoolean("hardware_encode_decode"));
                    }
                    // Matches by substring of the list text, so the model name only has to appear
                    // somewhere in it.
                    if (jsonVal.optString("android_hardware_encode_blacklist").contains(Build.MODEL)) {
                        VloudClient.setVideoHwAcceleration(false);
                    }
                    if (jsonVal.has("codec_name")) {
                        // 1 picks VP8, and any other number picks H264.
                        final String codec = jsonVal.getInt("codec_name") == 1 ? "VP8" : "H264";
                        // Posted because codecName and the rebuild belong to the handler thread.
                        handler.post(() -> {
                            codecName = codec;
                            applyLocalConfig();
                        });
                    }
                }
                if (subKey.compareToIgnoreCase("brtc.audio.config") == 0) {
                    // These four become field trials only in startClient, so they count only
                    // before the client starts.
                    for (String name : new String[]{"aec", "daaec", "agc", "ns"}) {
                        if (jsonVal.has(name)) {
                            audioTrials.put(name, jsonVal.getBoolean(name));
                        }
                    }
                    if (jsonVal.has("builtInaec")) {
                        VloudClient.setAcousticEchoCanceler(jsonVal.getBoolean("builtInaec"));
                    }
                    if (jsonVal.has("builtInagc")) {
                        VloudClient.setAutomaticGainControl(jsonVal.getBoolean("builtInagc"));
                    }
                    if (jsonVal.has("builtInans")) {
                        VloudClient.setNoiseSuppressor(jsonVal.getBoolean("builtInans"));
                    }
                    // Checked after the daaec key, so the blacklist wins over an explicit true.
                    if (jsonVal.optString("android_daaec_blacklist").contains(Build.MODEL)) {
                        audioTrials.put("daaec", false);
                    }
                    // Likewise checked after builtInaec, so the whitelist turns the built-in echo
                    // canceler on even after a false.
                    if (jsonVal.optString("android_builtinaec_whitelist").contains(Build.MODEL)) {
                        VloudClient.setAcousticEchoCanceler(true);
                    }
                }
                if (subKey.compareToIgnoreCase("brtc.app.config") == 0 && jsonVal.has("comments")) {
                    final String text = jsonVal.getString("comments");
                    // Stored for a later client, and also set on the current client if one exists.
                    handler.post(() -> {
                        comments = text;
                        if (vloudClient != null) {
                            vloudClient.setComments(text);
                        }
                    });
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    //=================本地流============================

    private BRTCSendVideoConfig videoConfig() {
        // Filled with defaults on first read, so the code that builds streams never sees null.
        if (videoConfig == null) {
            videoConfig = new BRTCSendVideoConfig();
        }
        return videoConfig;
    }

    /** Video layers are listed small to big; the last one sets the capture size. */
    private VloudStreamConfig buildLocalConfig() {
        BRTCSendVideoConfig big = videoConfig();
        VloudStreamConfig config = new VloudStreamConfig();
        config.fps = big.frameRate;
        // codec_name from the extra parameters overrides the name of the config's codec enum.
        config.codec = codecName != null ? codecName : big.codec.name();
        // E.g. small 320x180 and big 1280x720 give two layers with the small one first; without a
        // small config only the big layer is listed.
        if (smallVideoConfig != null) {
            config.videoInfos.add(new VloudStreamConfig.VideoInfo(smallVideoConfig.resolution.width, smallVideoConfig.resolution.height, smallVideoConfig.bitrate));
        }
        config.videoInfos.add(new VloudStreamConfig.VideoInfo(big.resolution.width, big.resolution.height, big.bitrate));
        return config;
    }

    private static String configKey(VloudStreamConfig config) {
        // A text key of fps, codec and every layer, e.g. 15/H264/320x180@300/1280x720@1500; equal
        // keys mean applyLocalConfig keeps the stream.
        StringBuilder key = new StringBuilder(config.fps + "/" + config.codec);
        for (VloudStreamConfig.VideoInfo info : config.videoInfos) {
            key.append("/").append(info.width).append("x").append(info.height).append("@").append(info.bitrate);
        }
        return key.toString();
    }

    /**
     * Creates the local stream with every local setting made so far. It is registered for its
     * state, reports, volume and the frame listener.
     */
    private void ensureLocalStream() {
        if (localStream != null) {
            return;
        }
        // Kept so that applyLocalConfig can tell whether the settings have changed since this
        // stream was made.
        localConfig = buildLocalConfig();
        localStream = VloudStream.create(localConfig);
        localStream.registerObserver(streamObserver);
        // Replaces any earlier sink under the local user id in volumeSinks.
        localStream.addSink(volumeSink(localUser.getStrUid()));
        localStream.setVideoEncoderMirror(encMirror);
        localStream.setVideoEncoderRotation(encRotation);
        localStream.setRecordVolume(captureVolume);
        if (muteImage != null) {
            localStream.setVideoMuteImage(muteImage, muteImageFps);
        }
        if (frameListener != null) {
            localStream.setLocalVideoFrameListener(frameListener);
        }
        localBVS.setStream(localStream);
    }

    /**
     * When the encoder settings differ from those of the current local stream, replaces it by a new
     * one with the same camera facing, canvas and publish state.
     */
    private void applyLocalConfig() {
        // With no stream yet, the new settings are simply picked up by the next ensureLocalStream.
        if (localStream == null || configKey(buildLocalConfig()).equals(configKey(localConfig))) {
            return;
        }
        // Read before the teardown, since unpublishLocal clears isPublished.
        boolean published = isPublished;
        boolean capturing = camera != null;
        if (published) {
            unpublishLocal();
        }
        // Detaches the view from the old stream before that stream is released.
        localBVS.renderCanvas(null, null);
        localStream.release();
        localStream = null;
        // The old capturer goes with the old stream; a new one is made below if a camera was
        // running.
        camera = null;
        ensureLocalStream();
        if (capturing) {
            // Uses isFrontCamera, so a facing set by switchCamera carries over.
            attachCamera(isFrontCamera);
        }
        if (localCanvas != null) {
            localBVS.renderCanvas(localCanvas, null);
            localStream.preview();
        }
        if (published) {
            // Publishes the new stream with the current mute flags, not the old stream's track
            // states.
            updateLocalPublish();
        }
        if (localAudioStopped) {
            localStream.enableAudio(false);
        }
    }

    /**
     * Gives the local stream a camera of the asked facing. The watermark is added after it, since
     * the stream blends logos only once it captures.
     */
    private void attachCamera(boolean front) {
        // Camera2 where the device supports it, otherwise Camera1.
        CameraEnumerator enumerator = Camera2Enumerator.isSupported(context) ? new Camera2Enumerator(context) : new Camera1Enumerator();
        String[] names = enumerator.getDeviceNames();
        // The first camera is the fallback when none has the asked facing.
        String name = names[0];
        for (String deviceName : names) {
            if (enumerator.isFrontFacing(deviceName) == front) {
                name = deviceName;
                break;
            }
        }
        camera = enumerator.createCapturer(name, null);
        localStream.setVideoCapture(camera, videoConfig().orientationMode.getValue());
        if (watermark != null) {
            addWatermark(localStream, videoConfig(), watermark, watermarkX, watermarkY, watermarkWidth);
        }
    }

    /**
     * Publishes the local stream on the first unmute of either track once in the room, and
     * unpublishes it when both are muted. A muted track is switched off before publishing.
     */
    private void updateLocalPublish() {
        // Before joining, the mute flags are only stored; onRoomJoined calls this again.
        if (!joined) {
            return;
        }
        boolean living = !localAudioMute || !localVideoMute;
        localBVS.getBRtcStream().setLiving(living);
        if (living && !isPublished) {
            // Makes the stream here if neither a preview nor an audio start made it.
            ensureLocalStream();
            // Track states are set before publish, so a muted track is not switched on when
            // publishing starts.
            localStream.enableAudio(!localAudioMute);
            if (localVideoMute) {
                localStream.enableVideo(false);
            }
            vloudClient.addStream(localStream);
            localStream.publish();
            localStream.startReportStatus();
            isPublished = true;
        } else if (!living && isPublished) {
            unpublishLocal();
        }
    }

    /**
     * Once the engine sends the local stream, each unmuted track reports its first frame, once per
     * publish.
     */
    private void reportFirstLocalFrames() {
        // Called on each unmute and when the engine reports sending, so a track unmuted later
        // still reports once.
        if (localSending && !localVideoMute && !firstVideoReported) {
            firstVideoReported = true;
            brtcListener.onSendFirstLocalVideoFrame(BRTCDef.BRTCVideoStreamType.BRTCVideoStreamTypeBig.getValue());
        }
        if (localSending && !localAudioMute && !firstAudioReported) {
            firstAudioReported = true;
            brtcListener.onSendFirstLocalAudioFrame();
        }
    }

    /** Unpublishing stops the camera, so a preview still shown is started again. */
    private void unpublishLocal() {
        localSending = false;
        firstVideoReported = false;
        firstAudioReported = false;
        // The statistics timer stops listing the local stream.
        reports.remove(localBVS);
        localStream.stopReportStatus();
        localStream.unPublish();
        vloudClient.removeStream(localStream);
        isPublished = false;
        if (localCanvas != null) {
            localStream.preview();
        }
    }

    private void addWatermark(VloudStream stream, BRTCSendVideoConfig config, Bitmap image, float x, float y, float widthRatio) {
        if (image == null) {
            stream.removeLogo(WATERMARK_NAME);
            return;
        }
        // E.g. a logo 200 wide with widthRatio 0.1 gives a virtual screen 2000 wide; at 1280x720
        // it is 2000*720/1280 = 1125 high, and x 0.05, y 0.1 become 100 and 112.
        int screenWidth = (int) (image.getWidth() / widthRatio);
        // Integer division, so the height is rounded down.
        int screenHeight = screenWidth * config.resolution.height / config.resolution.width;
        stream.addImageLogo(WATERMARK_NAME, image, (int) (x * screenWidth), (int) (y * screenHeight), screenWidth, screenHeight, 1.0);
    }

    //=================远端流============================

    private BRTCVloudStream remoteStream(String userId, boolean screen) {
        ConcurrentHashMap<String, BRTCVloudStream> map = screen ? subStreams : remoteStreams;
        BRTCVloudStream bvs = map.get(userId);
        if (bvs == null) {
            // The user id serves as both ids of the new entry.
            bvs = new BRTCVloudStream(userId, userId);
            if (screen) {
                bvs.setType(BRTCDef.BRTCVideoStreamType.BRTCVideoStreamTypeSub);
            }
            // Every caller runs on the handler thread, so the get and the put cannot race.
            map.put(userId, bvs);
        }
        return bvs;
    }

    /**
     * Receives what the user's mute requests and the global mutes leave on: the remote stream's
     * config is updated, and it is subscribed while anything is on.
     */
    private void updateSubscription(BRTCVloudStream bvs) {
        if (bvs == null || bvs.getStream() == null) {
            return;
        }
        VloudStream stream = bvs.getStream();
        String userId = bvs.getBRtcStream().getUserId();
        // E.g. muteAllRemoteAudio(true) with no per-user entries leaves audio false and video
        // true, so the stream stays subscribed for video only.
        boolean audio = !isAudioAllMute && !Boolean.TRUE.equals(audioMutes.get(userId));
        boolean video = !isVideoAllMute && !Boolean.TRUE.equals(videoMutes.get(userId));
        bvs.getBRtcStream().setMuteAudio(!audio);
        bvs.getBRtcStream().setMuteVideo(!video);
        // The config is changed before subscribe, so a new subscription already carries the
        // current audio and video choice.
        VloudStreamConfig config = stream.getConfig();
        config.audio = audio;
        config.video = video;
        stream.setConfig(config);
        subscribe(stream, audio || video);
    }

    private void subscribe(VloudStream stream, boolean on) {
        // Tracked by stream id, so repeated calls with the same value do nothing.
        boolean isSubscribed = subscribed.containsKey(stream.getStreamId());
        if (on && !isSubscribed) {
            subscribed.put(stream.getStreamId(), true);
            stream.subscribe();
            stream.startReportStatus();
        } else if (!on && isSubscribed) {
            subscribed.remove(stream.getStreamId());
            stream.stopReportStatus();
            stream.unSubscribe();
            // Drops the last report, so statistics no longer list the stream.
            reports.remove(streamEntry(stream));
        }
    }

    /** The local stream, the screen stream or the remote entry holding the stream. */
    private BRTCVloudStream streamEntry(VloudStream stream) {
        if (stream == localStream) {
            return localBVS;
        }
        if (stream == screenStream) {
            return screenBVS;
        }
        // A linear search over both maps, run for every engine report and state event.
        for (BRTCVloudStream bvs : remoteStreams.values()) {
            if (bvs.getStream() == stream) {
                return bvs;
            }
        }
        for (BRTCVloudStream bvs : subStreams.values()) {
            if (bvs.getStream() == stream) {
                return bvs;
            }
        }
        return null;
    }

    /**
     * Builds a canvas on every call and attaches it to the adapter view. Runs on the main thread.
     */
    private BRTCVloudCanvas setupCanvas(BRTCVideoView view) {
        BRTCAdaptCanvas adaptCanvas = (BRTCAdaptCanvas) view;
        BRTCVloudCanvas canvas = new BRTCVloudCanvas(adaptCanvas.getContext());
        // The parent is set before setCanvas, which then copies the adapter's stored mirror, mode
        // and rotation onto the new canvas.
        canvas.setParentView(adaptCanvas.getView());
        adaptCanvas.setCanvas(canvas);
        return canvas;
    }

    /** Reports the size of the first frame a remote canvas gets, with the stream type it shows. */
    private class FirstFrameSink implements VideoSink {
        private final String userId;
        private final BRTCVloudStream bvs;
        private boolean fired = false;

        FirstFrameSink(String userId, BRTCVloudStream bvs) {
            this.userId = userId;
            this.bvs = bvs;
        }

        @Override
        public void onFrame(VideoFrame frame) {
            if (!fired) {
                // Set on the first frame, so later frames on the same canvas report nothing.
                fired = true;
                // Sizes after rotation, e.g. a 640x480 frame rotated by 90 degrees reports
                // 480x640.
                brtcListener.onFirstVideoFrame(userId, bvs.getType().getValue(), frame.getRotatedWidth(), frame.getRotatedHeight());
            }
        }
    }

    //=================音量与统计============================

    private VolumeSink volumeSink(String userId) {
        VolumeSink sink = new VolumeSink(userId);
        volumeSinks.put(userId, sink);
        return sink;
    }

    /** Keeps the level of one user's 16-bit PCM audio, computed by VolumeUtil. */
    private static class VolumeSink implements AudioSink {
        private final String userId;
        /**
         * Volatile so that volumeRunnable on the handler thread sees the state written on the
         * audio thread.
         */
        private volatile VolumeUtil.VolumeState state = new VolumeUtil.VolumeState();

        VolumeSink(String userId) {
            this.userId = userId;
        }

        @Override
        public void onData(byte[] data, int bitsPerSample, int sampleRate, int channels, int frames) {
            // Reads the bytes as little-endian 16-bit samples; bitsPerSample and sampleRate are
            // not used.
            state = VolumeUtil.ComputeLevel(ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer(), channels, state);
        }
    }

    private final Runnable volumeRunnable = new Runnable() {
        @Override
        public void run() {
            ArrayList<BRTCDef.BRTCVolumeInfo> volumes = new ArrayList<>();
            int totalVolume = 0;
            for (VolumeSink sink : volumeSinks.values()) {
                volumes.add(new BRTCDef.BRTCVolumeInfo(sink.userId, sink.state.currentLevel));
                // The total is the loudest user's level, not a sum.
                totalVolume = Math.max(totalVolume, sink.state.currentLevel);
            }
            brtcListener.onUserVoiceVolume(volumes, totalVolume);
            // Reschedules itself until enableAudioVolumeEvaluation or destroy removes it.
            handler.postDelayed(this, volumeInterval);
        }
    };

    /**
     * Turns the latest report of every stream into one BRTCStatistics: local entries for the camera
     * and screen streams, remote entries for the streams received.
     */
    private final Runnable statsRunnable = new Runnable() {
        @Override
        public void run() {
            BRTCStatistics statistics = new BRTCStatistics();
            statistics.appCpu = CpuUtil.getAppCpuUsage();
            statistics.localArray = new ArrayList<>();
            statistics.remoteArray = new ArrayList<>();
            for (Map.Entry<BRTCVloudStream, VloudStatsReport> entry : reports.entrySet()) {
                BRTCVloudStream bvs = entry.getKey();
                VloudStatsReport report = entry.getValue();
                if (report.transport_new != null && report.transport_new.length > 0) {
                    // Room rtt is the largest first-transport rtt over all the streams.
                    statistics.rtt = Math.max(statistics.rtt, report.transport_new[0].rtt);
                }
                // Sent and received bytes are summed over every stream's latest report.
                statistics.sendBytes += report.statsStatistics.audio.bytesSent + report.statsStatistics.video.bytesSent;
                statistics.receiveBytes += report.statsStatistics.audio.bytesReceived + report.statsStatistics.video.bytesReceived;
                if (bvs == localBVS || bvs == screenBVS) {
                    BRTCStatistics.BRTCLocalStatistics local = new BRTCStatistics.BRTCLocalStatistics();
                    local.width = report.resolution.width;
                    local.height = report.resolution.height;
                    local.frameRate = report.framerate;
                    local.videoBitrate = report.bitrate.video.upload;
                    local.audioBitrate = report.bitrate.audio.upload;
                    local.streamType = bvs.getType().getValue();
                    statistics.localArray.add(local);
                    // The worst stream's send loss, capped at 100.
                    statistics.upLoss = Math.min(100, Math.max(statistics.upLoss, bvs.getSendLoss()));
                } else {
                    BRTCStatistics.BRTCRemoteStatistics remote = new BRTCStatistics.BRTCRemoteStatistics();
                    remote.userId = bvs.getBRtcStream().getUserId();
                    // finalLoss is the video download loss stored by onStreamReport.
                    remote.finalLoss = bvs.getReceiveLoss();
                    remote.width = report.resolution.width;
                    remote.height = report.resolution.height;
                    remote.frameRate = report.framerate;
                    remote.videoBitrate = report.bitrate.video.download;
                    remote.audioBitrate = report.bitrate.audio.download;
                    remote.streamType = bvs.getType().getValue();
                    statistics.remoteArray.add(remote);
                    statistics.downLoss = Math.min(100, Math.max(statistics.downLoss, bvs.getReceiveLoss()));
                }
            }
            brtcListener.onStatistics(statistics);
            // Reschedules itself until leaveRoom or destroy removes it.
            handler.postDelayed(this, STATS_INTERVAL_MS);
        }
    };

    //=================引擎回调============================

    private final VloudClientObserver clientObserver = new VloudClientObserver() {

        @Override
        public void onRoomJoined(final String error, VloudRoomInfo roomInfo) {
            LogUtil.i(LISTENER_TAG, "onRoomJoined, error:" + error);
            // Handled on the handler thread, so joined and the first publish are ordered with the
            // app's calls.
            handler.post(() -> {
                // Any non-empty error text is a failed join, and joined stays false.
                if (error != null && !error.isEmpty()) {
                    brtcListener.onError(BRTCAVError.BRTC_ERR_ROOM_ENTER_FAIL, error, null);
                    return;
                }
                joined = true;
                brtcListener.onEnterRoom(System.currentTimeMillis() - joinStartMills);
                // The first statistics report comes two seconds after entering the room.
                handler.postDelayed(statsRunnable, STATS_INTERVAL_MS);
                // Publishes whatever the app unmuted before the join finished.
                updateLocalPublish();
            });
        }

        @Override
        public void onConnectFailed(int code, String description) {
            LogUtil.e(LISTENER_TAG, "onConnectFailed, code:" + code + ", description:" + description);
            // Engine codes are mapped to BRTC error codes before they reach the app.
            brtcListener.onError(TransErrorCode.TranErrorCodeFromFailedCode(code), description, null);
        }

        @Override
        public void onFailed(int code, String description, int methodCode, String sequence) {
            LogUtil.e(LISTENER_TAG, "onFailed, code:" + code + ", description:" + description);
            brtcListener.onError(TransErrorCode.TranErrorCodeFromFailedCode(code), description, null);
        }

        @Override
        public void onDisConnect() {
            LogUtil.w(LISTENER_TAG, "onDisConnect");
            brtcListener.onConnectionLost();
        }

        @Override
        public void onReConnect() {
            LogUtil.i(LISTENER_TAG, "onReConnect");
            reconnecting = true;
            brtcListener.onTryToReconnect();
        }

        @Override
        public void onConnect() {
            LogUtil.i(LISTENER_TAG, "onConnect");
            // Reports a recovery only after an onReConnect.
            if (reconnecting) {
                reconnecting = false;
                brtcListener.onConnectionRecovery();
            }
        }

        @Override
        public void onReConnectFailed() {
            LogUtil.e(LISTENER_TAG, "onReConnectFailed");
            brtcListener.onError(BRTCAVError.BRTC_ERR_ROOM_RECONNECT_FAILED, "reconnect failed", null);
        }

        @Override
        public void onParticipantJoin(String room, VloudUser user) {
            LogUtil.i(LISTENER_TAG, "onParticipantJoin, userId:" + user.getUserId());
            brtcListener.onRemoteUserEnterRoom(user.getUserId());
        }

        @Override
        public void onParticipantLeft(String room, VloudUser user) {
            final String userId = user.getUserId();
            LogUtil.i(LISTENER_TAG, "onParticipantLeft, userId:" + userId);
            // The user's entries go, along with any canvas they held; the requests in audioMutes
            // and videoMutes stay for a return.
            handler.post(() -> {
                remoteStreams.remove(userId);
                subStreams.remove(userId);
                messageSeqs.remove(userId);
                volumeSinks.remove(userId);
                brtcListener.onRemoteUserLeaveRoom(userId, 0);
            });
        }

        /**
         * The stream takes the entry made for the user, and with it any canvas waiting there. It
         * is received unless the user was muted.
         */
        @Override
        public void onStreamPublished(final VloudStream stream) {
            if (stream.isLocal()) {
                // Local streams are published and tracked by this adapter's own publish code.
                return;
            }
            handler.post(() -> {
                // A stream unpublished before this runs is already closed: its calls throw, and
                // the queued onStreamUnpublished clears whatever was set up.
                try {
                    String userId = stream.getUserId();
                    boolean screen = stream.getConfig().screencast;
                    BRTCVloudStream bvs = remoteStream(userId, screen);
                    bvs.setStream(stream);
                    stream.registerObserver(streamObserver);
                    if (screen) {
                        brtcListener.onUserSubStreamAvailable(userId, true);
                        // Screen streams ignore per-user mutes and follow only the global video
                        // mute.
                        subscribe(stream, !isVideoAllMute);
                    } else {
                        // Each camera stream gets a new sink, replacing the user's earlier one in
                        // volumeSinks.
                        stream.addSink(volumeSink(userId));
                        brtcListener.onUserVideoAvailable(userId, stream.hasVideo());
                        brtcListener.onUserAudioAvailable(userId, stream.hasAudio());
                        updateSubscription(bvs);
                    }
                } catch (IllegalStateException e) {
                    LogUtil.w(LISTENER_TAG, "onStreamPublished, closed already: " + stream.getStreamId());
                }
            });
        }

        @Override
        public void onStreamUnpublished(final VloudStream stream) {
            // Unpublish and disconnect both take the same removal path.
            handler.post(() -> removeRemoteStream(stream));
        }

        @Override
        public void onStreamDisconnect(final VloudStream stream) {
            handler.post(() -> removeRemoteStream(stream));
        }

        @Override
        public void onEvicted(String error, VloudUser vloudUser) {
            LogUtil.i(LISTENER_TAG, "onEvicted");
            // Reason 1 for an eviction and 2 for a closed room, next to the 0 sent by leaveRoom.
            brtcListener.onExitRoom(1);
        }

        @Override
        public void onRoomClosed(String error) {
            LogUtil.i(LISTENER_TAG, "onRoomClosed");
            brtcListener.onExitRoom(2);
        }

        /**
         * The message is Base64 text; a jump in the sender's sequence reports the messages missed.
         */
        @Override
        public void onMessage(String error, VloudClientImp.MessageInfo messageInfo) {
            // E.g. a last sequence of 4 followed by 7 reports 2 missed messages before delivering
            // 7; a user's first message reports no gap.
            Integer lastSeq = messageSeqs.put(messageInfo.userId, messageInfo.seq);
            if (lastSeq != null && messageInfo.seq > lastSeq + 1) {
                brtcListener.onMissCustomCmdMsg(messageInfo.userId, messageInfo.cmdid, 0, messageInfo.seq - lastSeq - 1);
            }
            // Decoded back from the Base64 text that sendCustomCmdMsg produces.
            brtcListener.onRecvCustomCmdMsg(messageInfo.userId, messageInfo.cmdid, messageInfo.seq, Base64.decode(messageInfo.msg, Base64.NO_WRAP));
        }

        @Override
        public void OnStreamError(String message) {
            LogUtil.e(LISTENER_TAG, "OnStreamError: " + message);
            brtcListener.onError(BRTCAVError.BRTC_ERR_ROOM_ERROR, message, null);
        }

        @Override
        public void OnRoomError(String message) {
            LogUtil.e(LISTENER_TAG, "OnRoomError: " + message);
            brtcListener.onError(BRTCAVError.BRTC_ERR_ROOM_ERROR, message, null);
        }

        @Override
        public void onTokenWillExpire(String error, int ttl) {
            // Only logged; the app hears nothing until onTokenExpire.
            LogUtil.w(LISTENER_TAG, "onTokenWillExpire, ttl:" + ttl);
        }

        @Override
        public void onTokenExpire(String error) {
            LogUtil.e(LISTENER_TAG, "onTokenExpire");
            brtcListener.onError(BRTCAVError.BRTC_ERR_INVALID_USER_TOKEN, "token expired", null);
        }
    };

    private void removeRemoteStream(VloudStream stream) {
        BRTCVloudStream bvs = streamEntry(stream);
        // The local and screen streams are torn down by their own code, not here.
        if (bvs == null || bvs == localBVS || bvs == screenBVS) {
            return;
        }
        String userId = bvs.getBRtcStream().getUserId();
        // The entry keeps its canvas and settings for a new stream from the same user.
        bvs.setStream(null);
        subscribed.remove(stream.getStreamId());
        reports.remove(bvs);
        // The entry's type tells a screen stream from a camera stream, so only the matching
        // availability events are sent.
        if (bvs.getType() == BRTCDef.BRTCVideoStreamType.BRTCVideoStreamTypeSub) {
            brtcListener.onUserSubStreamAvailable(userId, false);
        } else {
            volumeSinks.remove(userId);
            brtcListener.onUserVideoAvailable(userId, false);
            brtcListener.onUserAudioAvailable(userId, false);
        }
    }

    /** One observer for every stream, local or remote. */
    private final VloudStreamObserver streamObserver = new VloudStreamObserver() {

        /** Both enums list the same six states in the same order. */
        @Override
        public void onStreamConnectionChange(VloudStream stream, VloudStreamImp.ConnectionState state) {
            BRTCVloudStream bvs = streamEntry(stream);
            if (bvs != null) {
                // Only Connected counts as connected.
                bvs.setConnect(state == VloudStreamImp.ConnectionState.Connected);
                brtcListener.onStreamConnectionChange(bvs.getBRtcStream().getUserId(), BRTCDef.BRTCStreamState.values()[state.ordinal()]);
            }
        }

        /**
         * A published local stream reports its stream type, 0 for the camera and 2 for the screen.
         */
        @Override
        public void onStreamStateChange(VloudStream stream, VloudStreamImp.StreamState state) {
            LogUtil.i(LISTENER_TAG, "onStreamStateChange: " + state);
            if (state != VloudStreamImp.StreamState.Publish) {
                return;
            }
            // The screen stream reports at once, while the camera stream goes through the handler
            // so that isPublished and the mute flags are read on their own thread.
            if (stream == screenStream) {
                brtcListener.onSendFirstLocalVideoFrame(BRTCDef.BRTCVideoStreamType.BRTCVideoStreamTypeSub.getValue());
            } else {
                handler.post(() -> {
                    // An event for a stream since replaced or unpublished is ignored.
                    if (stream == localStream && isPublished) {
                        localSending = true;
                        reportFirstLocalFrames();
                    }
                });
            }
        }

        @Override
        public void onStreamAVStateChange(VloudStream stream, boolean isAudioMuted, boolean isVideoMuted) {
            // Local track changes are known from the mute calls, so only remote ones are
            // forwarded.
            if (stream.isLocal()) {
                return;
            }
            BRTCVloudStream bvs = streamEntry(stream);
            if (bvs == null) {
                return;
            }
            String userId = bvs.getBRtcStream().getUserId();
            if (bvs.getType() == BRTCDef.BRTCVideoStreamType.BRTCVideoStreamTypeSub) {
                brtcListener.onUserSubStreamAvailable(userId, !isVideoMuted);
            } else {
                brtcListener.onUserAudioAvailable(userId, !isAudioMuted);
                brtcListener.onUserVideoAvailable(userId, !isVideoMuted);
            }
        }

        @Override
        public void onAudioTrackAdded(VloudStream stream) {
            if (!stream.isLocal()) {
                // The arrival of a remote audio track is reported as its first audio frame.
                brtcListener.onFirstAudioFrame(stream.getUserId());
            }
        }

        /** Keeps the losses on the stream entry and the report for the statistics timer. */
        @Override
        public void onStreamReport(VloudStream stream, VloudStatsReport report) {
            BRTCVloudStream bvs = streamEntry(stream);
            if (bvs == null) {
                return;
            }
            // Local entries keep their video upload loss, remote ones their video download loss
            // and received packet count.
            if (stream.isLocal()) {
                bvs.setSendLoss(report.packetLoss.video.upload);
            } else {
                bvs.setReceiveLoss(report.packetLoss.video.download);
                bvs.setPacketSum(report.statsStatistics.video.packetsReceived);
            }
            // Replaces the stream's previous report; statsRunnable reads only the latest one.
            reports.put(bvs, report);
        }

        @Override
        public void onStreamFailed(VloudStream stream, int code, String description) {
            LogUtil.e(LISTENER_TAG, "onStreamFailed, code:" + code + ", description:" + description);
            // Failures of remote streams are only logged.
            if (stream.isLocal()) {
                brtcListener.onError(stream == screenStream ? BRTCAVError.BRTC_ERR_SCREEN_CAPTURE_START_FAIL : BRTCAVError.BRTC_ERR_CAMERA_START_FAIL, description, null);
            }
        }

        @Override
        public void onRecvSEIMsg(VloudStream stream, byte[] data) {
            // Forwarded as it comes, on the engine's thread until the main-thread proxy takes it.
            brtcListener.onRecvSEIMsg(stream.getUserId(), data);
        }
    };
}
