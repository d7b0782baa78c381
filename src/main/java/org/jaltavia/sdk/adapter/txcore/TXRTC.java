/*
 * Adapts the TRTC engine, wrapped by TRTCCore, to the ABRTC interface. Public calls mostly go onto
 * the inherited worker handler and become TRTCCore calls, while the inner TXRTCListener takes TRTC
 * callbacks and passes them on to the registered BRTCListener. Next to this, a VloudDataChannel
 * opened in joinRoom carries JSON action reports (joinRoom, publish, subscribe, videoEnable and
 * others) and per-stream statistics built while converting TRTC statistics. uidToStream caches one
 * stream wrapper per integer uid, and the local and remote mute maps and flags decide which
 * publish or subscribe report a mute call sends. The report channel exists only between joinRoom
 * and onExitRoom; reports outside that span are dropped.
 */
package org.jaltavia.sdk.adapter.txcore;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;

import com.baijiayun.Logging;
import com.baijiayun.utils.LogUtil;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.tencent.liteav.beauty.TXBeautyManager;
import com.tencent.liteav.device.TXDeviceManager;
import com.tencent.trtc.TRTCCloudDef;
import com.tencent.trtc.TRTCCloudListener;
import com.tencent.trtc.TRTCStatistics;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jaltavia.sdk.BRTCAVError;
import org.jaltavia.sdk.BRTCDef;
import org.jaltavia.sdk.BRTCListener;
import org.jaltavia.sdk.BRTCVideoView;
import org.jaltavia.sdk.adapter.ABRTC;
import org.jaltavia.sdk.adapter.BRTCAdaptCanvas;
import org.jaltavia.sdk.adapter.BRTCInternalParams;
import org.jaltavia.sdk.adapter.BRTCVideoMirrorMode;
import org.jaltavia.sdk.adapter.utils.Utils;
import org.jaltavia.sdk.model.input.BRTCScreenShareConfig;
import org.jaltavia.sdk.model.input.BRTCSendAudioConfig;
import org.jaltavia.sdk.model.input.BRTCSendVideoConfig;
import org.jaltavia.sdk.model.output.BRTCStatistics;
import org.jaltavia.sdk.model.output.BRTCStream;
import org.jaltavia.sdk.utils.LogConverter;
import org.jaltavia.webrtc.sdk.VloudClient;
import org.jaltavia.webrtc.sdk.VloudDataChannel;
import org.jaltavia.webrtc.sdk.util.CpuUtil;
import org.jaltavia.webrtc.sdk.util.WifiUtil;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Most public methods post their work to the inherited worker handler, so TRTCCore calls and the
 * maps below are mostly touched from that thread. Others, such as switchCamera, the volume getters
 * and setters, screen capture, sendSEIMsg, sendCustomCmdMsg, enableEncSmallVideoStream and
 * setExtraParameters, call trtcCore directly on the caller's thread.
 */
public class TXRTC extends ABRTC {

    private static final String TAG = "TXRTC";
    private static final String STATS_TAG = "TXRTC-Stats";
    private static final String LISTENER_TAG = "TXRTC-Listener";
    public static final String TOKEN_SPLIT_SYMBOL = "@";
    private boolean isVideoAllMute = false;
    private boolean isAudioAllMute = false;
    /**
     * Frame-rate ceiling for checkFreeze: a remote stream whose video is available and whose
     * reported frame rate is at or below this value counts as stuttering. joinRoom replaces it
     * with the value from the join parameters.
     */
    private int frameRateThreshold = 2;
    private int videoLossThreshold = 30;
    private int audioLossThreshold = 30;
    private int downVideoLossThreshold = 30;
    private int downAudioLossThreshold = 30;
    private String comments;
    /**
     * Compared as a string against "7.5" when remote statistics are converted. The comparison is
     * lexicographic; with this value the first characters '8' and '7' already decide it, so the
     * remote jitterBufferDelay is kept.
     */
    private String version = "8.8.10260";
    private String roomId;
    private String callId;
    private String token;
    /**
     * Per remote uid, the last mute value requested through muteRemoteVideoStream and
     * muteRemoteAudio. It is stored as requested even when an all-mute flag forces the effective
     * value. Each remote method reads the other track's map and treats a missing entry as muted.
     */
    private ConcurrentHashMap<Integer, Boolean> videoMutes = new ConcurrentHashMap<>();
    private ConcurrentHashMap<Integer, Boolean> audioMutes = new ConcurrentHashMap<>();
    /**
     * Per uid, the mute value at the time the last report decision was made. A new request equal
     * to it is not reported again.
     */
    private ConcurrentHashMap<Integer, Boolean> lastVideoMutes = new ConcurrentHashMap<>();
    private ConcurrentHashMap<Integer, Boolean> lastAudioMutes = new ConcurrentHashMap<>();
    /**
     * Latest video availability per remote user id string, written by onUserVideoAvailable and
     * read when building pull stats reports for checkFreeze. A user never seen here counts as
     * unavailable.
     */
    private ConcurrentHashMap<String, Boolean> videoAvailableMap = new ConcurrentHashMap<>();
    /**
     * Both local tracks start muted, so the first unmute of either track is what sends a publish
     * report. isPublished records that a publish report has gone out and has not yet been followed
     * by an unpublish.
     */
    private boolean localVideoMute = true;
    private boolean localAudioMute = true;
    private boolean isPublished = false;
    private VloudDataChannel dataChannel;
    /**
     * Start of the current one-second window in sendCustomCmdMsg and the bytes counted in it. Zero
     * means nothing has been sent yet, so the first message always opens a window.
     */
    private long startMills;
    private long dataSize;

    private TRTCCore trtcCore;
    private BRTCListener brtcListener;
    private TXRTCListener listener;
    private BRTCSendVideoConfig videoConfig;
    private BRTCSendVideoConfig smallVideoConfig;
    /**
     * Maps an integer uid to its stream wrapper, for the local user (added by joinRoom or
     * startLocalPreview) and for remote users with numeric ids (added and removed by the enter and
     * leave callbacks). View, mute and availability changes look the stream up here.
     */
    private ConcurrentHashMap<Integer, BRTCTXStream> uidToStream;
    /**
     * When true, each stats report is also written to the Android log just before it is sent.
     */
    private boolean printStatsLog;
    /**
     * Set only through setExtraParameters under trtc.global.config.native_log, like nativeLogLevel
     * below.
     */
    private boolean enableNativeLog;
    private BRTCDef.BRTCLogLevel nativeLogLevel = BRTCDef.BRTCLogLevel.BRTCLogLevelVerbose;

    /**
     * Creates the TRTCCore wrapper and the callback adapter but does not connect them; createTXRTC
     * calls init once construction has finished. VloudClient is initialised here, before joinRoom
     * creates any VloudDataChannel from it.
     */
    private TXRTC(BRTCInternalParams brtcParams) {
        super(brtcParams, "TBRTC");
        trtcCore = new TRTCCore(context);

        listener = new TXRTCListener();
        VloudClient.setLoggingLevel(Logging.Severity.LS_ERROR);
        VloudClient.initClient(context);
        uidToStream = new ConcurrentHashMap<>();
    }

    /**
     * The private constructor makes this the only way to build an instance. It registers the
     * listener through init before returning the object.
     */
    public static TXRTC createTXRTC(BRTCInternalParams brtcParams) {
        TXRTC txrtc = new TXRTC(brtcParams);
        txrtc.init();
        return txrtc;
    }

    /**
     * Returns null once destroy has run on the worker thread and cleared trtcCore.
     */
    public TXBeautyManager getBeautyManager() {
        if (trtcCore != null) {
            return trtcCore.getBeautyManager();
        }
        return null;
    }

    /**
     * Same null rule as getBeautyManager.
     */
    public TXDeviceManager getDeviceManager() {
        if (trtcCore != null) {
            return trtcCore.getDeviceManager();
        }
        return null;
    }

    /**
     * Receives TRTC engine callbacks and forwards them to brtcListener. The forwarding calls
     * dereference brtcListener, so setListener must have run first. Remote-user callbacks ignore
     * any user id that Utils.isInteger rejects, which keeps uidToStream keyed by integers only.
     */
    public class TXRTCListener extends TRTCCloudListener {

        /**
         * A failed screen-capture start is answered by stopping capture in TRTCCore before the
         * error is passed on. Every error reaches the listener with a null extra bundle in place
         * of TRTC's bundle.
         */
        @Override
        public void onError(final int errCode, final String errMsg, Bundle bundle) {
            LogUtil.e(LISTENER_TAG, "onError, errCode:" + errCode + ", errMsg:" + errMsg);
            if (errCode == BRTCAVError.BRTC_ERR_SCREEN_CAPTURE_START_FAIL) {
                trtcCore.stopScreenCapture();
            }
            brtcListener.onError(errCode, errMsg, null);
        }

        @Override
        public void onWarning(int code, String msg, Bundle extraInfo) {
            LogUtil.w(LISTENER_TAG, "onWarning, code:" + code + ", msg:" + msg);
        }

        /**
         * Reports joinRoom over the channel that joinRoom opened, then passes the elapsed time on
         * unchanged.
         */
        @Override
        public void onEnterRoom(long elapsed) {
            LogUtil.i(LISTENER_TAG, "onEnterRoom, result:" + elapsed);
            TRTCDataChannelSendAction("joinRoom", getJoinOptionsData(), System.currentTimeMillis(), System.currentTimeMillis(), 1);
            brtcListener.onEnterRoom(elapsed);
        }

        /**
         * The listener hears of the exit before the report is built. The reason code maps to the
         * report's leave reason: 0 gives Quit, 1 Evicted, 2 room_close, and any other value falls
         * back to Quit.
         */
        @Override
        public void onExitRoom(int reason) {
            LogUtil.i(LISTENER_TAG, "onExitRoom, reason:" + reason);
            brtcListener.onExitRoom(reason);
            String leaveReason;
            switch (reason) {
                case 0:
                    leaveReason = "Quit";
                    break;
                case 1:
                    leaveReason = "Evicted";
                    break;
                case 2:
                    leaveReason = "room_close";
                    break;
                default:
                    leaveReason = "Quit";
                    break;
            }
            // The leaveRoom report must go out before the channel is closed below. Once
            // dataChannel is null, TRTCDataChannelSendAction drops all reports until the next
            // joinRoom opens a new channel.
            TRTCDataChannelSendAction("leaveRoom", getLeaveOptionsData(leaveReason), System.currentTimeMillis(), System.currentTimeMillis(), 1);
            if (dataChannel != null) {
                dataChannel.close();
                VloudDataChannel.destroy(dataChannel);
                dataChannel = null;
            }
        }

        @Override
        public void onSwitchRole(int errCode, String errMsg) {
            LogUtil.i(LISTENER_TAG, "onSwitchRole, errCode:" + errCode + ", errMsg:" + errMsg);
        }

        @Override
        public void onConnectOtherRoom(String userId, int errCode, String errMsg) {
            LogUtil.i(LISTENER_TAG, "onConnectOtherRoom, userId:" + userId + ", errCode:" + errCode + ", errMsg" + errMsg);
        }

        @Override
        public void onDisConnectOtherRoom(int errCode, String errMsg) {
            LogUtil.i(LISTENER_TAG, "onDisConnectOtherRoom, errCode:" + errCode + ", errMsg:" + errMsg);
        }

        /**
         * A user whose id is not an integer is neither cached nor forwarded.
         */
        @Override
        public void onRemoteUserEnterRoom(String userId) {
            LogUtil.i(LISTENER_TAG, "onRemoteUserEnterRoom, userId:" + userId);
            if (Utils.isInteger(userId)) {
                int uid = userIdToUid(userId);
                // A fresh wrapper replaces any earlier entry for the same uid, so a user who
                // enters again starts from a newly built stream.
                uidToStream.put(uid, new BRTCTXStream(userId, userId));
                brtcListener.onRemoteUserEnterRoom(userId);
            }
        }

        /**
         * Once the entry is removed, later startRemoteView, stopRemoteView and updateRemoteView
         * calls for this user only log an error and return.
         */
        @Override
        public void onRemoteUserLeaveRoom(String userId, int reason) {
            LogUtil.i(LISTENER_TAG, "onRemoteUserLeaveRoom, userId:" + userId + ", reason:" + reason);
            if (Utils.isInteger(userId)) {
                uidToStream.remove(userIdToUid(userId));
                brtcListener.onRemoteUserLeaveRoom(userId, reason);
            }
        }

        /**
         * Sets hasVideo on the cached stream and records the flag in videoAvailableMap under the
         * string id, which the pull stats reports use for freeze detection.
         */
        @Override
        public void onUserVideoAvailable(String userId, boolean available) {
            LogUtil.i(LISTENER_TAG, "onUserVideoAvailable, userId:" + userId + ", available:" + available);
            if (Utils.isInteger(userId)) {
                int uid = userIdToUid(userId);
                updateStreamState(uid, available, null, null, null);
                brtcListener.onUserVideoAvailable(userId, available);
                videoAvailableMap.put(userId, available);
            }
        }

        @Override
        public void onUserSubStreamAvailable(String userId, boolean available) {
            LogUtil.i(LISTENER_TAG, "onUserSubStreamAvailable, userId:" + userId + ", available:" + available);
            if (Utils.isInteger(userId)) {
                brtcListener.onUserSubStreamAvailable(userId, available);
            }
        }

        /**
         * Sets only hasAudio on the cached stream; mute state is left to the mute methods.
         */
        @Override
        public void onUserAudioAvailable(String userId, boolean available) {
            LogUtil.i(LISTENER_TAG, "onUserAudioAvailable, userId:" + userId + ", available:" + available);
            if (Utils.isInteger(userId)) {
                int uid = userIdToUid(userId);
                updateStreamState(uid, null, available, null, null);
                brtcListener.onUserAudioAvailable(userId, available);
            }
        }

        /**
         * A non-null id that is not numeric is dropped. Otherwise the first frame size is stored
         * on the cached stream. The stream type passed on is always 0, whatever TRTC reports.
         */
        @Override
        public void onFirstVideoFrame(String userId, int streamType, int width, int height) {
            LogUtil.i(LISTENER_TAG, "onFirstVideoFrame, userId:" + userId + ", streamType:" + streamType + ", width:" + width + ", height:" + height);
            if (userId != null && !Utils.isInteger(userId)) {
                return;
            }

            int uid = userIdToUid(userId);
            BRTCTXStream stream = uidToStream.get(uid);
            if (stream != null) {
                stream.setFrameSize(width, height);
            }
            brtcListener.onFirstVideoFrame(userId, 0, width, height);
        }

        /**
         * Only non-null numeric user ids are forwarded.
         */
        @Override
        public void onFirstAudioFrame(String userId) {
            LogUtil.i(LISTENER_TAG, "onFirstAudioFrame, userId:" + userId);
            if (userId != null && Utils.isInteger(userId)) {
                brtcListener.onFirstAudioFrame(userId);
            }
        }

        /**
         * Passed straight through with TRTC's stream type.
         */
        @Override
        public void onSendFirstLocalVideoFrame(int streamType) {
            LogUtil.i(LISTENER_TAG, "onSendFirstLocalVideoFrame, streamType:" + streamType);
            brtcListener.onSendFirstLocalVideoFrame(streamType);
        }

        @Override
        public void onSendFirstLocalAudioFrame() {
            LogUtil.i(LISTENER_TAG, "onSendFirstLocalAudioFrame,");
            brtcListener.onSendFirstLocalAudioFrame();
        }


        @Override
        public void onNetworkQuality(TRTCCloudDef.TRTCQuality localQuality, ArrayList<TRTCCloudDef.TRTCQuality> remoteQuality) {
        }

        /**
         * The conversion also sends one stats report per local and remote entry over the data
         * channel, so each statistics callback produces reports as a side effect.
         */
        @Override
        public void onStatistics(TRTCStatistics statistics) {
            brtcListener.onStatistics(TRTCToBRTCStatistics(statistics));
        }

        @Override
        public void onConnectionLost() {
            LogUtil.w(LISTENER_TAG, "onConnectionLost");
            brtcListener.onConnectionLost();
        }

        @Override
        public void onTryToReconnect() {
            LogUtil.i(LISTENER_TAG, "onTryToReconnect");
            brtcListener.onTryToReconnect();
        }

        @Override
        public void onConnectionRecovery() {
            LogUtil.i(LISTENER_TAG, "onConnectionRecovery");
            brtcListener.onConnectionRecovery();
        }

        @Override
        public void onSpeedTest(TRTCCloudDef.TRTCSpeedTestResult currentResult, int finishedCount, int totalCount) {

        }

        @Override
        public void onCameraDidReady() {
            LogUtil.i(TAG, "onCameraDidReady");
        }

        @Override
        public void onMicDidReady() {
            LogUtil.i(TAG, "onMicDidReady");
        }

        @Override
        public void onAudioRouteChanged(int newRoute, int oldRoute) {
            LogUtil.i(LISTENER_TAG, "onAudioRouteChanged, newRoute:" + newRoute + ", oldRoute:" + oldRoute);
        }

        /**
         * A null list from TRTC is forwarded as an empty list. Each entry keeps the user id and
         * volume exactly as TRTC gave them.
         */
        @Override
        public void onUserVoiceVolume(ArrayList<TRTCCloudDef.TRTCVolumeInfo> userVolumes, int totalVolume) {
            ArrayList<BRTCDef.BRTCVolumeInfo> brtcVolumeInfo = new ArrayList<>();
            if (userVolumes != null) {
                for (TRTCCloudDef.TRTCVolumeInfo trtcVolumeInfo : userVolumes) {
                    brtcVolumeInfo.add(new BRTCDef.BRTCVolumeInfo(trtcVolumeInfo.userId, trtcVolumeInfo.volume));
                }
            }
            brtcListener.onUserVoiceVolume(brtcVolumeInfo, totalVolume);
        }

        /**
         * Custom command and SEI messages pass through untouched, including user ids that are not
         * numeric.
         */
        @Override
        public void onRecvCustomCmdMsg(String userId, int cmdId, int seq, byte[] message) {
            brtcListener.onRecvCustomCmdMsg(userId, cmdId, seq, message);
        }

        @Override
        public void onMissCustomCmdMsg(String userId, int cmdID, int errCode, int missed) {
        }

        @Override
        public void onRecvSEIMsg(String userId, byte[] message) {
            brtcListener.onRecvSEIMsg(userId, message);
        }

        @Override
        public void onStartPublishing(int err, String errMsg) {
        }

        @Override
        public void onStopPublishing(int err, String errMsg) {
        }

        @Override
        public void onStartPublishCDNStream(int err, String errMsg) {
        }

        @Override
        public void onStopPublishCDNStream(int err, String errMsg) {
        }

        @Override
        public void onSetMixTranscodingConfig(int err, String errMsg) {
        }

        @Override
        public void onAudioEffectFinished(int effectId, int code) {
        }

        /**
         * The four screen-capture callbacks are forwarded one to one; the stop reason is passed
         * unchanged.
         */
        @Override
        public void onScreenCaptureStarted() {
            brtcListener.onScreenCaptureStarted();
        }

        @Override
        public void onScreenCapturePaused() {
            brtcListener.onScreenCapturePaused();
        }

        @Override
        public void onScreenCaptureResumed() {
            brtcListener.onScreenCaptureResumed();
        }

        @Override
        public void onScreenCaptureStopped(int reason) {
            brtcListener.onScreenCaptureStoped(reason);
        }

    }

    /**
     * The field is assigned on the worker thread, after any work already queued there.
     */
    @Override
    public void setListener(final BRTCListener brtcListener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                TXRTC.this.brtcListener = brtcListener;
            }
        });
    }

    /**
     * The TRTCCore teardown is queued only when handlerThread exists, and it is queued before
     * super.destroy runs. After it runs, trtcCore is null; the methods that check trtcCore for
     * null then do nothing or return null or -1.
     */
    @Override
    public void destroy() {
        if (handlerThread != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (trtcCore != null) {
                        trtcCore.destroy();
                        trtcCore = null;
                    }
                }
            });
        }
        super.destroy();
    }

    /**
     * Registers the callback adapter with TRTCCore; createTXRTC calls it once.
     */
    private void init() {
        trtcCore.init(listener);
    }


    /**
     * params is cast to BRTCInternalParams without a check. Room, user, token, call id and
     * thresholds are copied into fields first, so reports sent later carry them, including the
     * joinRoom report that onEnterRoom sends.
     */
    @Override
    public void joinRoom(final BRTCDef.BRTCParams params) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                BRTCInternalParams brtcParams = (BRTCInternalParams) params;

                roomId = brtcParams.roomId;
                localUser = brtcParams.user;
                token = brtcParams.token;
                callId = brtcParams.callId;

                videoLossThreshold = brtcParams.videoLoss;
                audioLossThreshold = brtcParams.audioLoss;

                downVideoLossThreshold = brtcParams.downVideoLoss;
                downAudioLossThreshold = brtcParams.downAudioLoss;
                frameRateThreshold = brtcParams.videoFrameRate;
                // The report channel is created and connected before trtcCore.joinRoom is called.
                // It uses the token held at this moment; renewToken only changes the field, so a
                // renewed token takes effect at the next joinRoom.
                dataChannel = VloudDataChannel.create(collectionUri, token, context);
                dataChannel.connect();
                TRTCCloudDef.TRTCParams trtcParams = new TRTCCloudDef.TRTCParams();
                trtcParams.sdkAppId = brtcParams.tAppId;
                // The local integer uid is converted once with uidToUserId and used as both the
                // TRTC user id and the TRTC stream id. The user joins as audience;
                // muteLocalBRtcStreamAV calls switchRole when the local stream starts or stops
                // being live.
                trtcParams.userId = uidToUserId(brtcParams.user.getUserId());
                trtcParams.userSig = brtcParams.userSign;
                trtcParams.role = TRTCCloudDef.TRTCRoleAudience;
                trtcParams.streamId = uidToUserId(brtcParams.user.getUserId());
                trtcParams.roomId = -1; // 房间号通过 businessInfo 中的 strGroupId 传递
                JsonObject businessInfo = new JsonObject();
                businessInfo.addProperty("strGroupId", roomId);
                // The business info is the JSON text made by the inherited gson; for example room
                // "abc" gives {"strGroupId":"abc"}.
                trtcParams.businessInfo = gson.toJson(businessInfo);
                trtcCore.joinRoom(trtcParams);

                //房间内用户列表缓存
                BRTCTXStream stream = new BRTCTXStream(trtcParams.userId, localStreamId);
                // Keyed by the integer uid; startLocalPreview reuses this entry and only builds
                // one if it is missing.
                uidToStream.put(localUser.getUserId(), stream);

            }
        });
    }

    /**
     * Only asks TRTCCore to leave. The leave report and the channel close happen later in
     * onExitRoom.
     */
    @Override
    public void leaveRoom() {
        LogUtil.i(TAG, "leaveRoom");
        handler.post(new Runnable() {
            @Override
            public void run() {
                trtcCore.leaveRoom();
            }
        });
    }

    /**
     * Unknown or null quality values keep the TRTC default quality. An audioEnable report for the
     * local user follows the start call.
     */
    @Override
    public void startLocalAudio(final BRTCDef.BRTCAudioQuality quality) {
        LogUtil.i(TAG, "startLocalAudio with quality :" + quality);
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (trtcCore == null) {
                    return;
                }

                int trtcQuality = TRTCCloudDef.TRTC_AUDIO_QUALITY_DEFAULT;
                if (quality == BRTCDef.BRTCAudioQuality.BRTCAudioQualitySpeech) {
                    trtcQuality = TRTCCloudDef.TRTC_AUDIO_QUALITY_SPEECH;
                } else if (quality == BRTCDef.BRTCAudioQuality.BRTCAudioQualityDefault) {
                    trtcQuality = TRTCCloudDef.TRTC_AUDIO_QUALITY_DEFAULT;
                } else if (quality == BRTCDef.BRTCAudioQuality.BRTCAudioQualityMusic) {
                    trtcQuality = TRTCCloudDef.TRTC_AUDIO_QUALITY_MUSIC;
                }
                trtcCore.startLocalAudio(trtcQuality);
                String userId = String.valueOf(localUser.getUserId());
                TRTCDataChannelSendAction("audioEnable", getAudioEnableOptionsData(userId), System.currentTimeMillis(), System.currentTimeMillis(), 1);
            }
        });
    }

    /**
     * Mirrors startLocalAudio: TRTCCore stops first, then an audioDisable report is sent. Neither
     * call changes localAudioMute or isPublished.
     */
    @Override
    public void stopLocalAudio() {
        LogUtil.i(TAG, "stopLocalAudio");
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (trtcCore == null) {
                    return;
                }

                trtcCore.stopLocalAudio();
                String userId = String.valueOf(localUser.getUserId());
                TRTCDataChannelSendAction("audioDisable", getAudioDisableOptionsData(userId), System.currentTimeMillis(), System.currentTimeMillis(), 1);
            }
        });
    }


    /**
     * Updates the cached local stream first, which can switch the TRTC role, and then mutes audio
     * in TRTCCore. The publish report needs video figures: when local video is muted or no encoder
     * config exists, a default BRTCSendVideoConfig supplies them; otherwise the last stored
     * videoConfig does.
     */
    @Override
    public void muteLocalAudio(final boolean mute) {
        LogUtil.i(TAG, "muteLocalAudio: " + mute);
        handler.post(new Runnable() {
            @Override
            public void run() {
                //更新本地用户状态
                BRTCStream brtcStream = getStreamInfo(localUser.getUserId());
                muteLocalBRtcStreamAV(brtcStream, true, mute);

                trtcCore.muteLocalAudio(mute);

                //增加数据通道上报
                int width;
                int height;
                int frameRate;
                int bitrate;
                String codec;
                if (localVideoMute || videoConfig == null) {
                    BRTCSendVideoConfig defaultConfig = new BRTCSendVideoConfig();
                    width = defaultConfig.resolution.width;
                    height = defaultConfig.resolution.height;
                    frameRate = defaultConfig.frameRate;
                    bitrate = defaultConfig.bitrate;
                    codec = defaultConfig.codec.name();
                } else {
                    width = videoConfig.resolution.width;
                    height = videoConfig.resolution.height;
                    frameRate = videoConfig.frameRate;
                    bitrate = videoConfig.bitrate;
                    codec = videoConfig.codec.name();
                }
                // Publish is reported on the first unmute of either track, and unpublish only when
                // both tracks are muted. From the start state (both muted, not published):
                // muteLocalVideo(false) publishes, muteLocalAudio(false) sends nothing,
                // muteLocalVideo(true) sends nothing because audio is live, and
                // muteLocalAudio(true) then unpublishes.
                if (!isPublished && !mute) {
                    JsonObject pubOptions = getPublishOptionsData("camera", String.valueOf(localUser.getUserId()), !mute, !localVideoMute, !mute, !localVideoMute, width, height, frameRate, bitrate, codec, 0, "");
                    TRTCDataChannelSendAction("publish", pubOptions, System.currentTimeMillis(), System.currentTimeMillis(), 1);
                    isPublished = true;
                }

                if (isPublished && mute && localVideoMute) {
                    JsonObject unPubOptions = getUnPubOptionsData(String.valueOf(localUser.getUserId()));
                    TRTCDataChannelSendAction("unpublish", unPubOptions, System.currentTimeMillis(), System.currentTimeMillis(), 1);
                    isPublished = false;
                }

                // Stored after the report checks, so later muteLocalVideo calls judge publish and
                // unpublish against this value.
                localAudioMute = mute;
            }
        });
    }


    /**
     * The low-resolution stream follows the camera. Unmuting re-enables it with the config saved
     * by enableEncSmallVideoStream, if there is one. Muting disables it in TRTCCore but keeps the
     * saved config for the next unmute.
     */
    @Override
    public void muteLocalVideo(final boolean mute) {
        LogUtil.i(TAG, "muteLocalVideoStream: " + mute);
        handler.post(new Runnable() {
            @Override
            public void run() {
                //更新本地用户状态
                BRTCStream brtcStream = getStreamInfo(localUser.getUserId());
                muteLocalBRtcStreamAV(brtcStream, false, mute);

                trtcCore.muteLocalVideo(mute);

                if (!mute && smallVideoConfig != null) {
                    trtcCore.enableEncSmallVideoStream(true, smallVideoConfig);
                } else if (mute) {
                    trtcCore.enableEncSmallVideoStream(false, null);
                }

                // A default config is made when none was set, so the publish report below has a
                // resolution, frame rate, bitrate and codec. It then also becomes the config that
                // muteLocalAudio reports from while video is unmuted.
                if (videoConfig == null) {
                    videoConfig = new BRTCSendVideoConfig();
                }

                //增加数据通道上报
                if (!isPublished && !mute) {
                    JsonObject pubOptions = getPublishOptionsData("camera", String.valueOf(localUser.getUserId()), !localAudioMute, !mute, !localAudioMute, !mute, videoConfig.resolution.width, videoConfig.resolution.height, videoConfig.frameRate, videoConfig.bitrate, videoConfig.codec.name(), 0, "");
                    TRTCDataChannelSendAction("publish", pubOptions, System.currentTimeMillis(), System.currentTimeMillis(), 1);
                    isPublished = true;
                }

                if (isPublished && mute && localAudioMute) {
                    JsonObject unPubOptions = getUnPubOptionsData(String.valueOf(localUser.getUserId()));
                    TRTCDataChannelSendAction("unpublish", unPubOptions, System.currentTimeMillis(), System.currentTimeMillis(), 1);
                    isPublished = false;
                }

                localVideoMute = mute;
            }
        });
    }


    /**
     * While all remote audio is muted, the value given to TRTC and to the stream state is forced
     * to true. audioMutes still stores the requested value, and that requested value drives the
     * report.
     */
    @Override
    public void muteRemoteAudio(String userId, final boolean mute) {
        final int uid = userIdToUid(userId);
        LogUtil.i(TAG, "muteRemoteAudio, uid:" + uid + ", mute:" + mute);
        handler.post(new Runnable() {
            @Override
            public void run() {
                //更新远端用户状态
                boolean audioMute = mute;
                if (isAudioAllMute) {
                    audioMute = isAudioAllMute;
                }

                updateStreamState(uid, null, null, null, audioMute);
                // With no recorded video request for this uid, video counts as muted, so a first
                // audio mute for that user reports unsubscribe.
                boolean videoMute = true;
                if (videoMutes.containsKey(uid)) {
                    videoMute = videoMutes.get(uid);
                }

                audioMutes.put(uid, mute);

                //如果上一次操作一样，优化不重复执行DataChannel的逻辑
                if (lastAudioMutes.containsKey(uid) && audioMutes.containsKey(uid) && lastAudioMutes.get(uid).equals(audioMutes.get(uid))) {
                    return;
                }

                // Reached only when the request differs from the last one handled for this uid. A
                // repeated request skips both this TRTC call and the report, but the stream-state
                // update and the audioMutes write above still run.
                trtcCore.muteRemoteAudio(uidToUserId(uid), audioMute);

                //增加数据通道上报
                JsonObject subOptions = getSubscribeOptionsData(!mute, !videoMute, String.valueOf(uid));
                JsonObject unSubOptions = getUnSubOptionsData(String.valueOf(uid));
                // Unsubscribe is reported only when both tracks end up muted, and any unmute
                // reports subscribe with the current flags. Muting audio while video stays on
                // sends no report.
                if (mute && videoMute) {
                    TRTCDataChannelSendAction("unsubscribe", unSubOptions, System.currentTimeMillis(), System.currentTimeMillis(), 1);
                } else if (!mute) {
                    TRTCDataChannelSendAction("subscribe", subOptions, System.currentTimeMillis(), System.currentTimeMillis(), 1);
                }

                // Recorded after the report decision, so the next identical request returns early
                // above.
                lastAudioMutes.put(uid, mute);

            }
        });
    }


    /**
     * Unlike the audio path, the TRTC call here runs before the repeat check, so every request
     * reaches TRTCCore; only the report is deduplicated through lastVideoMutes. The all-mute flag
     * forces the effective value as in muteRemoteAudio.
     */
    @Override
    public void muteRemoteVideoStream(String userId, final boolean mute) {
        final int uid = userIdToUid(userId);
        LogUtil.i(TAG, "muteRemoteVideoStream, uid:" + uid + ", mute:" + mute);
        handler.post(new Runnable() {
            @Override
            public void run() {
                //更新远端用户状态
                boolean videoMute = mute;
                if (isVideoAllMute) {
                    videoMute = isVideoAllMute;
                }

                updateStreamState(uid, null, null, videoMute, null);

                trtcCore.muteRemoteVideoStream(uidToUserId(uid), videoMute);

                //增加数据通道上报
                boolean audioMute = true;
                if (audioMutes.containsKey(uid)) {
                    audioMute = audioMutes.get(uid);
                }

                videoMutes.put(uid, mute);

                //如果上一次操作一样，优化不重复执行信令的逻辑
                if (lastVideoMutes.containsKey(uid) && videoMutes.containsKey(uid) && lastVideoMutes.get(uid).equals(videoMutes.get(uid))) {
                    return;
                }

                JsonObject subOptions = getSubscribeOptionsData(!audioMute, !mute, String.valueOf(uid));
                JsonObject unSubOptions = getUnSubOptionsData(String.valueOf(uid));
                // Same report rule as muteRemoteAudio with the tracks swapped: unsubscribe only
                // when both are muted, subscribe on unmute, and nothing when video is muted while
                // audio stays on.
                if (mute && audioMute) {
                    TRTCDataChannelSendAction("unsubscribe", unSubOptions, System.currentTimeMillis(), System.currentTimeMillis(), 1);
                } else if (!mute) {
                    TRTCDataChannelSendAction("subscribe", subOptions, System.currentTimeMillis(), System.currentTimeMillis(), 1);
                }

                lastVideoMutes.put(uid, mute);

            }
        });
    }

    /**
     * Sets the flag that later per-user audio calls obey, updates the mute state of every cached
     * stream including the local one, and sends one subscribe or unsubscribe report for each
     * cached user except the local user. The local user is recognised by comparing the stream's
     * user id with localUser.getStrUid(). audioMutes and lastAudioMutes are not changed here.
     */
    @Override
    public void muteAllRemoteAudio(final boolean mute) {
        LogUtil.i(TAG, "muteAllRemoteAudio: " + mute);
        handler.post(new Runnable() {
            @Override
            public void run() {
                isAudioAllMute = mute;
                trtcCore.muteAllRemoteAudio(mute);
                //更新成员静音状态
                for (Map.Entry<Integer, BRTCTXStream> entry : uidToStream.entrySet()) {
                    entry.getValue().getBRtcStream().setMuteAudio(mute);
                    String user = entry.getValue().getBRtcStream().getUserId();
                    if (user.equals(localUser.getStrUid())) {
                        continue;
                    } else {

                        //增加数据通道上报
                        JsonObject subOptions = getSubscribeOptionsData(mute, false, user);
                        JsonObject unSubOptions = getUnSubOptionsData(String.valueOf(user));
                        TRTCDataChannelSendAction(mute ? "unsubscribe" : "subscribe", mute ? unSubOptions : subOptions, System.currentTimeMillis(), System.currentTimeMillis(), 1);
                    }
                }
            }
        });

    }

    /**
     * A volume of 0 becomes a remote audio mute, with that path's bookkeeping and report. Any
     * other volume is set directly in TRTCCore and does not undo an earlier mute.
     */
    @Override
    public void setRemoteAudioVolume(final String uid, final int volume) {
        LogUtil.i(TAG, "setRemoteAudioVolume, userId:" + uid + ", volume:" + volume);
        if (volume == 0) {
            muteRemoteAudio(uid, true);
        } else {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    trtcCore.setRemoteAudioVolume(uid, volume);
                }
            });
        }
    }

    /**
     * Video counterpart of muteAllRemoteAudio: it sets isVideoAllMute, updates every cached stream
     * and reports once per non-local user, without touching videoMutes or lastVideoMutes.
     */
    @Override
    public void muteAllRemoteVideoStreams(final boolean mute) {
        LogUtil.i(TAG, "muteAllRemoteVideoStreams: " + mute);
        handler.post(new Runnable() {
            @Override
            public void run() {
                isVideoAllMute = mute;
                trtcCore.muteAllRemoteVideoStreams(mute);
                //更新成员静音状态
                for (Map.Entry<Integer, BRTCTXStream> entry : uidToStream.entrySet()) {
                    entry.getValue().getBRtcStream().setMuteVideo(mute);
                    String user = entry.getValue().getBRtcStream().getUserId();
                    if (user.equals(localUser.getStrUid())) {
                        continue;
                    } else {

                        //增加数据通道上报
                        JsonObject subOptions = getSubscribeOptionsData(false, mute, user);
                        JsonObject unSubOptions = getUnSubOptionsData(String.valueOf(user));
                        TRTCDataChannelSendAction(mute ? "unsubscribe" : "subscribe", mute ? unSubOptions : subOptions, System.currentTimeMillis(), System.currentTimeMillis(), 1);
                    }
                }
            }
        });
    }


    //=================码率/质量============================

    @Override
    public void setVideoEncoderParam(final BRTCSendVideoConfig videoConfig) {
        // The config is stored so later publish reports use its resolution, frame rate, bitrate
        // and codec. A setVideoProfile report with the width and height follows the TRTC call.
        LogUtil.i(TAG, "setVideoEncoderParam: " + videoConfig.toString());
        handler.post(new Runnable() {
            @Override
            public void run() {
                TXRTC.this.videoConfig = videoConfig;
                trtcCore.setVideoEncoderParam(videoConfig);

                //增加数据通道上报
                int width = videoConfig.resolution.width;
                int height = videoConfig.resolution.height;
                TRTCDataChannelSendAction("setVideoProfile", getResolutionOptionsData(width, height), System.currentTimeMillis(), System.currentTimeMillis(), 1);
            }
        });
    }

    @Override
    public void setAudioEncoderConfiguration(final BRTCSendAudioConfig audioConfig) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                trtcCore.setAudioEncoderConfiguration(audioConfig);
            }
        });
    }

    //=================视频============================

    @Override
    public void startLocalPreview(final boolean frontCamera, final BRTCVideoView localView) {
        // Views that are not BRTCAdaptCanvas are rejected before anything is queued. setupCanvas
        // runs on the main handler, and only then is the stream and TRTC work posted to the worker
        // handler. This order makes the new BRTCTXCanvas attached to the view before trtcCore
        // receives it.
        if (!(localView instanceof BRTCAdaptCanvas)) {
            LogUtil.e(TAG, "startLcoalPreview with wrong canvas type");
            return;
        }

        mainHandler.post(new Runnable() {
            @Override
            public void run() {

                setupCanvas(localView);

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        //更新本地用户状态，静音判断逻辑在 muteLocalAudio / muteLocalVideo
                        updateStreamState(localUser.getUserId(), true, null, null, null);

                        // Built here when joinRoom has not yet cached the local stream.
                        BRTCTXStream brtcStream = uidToStream.get(localUser.getUserId());
                        if (brtcStream == null) {
                            brtcStream = new BRTCTXStream(uidToUserId(localUser.getUserId()), localStreamId);
                            uidToStream.put(localUser.getUserId(), brtcStream);
                        }

                        if (brtcStream.getBRtcStream().isMuteVideo()) {
                            trtcCore.muteLocalVideo(true);//为了静音时不预览本地视频
                        }

                        BRTCAdaptCanvas localRenderView = (BRTCAdaptCanvas) localView;
                        brtcStream.setCanvas((BRTCTXCanvas) localRenderView.getCanvas());

                        trtcCore.startLocalPreview(frontCamera, localRenderView.getCanvas());
                        String userId = String.valueOf(localUser.getUserId());
                        TRTCDataChannelSendAction("videoEnable", getVideoEnableOptionsData(userId), System.currentTimeMillis(), System.currentTimeMillis(), 1);
                    }
                });
            }
        });
    }

    /**
     * Detaches the canvas from the cached local stream and clears hasVideo before stopping the
     * TRTC preview, then reports videoDisable.
     */
    @Override
    public void stopLocalPreview() {
        LogUtil.i(TAG, "stopLocalPreview");
        handler.post(new Runnable() {
            @Override
            public void run() {
                //更新本地用户状态
                BRTCTXStream brtcStream = uidToStream.get(localUser.getUserId());
                if (brtcStream != null) {
                    brtcStream.setCanvas(null);
                }

                updateStreamState(localUser.getUserId(), false, null, null, null);

                trtcCore.stopLocalPreview();
                String userId = String.valueOf(localUser.getUserId());
                TRTCDataChannelSendAction("videoDisable", getVideoDisableOptionsData(userId), System.currentTimeMillis(), System.currentTimeMillis(), 1);
            }
        });
    }

    @Override
    public void setLocalViewMirror(final BRTCVideoMirrorMode mode) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                trtcCore.setLocalViewMirror(mode);
            }
        });

    }

    @Override
    public void setRemoteViewMirror(final String userId, final BRTCDef.BRTCVideoStreamType streamType, final BRTCDef.BRTCVideoMirrorType mirror) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                trtcCore.setRemoteViewMirror(userId, streamType, mirror);
            }
        });

    }

    /**
     * streamType is not used; TRTC is asked for the user's main view through uidToUserId(uid). The
     * remote user must already be in uidToStream from onRemoteUserEnterRoom, otherwise the worker
     * step only logs an error.
     */
    @Override
    public void startRemoteView(final String userId, int streamType, final BRTCVideoView remoteView) {
        final int uid = userIdToUid(userId);

        if (!(remoteView instanceof BRTCAdaptCanvas)) {
            LogUtil.e(TAG, "startRemoteView with wrong canvas type");
            return;
        }

        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                setupCanvas(remoteView);

                handler.post(new Runnable() {
                    @Override
                    public void run() {

                        BRTCTXStream brtcStream = uidToStream.get(uid);
                        if (brtcStream == null) {
                            LogUtil.e(TAG, "Want to start remote view but not found the stream with uid: " + uid);
                            return;
                        }
                        BRTCAdaptCanvas remoteRenderView = (BRTCAdaptCanvas) remoteView;
                        brtcStream.setCanvas((BRTCTXCanvas) remoteRenderView.getCanvas());

                        trtcCore.startRemoteView(uidToUserId(uid), remoteRenderView.getCanvas());
                    }
                });
            }
        });
    }

    /**
     * streamType is only logged; TRTCCore's stopRemoteView gets just the user id.
     */
    @Override
    public void stopRemoteView(final String userId, int streamType) {
        LogUtil.e(TAG, "stopRemoteView, uid: " + userId + ", type: " + streamType);
        final int uid = userIdToUid(userId);
        handler.post(new Runnable() {
            @Override
            public void run() {
                BRTCTXStream brtcStream = uidToStream.get(uid);
                if (brtcStream == null) {
                    LogUtil.e(TAG, "Want to stop remote view but not found the stream with uid: " + uid);
                    return;
                }

                brtcStream.setCanvas(null);
                trtcCore.stopRemoteView(uidToUserId(uid));
            }
        });
    }

    @Override
    public void setLocalRenderMode(final BRTCDef.BRTCVideoFillMode mode) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                trtcCore.setLocalRenderMode(mode);
            }
        });
    }

    @Override
    public void setRemoteRenderMode(final String userId, final BRTCDef.BRTCVideoFillMode mode) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                trtcCore.setRemoteRenderMode(userId, mode);
            }
        });
    }

    @Override
    public void setLocalViewRotation(final int rotation) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                trtcCore.setLocalViewRotation(rotation);
            }
        });
    }

    @Override
    public void setRemoteViewRotation(final String userId, final int rotation) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                trtcCore.setRemoteViewRotation(userId, rotation);
            }
        });
    }

    /**
     * No new canvas is built here. The canvas already attached to the view is reused, and the cast
     * expects a BRTCTXCanvas such as the one setupCanvas installs. The stream type is set before
     * the view is restarted, so TRTC renders the chosen type.
     */
    @Override
    public void updateRemoteView(final String userId, final BRTCVideoView remoteView, final BRTCDef.BRTCVideoStreamType type) {
        handler.post(new Runnable() {
            @Override
            public void run() {

                BRTCTXStream brtcStream = uidToStream.get(userIdToUid(userId));
                if (brtcStream == null) {
                    LogUtil.e(TAG, "Want to update remote view but not found the stream with uid: " + userId);
                    return;
                }
                BRTCAdaptCanvas remoteRenderView = (BRTCAdaptCanvas) remoteView;
                brtcStream.setCanvas((BRTCTXCanvas) remoteRenderView.getCanvas());

                trtcCore.setRemoteVideoStreamType(userId, type);
                trtcCore.startRemoteView(userId, remoteRenderView.getCanvas());

            }
        });
    }

    /**
     * Disabling clears the stored config, so a later muteLocalVideo(false) will not turn the small
     * stream back on; enabling keeps it for that purpose. Runs on the caller's thread and returns
     * TRTCCore's result.
     */
    @Override
    public int enableEncSmallVideoStream(boolean enabled, BRTCSendVideoConfig smallVideoConfig) {
        LogUtil.i(TAG, "enableEncSmallVideoStream, enable: " + enabled + ", config: " + (smallVideoConfig != null ? smallVideoConfig.toString() : "null"));
        this.smallVideoConfig = enabled ? smallVideoConfig : null;
        return trtcCore.enableEncSmallVideoStream(enabled, this.smallVideoConfig);
    }

    @Override
    public int setRemoteVideoStreamType(String userID, BRTCDef.BRTCVideoStreamType type) {
        return trtcCore.setRemoteVideoStreamType(userID, type);
    }

    /**
     * true maps to mirror mode 1 and false to mode 0.
     */
    @Override
    public void setVideoEncoderMirror(final boolean mirror) {
        LogUtil.i(TAG, "setVideoEncoderMirror: " + mirror);
        handler.post(new Runnable() {
            @Override
            public void run() {
                BRTCVideoMirrorMode videoMirrorMode = new BRTCVideoMirrorMode(mirror ? 1 : 0);
                trtcCore.setVideoEncoderMirror(videoMirrorMode);
            }
        });
    }

    @Override
    public void setVideoEncoderRotation(final BRTCDef.BRTCVideoRotation rotation) {
        handler.post(() -> trtcCore.setVideoEncoderRotation(rotation));
    }

    @Override
    public void setVideoMuteImage(final Bitmap image, final int fps) {
        handler.post(() -> trtcCore.setVideoMuteImage(image, fps));
    }

    /**
     * Only the field changes; the token is read in joinRoom when the report channel is created.
     */
    @Override
    public void renewToken(String newToken) {
        token = newToken;
    }


    //=========================音频管理============================
    @Override
    public void snapShotVideo(final String userId, final BRTCListener.BRTCSnapShotListener listener) {
        // The local user is snapped by passing a null user id to TRTCCore, any other user by its
        // id string. The stream type passed is always 0, and the bitmap reaches the caller's
        // listener from TRTC's snapshot callback.
        handler.post(new Runnable() {
            @Override
            public void run() {
                int uid = userIdToUid(userId);
                trtcCore.snapShotVideo(uid == localUser.getUserId() ? null : userId, 0, new TRTCCloudListener.TRTCSnapshotListener() {
                    @Override
                    public void onSnapshotComplete(Bitmap bitmap) {
                        listener.onSnapShotVideo(userId, bitmap);
                    }
                });
            }
        });
    }

    @Override
    public void setAudioRoute(BRTCDef.BRTCAudioRoute route) {
        // The route enum is passed to TRTCCore as its integer value.
        trtcCore.setAudioRoute(route.getValue());
    }

    @Override
    public void setSystemVolumeType(BRTCDef.BRTCSystemVolumeType type) {
        trtcCore.setSystemVolumeType(type);
    }

    @Override
    public void enableAudioVolumeEvaluation(int interval) {
        trtcCore.enableAudioVolumeEvaluation(interval);
    }

    @Override
    public int getAudioCaptureVolume() {
        return trtcCore.getAudioCaptureVolume();
    }

    @Override
    public void setAudioCaptureVolume(int volume) {
        trtcCore.setAudioCaptureVolume(volume);
    }

    @Override
    public int getAudioPlayoutVolume() {
        return trtcCore.getAudioPlayoutVolume();
    }

    @Override
    public void setAudioPlayoutVolume(int volume) {
        trtcCore.setAudioPlayoutVolume(volume);
    }

    //=========================杂项============================


    @Override
    public void setLogLevel(final BRTCDef.BRTCLogLevel logLevel) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                trtcCore.setLogLevel(logLevel);
            }
        });
    }

    @Override
    public void setLogPath(final String logPath) {
        handler.post(() -> trtcCore.setLogPath(logPath));
    }

    @Override
    public void setNetworkQosParam(final BRTCDef.BRTCNetworkQosParam param) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                trtcCore.setNetworkQosParam(param);
            }
        });
    }

    @Override
    public void switchCamera() {
        // This and the camera, volume and screen-capture calls below run on the caller's thread
        // without going through the worker handler.
        trtcCore.switchCamera();
    }

    @Override
    public boolean isCameraZoomSupported() {
        return trtcCore.isCameraZoomSupported();
    }

    @Override
    public void setZoom(int distance) {
        trtcCore.setZoom(distance);
    }

    @Override
    public boolean isCameraTorchSupported() {
        return trtcCore.isCameraTorchSupported();
    }

    @Override
    public boolean enableTorch(boolean enabled) {
        return trtcCore.enableTorch(enabled);
    }

    @Override
    public void startScreenCapture(BRTCSendVideoConfig videoConfig, BRTCScreenShareConfig shareConfig) {
        trtcCore.startScreenCapture(videoConfig, shareConfig);
    }

    @Override
    public void stopScreenCapture() {
        trtcCore.stopScreenCapture();
    }

    @Override
    public void pauseScreenCapture() {
        trtcCore.pauseScreenCapture();
    }

    @Override
    public void resumeScreenCapture() {
        trtcCore.resumeScreenCapture();
    }

    @Override
    public void setExtraParameters(String params) {
        // Expects a JSON object whose top-level values are objects; keys match without regard to
        // case. An example is
        // {"brtc.video.params":{"local_mirror":1},"brtc.app.config":{"comments":"x"}}. Null or
        // empty input does nothing.
        if (params == null || params.isEmpty()) {
            return;
        }
        // A top-level value that is not an object, or a field of the wrong type, throws
        // JSONException. The exception is caught below, so keys after the failing one are skipped
        // while settings already applied stay in effect.
        try {
            JSONObject jsonObj = new JSONObject(params);
            Iterator<String> keys = jsonObj.keys();
            while (keys.hasNext()) {
                String subKey = keys.next();
                JSONObject jsonVal = jsonObj.getJSONObject(subKey);
                LogUtil.d(TAG, "setExtraParameters, (" + subKey + ")=(" + jsonVal.toString() + ")");
                // native_log settings are only stored in enableNativeLog and nativeLogLevel; the
                // level integer is converted with LogConverter.
                if (subKey.compareToIgnoreCase("trtc.global.config") == 0 &&
                        jsonVal instanceof JSONObject && jsonVal.has("native_log")) {
                    JSONObject jsonSubVals = jsonVal.getJSONObject("native_log");
                    if (jsonSubVals != null && jsonSubVals instanceof JSONObject) {
                        Iterator<String> names = jsonSubVals.keys();
                        while (names.hasNext()) {
                            String name = names.next();
                            if (name.compareToIgnoreCase("enable") == 0) {
                                enableNativeLog = jsonSubVals.getBoolean(name);
                            } else if (name.compareToIgnoreCase("level") == 0) {
                                nativeLogLevel = LogConverter.convertIntToBRTCLogLevel(jsonSubVals.getInt(name));
                            }
                        }
                    }

                }
                // Mirror values are applied at once on the caller's thread, not through the worker
                // handler that setLocalViewMirror and setVideoEncoderMirror use.
                if (subKey.compareToIgnoreCase("brtc.video.params") == 0 &&
                        jsonVal instanceof JSONObject) {
                    if (jsonVal.has("local_mirror")) {
                        int value = jsonVal.getInt("local_mirror");
                        BRTCVideoMirrorMode videoMirrorMode =
                                new BRTCVideoMirrorMode(value);
                        trtcCore.setLocalViewMirror(videoMirrorMode);
                    }
                    if (jsonVal.has("enc_mirror")) {
                        int value = jsonVal.getInt("enc_mirror");
                        BRTCVideoMirrorMode videoMirrorMode =
                                new BRTCVideoMirrorMode(value);
                        trtcCore.setVideoEncoderMirror(videoMirrorMode);
                    }
                }

                // The comments string is copied into every action report and stats report sent
                // afterwards.
                if (subKey.compareToIgnoreCase("brtc.app.config") == 0) {
                    if (jsonVal.has("comments")) {
                        comments = jsonVal.getString("comments");
                    }
                }

            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    @Override
    public boolean sendSEIMsg(byte[] data, int repeatCount) {
        return trtcCore.sendSEIMsg(data, repeatCount);
    }

    @Override
    public boolean sendCustomCmdMsg(int cmdID, byte[] data, boolean reliable, boolean ordered) {
        // cmdID 取值 1~10，单条不超过 1000 字节，每秒累计不超过 8000 字节
        if (cmdID < 1 || cmdID > 10) {
            return false;
        }
        if (data.length > 1000) {
            return false;
        }

        // 按秒统计发送字节数
        long nowMills = System.currentTimeMillis();

        // The window is fixed, not sliding: a new one opens only once more than 1000 ms have
        // passed since the current one opened. For example, 1000 bytes at t=0 opens a window with
        // dataSize 1000, and seven more 1000-byte sends before t=1000 reach 8000. A further send
        // at t=600 would make 9000 and is refused, while a send at t=1001 opens a new window.
        // Bytes are counted before trtcCore is called, whatever it returns.
        if (startMills == 0 || nowMills > startMills + 1000) {
            startMills = nowMills;
            dataSize = data.length;
        } else if (nowMills <= startMills + 1000) { // 每秒钟发送8KB
            if (dataSize + data.length > 8000) {
                return false;
            }
            dataSize += data.length;
        }

        return trtcCore.sendCustomCmdMsg(cmdID, data, reliable, ordered);
    }

    @Override
    public void setGSensorMode(BRTCDef.BRTCGSensorMode mode) {
        if (trtcCore != null) {
            trtcCore.setGSensorMode(mode);
        }
    }

    @Override
    public void setWatermark(Bitmap image, int streamType, float xOffset, float yOffset, float widthRatio) {
        if (trtcCore != null) {
            LogUtil.d(TAG, "setWatermark: streamType: " + streamType + ", x: " + xOffset + ", y: " + yOffset + ", width: " + widthRatio);
            trtcCore.setWatermark(image, streamType, xOffset, yOffset, widthRatio);
        }
    }

    @Override
    public int setLocalVideoProcessListener(int pixelFormat, int bufferType, BRTCListener.BRTCVideoFrameListener listener) {
        if (trtcCore != null) {
            return trtcCore.setLocalVideoProcessListener(pixelFormat, bufferType, listener);
        }
        // -1 signals that trtcCore has already been cleared by destroy.
        return -1;
    }


    /**
     * Returns null for a uid that is not in uidToStream. The local mute methods pass the result
     * straight to muteLocalBRtcStreamAV, so they need the local entry to be cached.
     */
    private BRTCStream getStreamInfo(int uid) {
        BRTCTXStream txStream = uidToStream.get(uid);
        return txStream != null ? txStream.getBRtcStream() : null;
    }

    /**
     * Builds a new BRTCTXCanvas from the adapter's context, parents it to the adapter's view and
     * attaches it, replacing any earlier canvas on that adapter. A null view is ignored. Any other
     * non-adapter type would fail the cast, and the callers check instanceof before calling it.
     */
    private void setupCanvas(BRTCVideoView canvas) {
        if (canvas == null) {
            return;
        }
        BRTCAdaptCanvas adaptCanvas = (BRTCAdaptCanvas) canvas;
        BRTCTXCanvas brtctxCanvas = new BRTCTXCanvas(adaptCanvas.getContext());
        brtctxCanvas.setParentView(adaptCanvas.getView());
        adaptCanvas.setCanvas(brtctxCanvas);
    }

    /**
     * Each null argument leaves that flag unchanged, so each caller passes only the flag it knows.
     * When uid has no cached stream, a new BRTCStream is built from its user id string and the
     * flags are set on that object.
     */
    private void updateStreamState(int uid, Boolean hasVideo, Boolean hasAudio, Boolean muteVideo, Boolean muteAudio) {
        BRTCStream stream = getStreamInfo(uid);
        if (stream == null) {
            String userId = uidToUserId(uid);
            stream = new BRTCStream(userId, userId);
        }
        if (hasVideo != null) {
            stream.setHasVideo(hasVideo);
        }
        if (hasAudio != null) {
            stream.setHasAudio(hasAudio);
        }
        if (muteVideo != null) {
            stream.setMuteVideo(muteVideo);
        }
        if (muteAudio != null) {
            stream.setMuteAudio(muteAudio);
        }
    }

    /**
     * The stream counts as live while either track is unmuted, and switchRole runs only when that
     * flips. For example, with both tracks muted, unmuting audio takes living from false to true
     * and calls switchRole(true). Muting video next leaves living true and makes no call.
     */
    private void muteLocalBRtcStreamAV(BRTCStream brtcStream, boolean isAudio, boolean mute) {
        if (isAudio) {
            brtcStream.setMuteAudio(mute);
        } else {
            brtcStream.setMuteVideo(mute);
        }
        boolean preLiving = brtcStream.isLiving();
        brtcStream.setLiving(!brtcStream.isMuteAudio() || !brtcStream.isMuteVideo());
        boolean nowLiving = brtcStream.isLiving();
        if (preLiving != nowLiving) {
            trtcCore.switchRole(nowLiving);
        }
    }


    /**
     * Copies TRTC figures into BRTCStatistics for the listener. On the way it sends one JSON
     * report for each local entry (flow push) and each remote entry (flow pull). Loss percentages
     * are capped at 100, so a reported 130 becomes 100.
     */
    private BRTCStatistics TRTCToBRTCStatistics(TRTCStatistics statistics) {
        BRTCStatistics brtcStatistics = new BRTCStatistics();
        brtcStatistics.appCpu = statistics.appCpu;
        brtcStatistics.rtt = statistics.rtt;
        // 丢包率上限为 100
        brtcStatistics.upLoss = Math.min(100, statistics.upLoss);
        brtcStatistics.downLoss = Math.min(100, statistics.downLoss);
        brtcStatistics.sendBytes = statistics.sendBytes;
        brtcStatistics.receiveBytes = statistics.receiveBytes;
        brtcStatistics.localArray = new ArrayList<>();
        brtcStatistics.remoteArray = new ArrayList<>();

        // One stats object is shared by every report of this call. Each entry overwrites
        // framerate, bitrate, resolution and extend, and its report is serialised with gson before
        // the next entry, so each message carries its own entry's values.
        JsonObject stats = new JsonObject();

        JsonArray transport = new JsonArray();
        JsonObject transportJson = new JsonObject();
        // Transport, packet-loss, quality, byte-count and bandwidth fields are sent as empty
        // strings or zeros. Only rtt, the CPU figures and the per-entry bitrate, resolution and
        // frame rate carry measured values.
        transportJson.addProperty("ip", "");
        transportJson.addProperty("type", "");
        transportJson.addProperty("localIp", "");
        transportJson.addProperty("localCandidateType", "");
        transportJson.addProperty("remoteCandidateType", "");
        transportJson.addProperty("networkType", "");
        transportJson.addProperty("rtt", brtcStatistics.rtt);

        transport.add(transportJson);

        JsonObject cpu = new JsonObject();
        cpu.addProperty("appCpu", brtcStatistics.appCpu);
        cpu.addProperty("systemCpu", CpuUtil.getSystemCpuUsage());
        JsonObject audioStutter = new JsonObject();
        audioStutter.addProperty("upload", 0);
        audioStutter.addProperty("download", 0);
        JsonObject videoStutter = new JsonObject();
        videoStutter.addProperty("upload", 0);
        videoStutter.addProperty("download", 0);
        JsonObject packetLoss = new JsonObject();
        packetLoss.add("audio", audioStutter);
        packetLoss.add("video", videoStutter);

        JsonObject audioQuality = new JsonObject();
        audioQuality.addProperty("jitter", 0);
        audioQuality.addProperty("interruptionCount", 0);
        audioQuality.addProperty("interruptionDuration", 0);

        JsonObject videoQuality = new JsonObject();
        videoQuality.addProperty("jitter", 0);
        videoQuality.addProperty("interruptionCount", 0);
        videoQuality.addProperty("interruptionDuration", 0);

        JsonObject quality = new JsonObject();
        quality.add("audio", audioQuality);
        quality.add("video", videoQuality);

        JsonObject audioStatistic = new JsonObject();
        audioStatistic.addProperty("packetsSent", 0);
        audioStatistic.addProperty("packetsReceived", 0);
        audioStatistic.addProperty("bytesSent", 0);
        audioStatistic.addProperty("bytesReceived", 0);
        audioStatistic.addProperty("framesEncoded", 0);
        audioStatistic.addProperty("framesDecoded", 0);
        audioStatistic.addProperty("framesSent", 0);

        JsonObject videoStatistic = new JsonObject();
        videoStatistic.addProperty("packetsSent", 0);
        videoStatistic.addProperty("packetsReceived", 0);
        videoStatistic.addProperty("bytesSent", 0);
        videoStatistic.addProperty("bytesReceived", 0);
        videoStatistic.addProperty("framesEncoded", 0);
        videoStatistic.addProperty("framesDecoded", 0);
        videoStatistic.addProperty("framesSent", 0);

        JsonObject statistic = new JsonObject();
        statistic.add("audio", audioStatistic);
        statistic.add("video", videoStatistic);

        JsonObject bandwidth = new JsonObject();
        bandwidth.addProperty("download", 0);
        bandwidth.addProperty("upload", 0);


        stats.add("transport", transport);
        stats.add("cpu", cpu);
        stats.addProperty("audioLevel", 0);
        stats.add("packetLoss", packetLoss);
        stats.add("quality", quality);
        stats.add("statistics", statistic);
        stats.add("bandwidth", bandwidth);

        // Local entries report upload bitrates and upLossRate, with the download figures set to 0;
        // remote entries below do the reverse.
        if (!statistics.localArray.isEmpty()) {
            for (TRTCStatistics.TRTCLocalStatistics local : statistics.localArray) {
                BRTCStatistics.BRTCLocalStatistics brtcLocalStatistics = new BRTCStatistics.BRTCLocalStatistics();
                brtcLocalStatistics.width = local.width;
                brtcLocalStatistics.height = local.height;
                brtcLocalStatistics.frameRate = local.frameRate;
                brtcLocalStatistics.videoBitrate = local.videoBitrate;
                brtcLocalStatistics.audioSampleRate = local.audioSampleRate;
                brtcLocalStatistics.audioBitrate = local.audioBitrate;
                brtcLocalStatistics.streamType = local.streamType;
                brtcStatistics.localArray.add(brtcLocalStatistics);

                JsonObject bitrateAudio = new JsonObject();
                bitrateAudio.addProperty("upload", brtcLocalStatistics.audioBitrate);
                bitrateAudio.addProperty("download", 0);

                JsonObject bitrateVideo = new JsonObject();
                bitrateVideo.addProperty("upload", brtcLocalStatistics.videoBitrate);
                bitrateVideo.addProperty("download", 0);

                JsonObject bitrate = new JsonObject();
                bitrate.add("audio", bitrateAudio);
                bitrate.add("video", bitrateVideo);

                JsonObject resolution = new JsonObject();
                resolution.addProperty("width", brtcLocalStatistics.width);
                resolution.addProperty("height", brtcLocalStatistics.height);

                stats.addProperty("framerate", brtcLocalStatistics.frameRate);
                stats.add("bitrate", bitrate);
                stats.add("resolution", resolution);

                JsonObject localStat = new JsonObject();
                localStat.addProperty("width", local.width);
                localStat.addProperty("height", local.height);
                localStat.addProperty("frameRate", local.frameRate);
                localStat.addProperty("videoBitrate", local.videoBitrate);
                localStat.addProperty("audioSampleRate", local.audioSampleRate);
                localStat.addProperty("audioBitrate", local.audioBitrate);
                localStat.addProperty("streamType", local.streamType);
                localStat.addProperty("audioCaptureState", local.audioCaptureState);

                JsonObject trtc = new JsonObject();
                trtc.add("local", localStat);

                JsonObject extend = new JsonObject();
                extend.add("trtc", trtc);
                stats.add("extend", extend);

                JsonObject localObj = new JsonObject();
                localObj.addProperty("type", "stats");
                // In push reports both stream and user are the local user id. Pull reports below
                // use the remote user id for stream and remote, and the local id for user.
                localObj.addProperty("stream", uidToUserId(localUser.getUserId()));
                localObj.addProperty("ts", System.currentTimeMillis());

                localObj.add("stats", stats);

                localObj.addProperty("user", uidToUserId(localUser.getUserId()));
                localObj.addProperty("room", roomId);
                localObj.addProperty("remote", "");
                localObj.addProperty("flow", "push");
                localObj.addProperty("platform", "Android");
                // A fixed version string for the report, separate from the version field that
                // gates jitterBufferDelay.
                localObj.addProperty("version", "1.0.9");
                localObj.addProperty("webrtcType", 1);
                localObj.addProperty("callId", callId);
                localObj.addProperty("audio_stutter", 0);
                localObj.addProperty("video_stutter", 0);
                localObj.addProperty("mem", CpuUtil.getMemUsage(context));
                localObj.addProperty("wifi_strength", WifiUtil.getInstance(context).getWifiStrength());
                localObj.addProperty("comments", comments);
                localObj.addProperty("upLossRate", brtcStatistics.upLoss);
                localObj.addProperty("downLossRate", 0);
                localObj.addProperty("downLink", 0);
                localObj.addProperty("blockOp", 0);
                if (printStatsLog) {
                    Log.d(STATS_TAG, "Local stats:" + gson.toJson(localObj));
                }
                dataChannel.send(gson.toJson(localObj));
            }
        }

        if (!statistics.remoteArray.isEmpty()) {
            for (TRTCStatistics.TRTCRemoteStatistics remote : statistics.remoteArray) {
                BRTCStatistics.BRTCRemoteStatistics brtcRemoteStatistics = new BRTCStatistics.BRTCRemoteStatistics();
                brtcRemoteStatistics.userId = remote.userId;
                brtcRemoteStatistics.finalLoss = remote.finalLoss;
                brtcRemoteStatistics.width = remote.width;
                brtcRemoteStatistics.height = remote.height;
                brtcRemoteStatistics.frameRate = remote.frameRate;
                brtcRemoteStatistics.videoBitrate = remote.videoBitrate;
                brtcRemoteStatistics.audioSampleRate = remote.audioSampleRate;
                brtcRemoteStatistics.audioBitrate = remote.audioBitrate;
                brtcRemoteStatistics.jitterBufferDelay = remote.jitterBufferDelay;

                // 低于 7.5 的版本不上报 jitterBufferDelay
                if (version == null || version.compareTo("7.5") < 0) {
                    brtcRemoteStatistics.jitterBufferDelay = -1;
                }

                brtcRemoteStatistics.streamType = remote.streamType;
                brtcStatistics.remoteArray.add(brtcRemoteStatistics);

                JsonObject bitrateAudio = new JsonObject();
                bitrateAudio.addProperty("upload", 0);
                bitrateAudio.addProperty("download", brtcRemoteStatistics.audioBitrate);

                JsonObject bitrateVideo = new JsonObject();
                bitrateVideo.addProperty("upload", 0);
                bitrateVideo.addProperty("download", brtcRemoteStatistics.videoBitrate);

                JsonObject bitrate = new JsonObject();
                bitrate.add("audio", bitrateAudio);
                bitrate.add("video", bitrateVideo);

                JsonObject resolution = new JsonObject();
                resolution.addProperty("width", brtcRemoteStatistics.width);
                resolution.addProperty("height", brtcRemoteStatistics.height);

                stats.addProperty("framerate", brtcRemoteStatistics.frameRate);
                stats.add("bitrate", bitrate);
                stats.add("resolution", resolution);

                JsonObject remoteStat = new JsonObject();
                remoteStat.addProperty("userId", remote.userId);
                remoteStat.addProperty("finalLoss", remote.finalLoss);
                remoteStat.addProperty("width", remote.width);
                remoteStat.addProperty("height", remote.height);
                remoteStat.addProperty("frameRate", remote.frameRate);
                remoteStat.addProperty("videoBitrate", remote.videoBitrate);
                remoteStat.addProperty("audioSampleRate", remote.audioSampleRate);
                remoteStat.addProperty("audioBitrate", remote.audioBitrate);
                remoteStat.addProperty("streamType", remote.streamType);
                remoteStat.addProperty("jitterBufferDelay", remote.jitterBufferDelay);
                remoteStat.addProperty("point2PointDelay", remote.point2PointDelay);
                remoteStat.addProperty("audioTotalBlockTime", remote.audioTotalBlockTime);
                remoteStat.addProperty("audioBlockRate", remote.audioBlockRate);
                remoteStat.addProperty("videoTotalBlockTime", remote.videoTotalBlockTime);
                remoteStat.addProperty("videoBlockRate", remote.videoBlockRate);

                JsonObject trtc = new JsonObject();
                trtc.add("remote", remoteStat);

                JsonObject extend = new JsonObject();
                extend.add("trtc", trtc);
                stats.add("extend", extend);

                JsonObject remoteObj = new JsonObject();
                remoteObj.addProperty("type", "stats");
                remoteObj.addProperty("stream", remote.userId);
                remoteObj.addProperty("ts", System.currentTimeMillis());
                remoteObj.add("stats", stats);
                remoteObj.addProperty("user", uidToUserId(localUser.getUserId()));
                remoteObj.addProperty("room", roomId);
                remoteObj.addProperty("remote", remote.userId);
                remoteObj.addProperty("flow", "pull");
                remoteObj.addProperty("platform", "Android");
                remoteObj.addProperty("version", "1.0.9");
                remoteObj.addProperty("webrtcType", 1);
                remoteObj.addProperty("callId", callId);
                remoteObj.addProperty("audio_stutter", 0);
                // checkFreeze gives 0 or 1 for this remote user. With the default threshold 2,
                // available video at 2 fps gives 1 and at 15 fps gives 0; a user missing from
                // videoAvailableMap gives 0.
                remoteObj.addProperty("video_stutter", checkFreeze(videoAvailableMap.containsKey(remote.userId) ? videoAvailableMap.get(remote.userId) : false, brtcRemoteStatistics.frameRate));
                remoteObj.addProperty("mem", CpuUtil.getMemUsage(context));
                remoteObj.addProperty("wifi_strength", WifiUtil.getInstance(context).getWifiStrength());
                remoteObj.addProperty("comments", comments);
                remoteObj.addProperty("upLossRate", 0);
                remoteObj.addProperty("downLossRate", brtcStatistics.downLoss);
                remoteObj.addProperty("downLink", 0);
                remoteObj.addProperty("blockOp", 0);
                if (printStatsLog) {
                    Log.d(STATS_TAG, "Remote(" + remote.userId + ")" + " stats:" + gson.toJson(remoteObj));
                }
                dataChannel.send(gson.toJson(remoteObj));
            }
        }
        return brtcStatistics;
    }

    /**
     * Every call site passes the current time for both start and end and 1 as the result. The
     * room, call ID and comments are taken from the fields at send time. Outside the room there is
     * no data channel, and nothing is sent.
     */
    private void TRTCDataChannelSendAction(String action, JsonObject options, long startTs, long endTs, int result) {
        if (dataChannel != null) {
            dataChannel.send(getActionData(action, options, roomId, callId, startTs, endTs, result, comments));
        }
    }

    /**
     * Both conditions are needed, so a user whose video is unavailable is never counted as frozen,
     * even at 0 fps.
     */
    private int checkFreeze(boolean available, int frameRate) {
        if (available && (frameRate <= frameRateThreshold)) {
            return 1;
        } else {
            return 0;
        }
    }
}
