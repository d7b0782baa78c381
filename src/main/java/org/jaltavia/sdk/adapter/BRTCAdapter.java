/*
 * Wraps a real-time audio/video room engine behind IBRTCAdapter. joinRoom first posts the caller's
 * sign to a token endpoint and decodes the returned user token, services and settings into a
 * BRTCInternalParams. It then asks BRTCFactory for a TRTC or BRTC adaptee and starts the join on
 * it. Until that adaptee exists, postOpera wraps most calls as Runnables and queues them;
 * clearOpera replays the queue once the join has been issued, and later calls go straight through.
 * Calls that must return a value answer at once with a fallback instead. Engine events come back
 * through internalListener to the app's listener, and reportError both notifies the app and sends
 * a report tagged with the ids gathered during the join.
 */
package org.jaltavia.sdk.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Base64;

import com.baijiayun.utils.LogUtil;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Iterator;

import org.jaltavia.sdk.BRTCAVError;
import org.jaltavia.sdk.BRTCBeautyManager;
import org.jaltavia.sdk.BRTCBeautyManagerImpl;
import org.jaltavia.sdk.BRTCDef;
import org.jaltavia.sdk.BRTCDeviceManager;
import org.jaltavia.sdk.BRTCDeviceManagerImpl;
import org.jaltavia.sdk.BRTCListener;
import org.jaltavia.sdk.BRTCVideoView;
import org.jaltavia.sdk.adapter.utils.Utils;
import org.jaltavia.sdk.factory.BRTCFactory;
import org.jaltavia.sdk.model.input.BRTCScreenShareConfig;
import org.jaltavia.sdk.model.input.BRTCSendAudioConfig;
import org.jaltavia.sdk.model.input.BRTCSendVideoConfig;
import org.jaltavia.sdk.model.output.BRTCStatistics;
import org.jaltavia.sdk.utils.AsyncHttpURLConnection;
import org.json.JSONException;
import org.json.JSONObject;

public class BRTCAdapter implements IBRTCAdapter {
    private static String TAG = "BRTCAdapter";
    /**
     * Null until the token reply has been handled in joinRoom, and null again after destroy. It is
     * volatile because postOpera and the fallback getters read it without the lock, while it is
     * assigned on whichever thread delivers the token reply.
     */
    private volatile ABRTC brtcAdaptee;
    /**
     * Guards operaCache during queuing and replay. destroy also takes it, so clearing the adaptee
     * cannot interleave with a replay in progress.
     */
    private Object operaLock = new Object();
    private BRTCListener externalListener;
    /**
     * A queued startLocalAudio reads this field when it runs, not when it was posted. If the
     * quality is set twice before the join, every queued start uses the last value.
     */
    private BRTCDef.BRTCAudioQuality audioQuality = BRTCDef.BRTCAudioQuality.BRTCAudioQualityDefault;
    private Context context;
    /**
     * These cached volumes are returned by the getters while no adaptee exists. The setters update
     * them before queuing, so a read before the join shows the last value set, or 100 if none was
     * set.
     */
    private int captureVolume = 100;
    private int playVolume = 100;
    /**
     * This field, apiUrl and proxies are assigned only from a "brtc.global.config" entry passed to
     * setExtraParameters while no adaptee exists.
     */
    private String sdkDomain;
    private String apiUrl = "https://api.sdk-vendor.example";
    private String proxies;
    /**
     * Holds the accumulated JSON text handed to the adaptee as extraParams in joinRoom. After the
     * adaptee exists, each new string replaces it.
     */
    private String extParameters;
    /**
     * These two are captured in joinRoom before the token request, because getTokenBySign copies
     * them into the request body.
     */
    private String roomId;
    private String localUserId;
    /**
     * Taken from a "brtc.app.config" entry and sent with the next token request.
     */
    private String comments;
    /**
     * Filled step by step in joinRoom and in the token callback. The same object is given to the
     * adaptee and read by every reportError call.
     */
    private BRTCReportParams reportParams = new BRTCReportParams();
    private BRTCBeautyManagerImpl brtcBeautyManagerImpl;
    private BRTCDeviceManagerImpl brtcDeviceManagerImpl;
    /**
     * Placed between the caller's room id and the token's "u" claim to form the room id the engine
     * joins.
     */
    private static char ROOM_SPLIT_SYMBOL = '@';

    /**
     * Logging is initialized first. Both managers are created without an adaptee, so they can be
     * obtained before the join, and joinRoom hands them the adaptee once it is created.
     */
    public BRTCAdapter(Context context) {
        this.context = context;
        LogUtil.init(context);
        brtcBeautyManagerImpl = new BRTCBeautyManagerImpl();
        brtcDeviceManagerImpl = new BRTCDeviceManagerImpl();
    }

    @Override
    public void setListener(BRTCListener listener) {
        externalListener = listener;
    }

    @Override
    public void destroy() {
        // Going through postOpera means a destroy called before the join completes is queued. It
        // then runs after the calls queued ahead of it.
        postOpera(new Runnable() {
            @Override
            public void run() {
                if (brtcAdaptee != null) {
                    synchronized (operaLock) {
                        // Clearing the field under the lock makes later calls queue again instead
                        // of reaching the destroyed adaptee, until another join creates a new one.
                        brtcAdaptee.destroy();
                        brtcAdaptee = null;
                    }
                }
            }
        });
    }

    @Override
    public void joinRoom(BRTCDef.BRTCParams brtcParams) {
        // The report endpoint is set up before any check, so even the null-params failure just
        // below can be reported.
        BRTCReport.init(getSdkDomain());
        if (brtcParams == null) {
            LogUtil.e(TAG, "Null BRTCParams object, cannot join room");
            reportError(BRTCAVError.BRTC_ERR_ROOM_ENTER_FAIL);
            return;
        }
        // The report ids are filled before the token request, so errors from that request and from
        // token parsing carry the app, room and user.
        reportParams.appid = brtcParams.appId;
        reportParams.rid = brtcParams.roomId;
        reportParams.uid = brtcParams.user.getStrUid();
        this.roomId = brtcParams.roomId;
        this.localUserId = brtcParams.user.getStrUid();
        if (externalListener == null) {
            LogUtil.w(TAG, "joinRoom, but not set BRTCListener yet.");
        }
        if (brtcParams.appId == null || brtcParams.appId.isEmpty()) {
            LogUtil.e(TAG, "Not found valid AppId, cannot join room");
            reportError(BRTCAVError.BRTC_ERR_SDK_APPID_INVALID);
        }
        // A reply that is not a JSON object, or whose "data" is missing or no object (e.g. []),
        // arrives here as null.
        getTokenBySign(brtcParams.sign, context, new Utils.Callback<JsonObject>() {
            @Override
            public void onCall(JsonObject data) {
                // Each early return in this handler leaves the adaptee null, so the calls queued
                // by postOpera stay cached and are not run.
                if (data == null) {
                    LogUtil.e(TAG, "Cannot retrieve user token information, cannot join room");
                    reportError(BRTCAVError.BRTC_ERR_GET_TOKEN_NULL);
                    return;
                }
                // "ut" is the user token. Its second dot-separated segment carries the claims that
                // are read below.
                JsonElement utEle = data.get("ut");
                if (utEle == null) {
                    LogUtil.e(TAG, "Cannot retrieve ut from token, cannot join room");
                    reportError(BRTCAVError.BRTC_ERR_INVALID_USER_TOKEN, "missing ut #1");
                    return;
                }
                String ut = utEle.getAsString();
                if (ut == null || ut.isEmpty()) {
                    LogUtil.e(TAG, "Cannot retrieve ut from token, cannot join room");
                    reportError(BRTCAVError.BRTC_ERR_INVALID_USER_TOKEN, "missing ut #2");
                    return;
                }

                // Starts from the caller's params. Fields are then overwritten from the services
                // object, the token claims and the report thresholds.
                BRTCInternalParams joinConfig = new BRTCInternalParams(brtcParams);

                JsonElement servicesEle = data.get("services");
                if (servicesEle == null) {
                    LogUtil.e(TAG, "Cannot retrieve services from token, cannot join room");
                    reportError(BRTCAVError.BRTC_ERR_INVALID_USER_TOKEN, "missing services #1");
                    return;
                }
                JsonObject servicesObj = servicesEle.getAsJsonObject();
                if (servicesObj == null) {
                    LogUtil.e(TAG, "Cannot retrieve services from token, cannot join room");
                    reportError(BRTCAVError.BRTC_ERR_INVALID_USER_TOKEN, "missing services #2");
                    return;
                }
                // The collection URI is copied only when the services object names one.
                if (servicesObj.has("collection")) {
                    joinConfig.collectionUri = servicesObj.get("collection").getAsString();
                }

                // The proxies are forwarded only when they parse as a non-empty JSON array, and
                // they are added as a string property holding the raw text. For example, services
                // {"a":1} with proxies ["h1"] becomes {"a":1,"proxies":"[\"h1\"]"}, not a nested
                // array.
                if (proxies != null) {
                    JsonArray proxiesArr = new JsonParser().parse(proxies).getAsJsonArray();
                    if (proxiesArr != null && proxiesArr.size() > 0) {
                        LogUtil.i(TAG, "proxies size: " + proxiesArr.size());
                        servicesObj.addProperty("proxies", proxies);
                    }
                }


                // Serialized after the proxies are added, so the adaptee receives them inside the
                // services text.
                joinConfig.services = servicesObj.toString();

                // split takes a regex, so the dot is escaped. A token "h.p.s" gives three parts,
                // and the claims come from "p".
                String[] tokenParts = ut.split("\\.");
                // Fewer than two parts means there is no claims segment to decode.
                if (tokenParts.length < 2) {
                    LogUtil.e(TAG, "Invalid user token format, cannot join room");
                    reportError(BRTCAVError.BRTC_ERR_INVALID_USER_TOKEN, "not enough services count: " + tokenParts.length);
                    return;
                }

                joinConfig.context = context;


                try {
                    // The claims segment is base64-decoded without requiring '=' padding, turned
                    // into a String with the platform charset, and parsed as a JSON object.
                    String token = new String(Base64.decode(tokenParts[1], Base64.NO_PADDING));
                    JsonObject jsonObject = new JsonParser().parse(token).getAsJsonObject();
                    // The room check runs only when an "r" claim is present. It compares against
                    // the caller's bare room id, before the '@' suffix is added further down.
                    if (jsonObject.has("r")) {
                        if (!joinConfig.roomId.equals(jsonObject.get("r").getAsString())) {
                            LogUtil.e(TAG, "Invalid room id, cannot join room");
                            reportError(BRTCAVError.BRTC_ERR_ROOM_ID_INVALID);
                            return;
                        }
                    }
                    joinConfig.token = ut;

                    BRTCFactory.Engine engineType;

                    // "m" is required: if it is absent, get returns null and the resulting
                    // exception is caught below as BRTC_ERR_ROOM_ENTER_FAIL. A value of 1 selects
                    // TRTC and then also requires "c" and "l"; any other value selects BRTC.
                    // rtc_type records the choice for reports.
                    if (jsonObject.get("m").getAsInt() == 1) {
                        engineType = BRTCFactory.Engine.TRTC;
                        joinConfig.tAppId = jsonObject.get("c").getAsInt();
                        joinConfig.callId = jsonObject.get("l").getAsString();
                        reportParams.rtc_type = 1;
                    } else {
                        engineType = BRTCFactory.Engine.BRTC;
                        reportParams.rtc_type = 0;
                    }

                    if (jsonObject.has("sub")) {
                        // A "sub" claim replaces the caller's user with a numeric user id, and the
                        // log line below prints that id.
                        joinConfig.user = new BRTCDef.BRTCUser(jsonObject.get("sub").getAsInt());
                    }

                    if (jsonObject.has("sig")) {
                        joinConfig.userSign = jsonObject.get("sig").getAsString();
                        // The signature claim also goes into the report params, so later error
                        // reports carry it.
                        reportParams.sig = joinConfig.userSign;
                    }

                    if (jsonObject.has("s")) {
                        joinConfig.proxyInfoReqUri = jsonObject.get("s").getAsString();
                    }

                    if (jsonObject.has("u")) {
                        joinConfig.userAppId = jsonObject.get("u").getAsString();
                    }

                    // For example, room "1001" and a "u" claim of "abc" give "1001@abc". This is
                    // done after the room check so that the check sees the bare id.
                    joinConfig.roomId = joinConfig.roomId + ROOM_SPLIT_SYMBOL + joinConfig.userAppId;

                    // The "report" section is optional. When it is present, its "rtc" object is
                    // read key by key, and each threshold overrides the default only when its key
                    // exists.
                    JsonObject reportObject = data.getAsJsonObject("report");
                    if (reportObject != null) {
                        JsonObject rtcObject = reportObject.getAsJsonObject("rtc");
                        if (rtcObject.has("video_loss_rate_threshold")) {
                            joinConfig.videoLoss = rtcObject.get("video_loss_rate_threshold").getAsInt();
                        }
                        if (rtcObject.has("audio_loss_rate_threshold")) {
                            joinConfig.audioLoss = rtcObject.get("audio_loss_rate_threshold").getAsInt();
                        }
                        if (rtcObject.has("send_frame_rate_threshold")) {
                            joinConfig.videoFrameRate = rtcObject.get("send_frame_rate_threshold").getAsInt();
                        }
                        if (rtcObject.has("video_frame_render_interval_threshold")) {
                            joinConfig.videoInterval = rtcObject.get("video_frame_render_interval_threshold").getAsInt();
                        }
                        if (rtcObject.has("audio_frame_render_interval_threshold")) {
                            joinConfig.audioInterval = rtcObject.get("audio_frame_render_interval_threshold").getAsInt();
                        }
                        if (rtcObject.has("meet_call_quality_upload_rate_interval")) {
                            joinConfig.reportInterval = rtcObject.get("meet_call_quality_upload_rate_interval").getAsInt();
                        }
                        if (rtcObject.has("audio_opus_encode_redundancy")) {
                            // The redundancy falls back to 10.0 only when a "report" section
                            // exists but lacks this key. With no "report" section, the
                            // BRTCInternalParams value is kept.
                            joinConfig.audioRedundancy = rtcObject.get("audio_opus_encode_redundancy").getAsFloat();
                        } else {
                            joinConfig.audioRedundancy = 10.0F;
                        }
                        if (rtcObject.has("flow_retry_interval")) {
                            joinConfig.retryInterval = rtcObject.get("flow_retry_interval").getAsInt();
                        }
                        if (rtcObject.has("flow_retry_times")) {
                            joinConfig.retryTimes = rtcObject.get("flow_retry_times").getAsInt();
                        }
                    }

                    LogUtil.v(TAG, "getTokenBySign return [tAppId=" + joinConfig.tAppId
                            + ", userAppId=" + joinConfig.userAppId
                            + ", collection=" + joinConfig.collectionUri
                            + ", s=" + joinConfig.proxyInfoReqUri
                            + "]");

                    LogUtil.i(TAG, "createBRTCAdaptee, engine type = " + engineType + ", self uid = " + joinConfig.user.getUserId());

                    // Passes along what setExtraParameters merged before the join, and only when
                    // it is non-empty.
                    if(extParameters != null && !extParameters.isEmpty()) {
                        joinConfig.extraParams = extParameters;
                    }
                    joinConfig.apiUrl = apiUrl;
                    joinConfig.reportParams = reportParams;
                    brtcAdaptee = BRTCFactory.createBRTCAdaptee(joinConfig, engineType);
                    LogUtil.i(TAG, "create a new BRTC adaptee:" + String.valueOf(brtcAdaptee));
                    // The listener and both managers are wired before joinRoom is issued, so
                    // engine events raised during the join reach internalListener.
                    brtcAdaptee.setListener(internalListener);
                    if(brtcBeautyManagerImpl != null) {
                        brtcBeautyManagerImpl.setBRTCAdapter(brtcAdaptee);
                    }
                    if(brtcDeviceManagerImpl != null) {
                        brtcDeviceManagerImpl.setBRTCAdapter(brtcAdaptee);
                    }

                    // Device lists from "settings" are regrouped under two keys and pushed through
                    // setExtraParameters. For example, {"android_daaec_blacklist":[...]} becomes
                    // {"brtc.audio.config":{"android_daaec_blacklist":[...]},"brtc.video.params":{}}.
                    // Because the adaptee now exists, that call replaces extParameters and applies
                    // the text at once instead of merging it.
                    JsonObject settingsObject = data.getAsJsonObject("settings");
                    if(settingsObject != null) {
                        JsonObject audioConfig = new JsonObject();
                        if(settingsObject.has("android_daaec_blacklist")) {
                            audioConfig.add("android_daaec_blacklist", settingsObject.get("android_daaec_blacklist"));
                        }
                        if(settingsObject.has("android_builtinaec_whitelist")) {
                            audioConfig.add("android_builtinaec_whitelist", settingsObject.get("android_builtinaec_whitelist"));
                        }
                        JsonObject videoConfig = new JsonObject();
                        if(settingsObject.has("android_hardware_encode_blacklist")) {
                            videoConfig.add("android_hardware_encode_blacklist", settingsObject.get("android_hardware_encode_blacklist"));
                        }
                        JsonObject config = new JsonObject();
                        config.add("brtc.audio.config", audioConfig);
                        config.add("brtc.video.params", videoConfig);
                        setExtraParameters(config.toString());
                    }

                    // The join is issued before setAuth and before the queue is replayed, so
                    // queued calls such as startLocalAudio reach an adaptee that is already
                    // joining.
                    brtcAdaptee.joinRoom(joinConfig);
                    if (jsonObject.has("p")) {
                        // The optional "p" claim is passed to setAuth as an integer.
                        brtcAdaptee.setAuth(jsonObject.get("p").getAsInt());
                    }

                    // The queue is drained last. Every return above this point leaves the queued
                    // calls waiting for a later successful join.
                    clearOpera();
                } catch (Exception e) {
                    e.printStackTrace();
                    LogUtil.e(TAG, "Unknown error found when joining room: " + e.toString());
                    reportError(BRTCAVError.BRTC_ERR_ROOM_ENTER_FAIL, e.toString());
                }
            }
        });
    }

    @Override
    public void leaveRoom() {
        // Like most forwarders below, this runs at once if the adaptee exists. Otherwise it is
        // queued and replayed in call order right after the next join is issued.
        postOpera(new Runnable() {
            @Override
            public void run() {
                brtcAdaptee.leaveRoom();
            }
        });
    }

    @Override
    public void startLocalAudio(BRTCDef.BRTCAudioQuality quality) {
        // The field is assigned before posting, and the queued Runnable reads the field rather
        // than the argument.
        this.audioQuality = quality;
        postOpera(new Runnable() {
            @Override
            public void run() {
                brtcAdaptee.startLocalAudio(audioQuality);
            }
        });
    }

    @Override
    public void stopLocalAudio() {
        postOpera(new Runnable() {
            @Override
            public void run() {
                brtcAdaptee.stopLocalAudio();
            }
        });
    }

    @Override
    public void muteLocalAudio(final boolean mute) {
        postOpera(new Runnable() {
            @Override
            public void run() {
                brtcAdaptee.muteLocalAudio(mute);
            }
        });
    }

    @Override
    public void muteRemoteAudio(final String uid, final boolean mute) {
        postOpera(new Runnable() {
            @Override
            public void run() {
                brtcAdaptee.muteRemoteAudio(uid, mute);
            }
        });
    }

    @Override
    public void muteAllRemoteAudio(final boolean mute) {
        postOpera(new Runnable() {
            @Override
            public void run() {
                brtcAdaptee.muteAllRemoteAudio(mute);
            }
        });
    }

    @Override
    public void setRemoteAudioVolume(final String userId, final int volume) {
        postOpera(new Runnable() {
            @Override
            public void run() {
                brtcAdaptee.setRemoteAudioVolume(userId, volume);
            }
        });
    }

    @Override
    public void setVideoEncoderParam(final BRTCSendVideoConfig config) {
        postOpera(new Runnable() {
            @Override
            public void run() {
                brtcAdaptee.setVideoEncoderParam(config);
            }
        });
    }

    @Override
    public void setAudioEncoderConfiguration(final BRTCSendAudioConfig config) {
        postOpera(new Runnable() {
            @Override
            public void run() {
                brtcAdaptee.setAudioEncoderConfiguration(config);
            }
        });
    }

    @Override
    public void startLocalPreview(final boolean frontCamera, final BRTCVideoView view) {
        postOpera(new Runnable() {
            @Override
            public void run() {
                brtcAdaptee.startLocalPreview(frontCamera, view);
            }
        });
    }

    @Override
    public void stopLocalPreview() {
        postOpera(new Runnable() {
            @Override
            public void run() {
                brtcAdaptee.stopLocalPreview();
            }
        });
    }

    @Override
    public void setLocalViewMirror(final BRTCVideoMirrorMode mirrorType) {
        postOpera(new Runnable() {
            @Override
            public void run() {
                brtcAdaptee.setLocalViewMirror(mirrorType);
            }
        });
    }

    @Override
    public void setRemoteViewMirror(final String userId, final BRTCDef.BRTCVideoStreamType streamType, final BRTCDef.BRTCVideoMirrorType mirrorType) {
        postOpera(new Runnable() {
            @Override
            public void run() {
                brtcAdaptee.setRemoteViewMirror(userId, streamType, mirrorType);
            }
        });
    }

    @Override
    public void startRemoteView(final String userId, final int streamType, final BRTCVideoView view) {
        postOpera(new Runnable() {
            @Override
            public void run() {
                brtcAdaptee.startRemoteView(userId, streamType, view);
            }
        });
    }

    @Override
    public void setLocalRenderMode(final BRTCDef.BRTCVideoFillMode mode) {
        postOpera(new Runnable() {
            @Override
            public void run() {
                brtcAdaptee.setLocalRenderMode(mode);
            }
        });
    }

    @Override
    public void setRemoteRenderMode(final String uid, final BRTCDef.BRTCVideoFillMode mode) {
        postOpera(new Runnable() {
            @Override
            public void run() {
                brtcAdaptee.setRemoteRenderMode(uid, mode);
            }
        });
    }

    @Override
    public void setLocalViewRotation(final int rotation) {
        postOpera(new Runnable() {
            @Override
            public void run() {
                brtcAdaptee.setLocalViewRotation(rotation);
            }
        });
    }

    @Override
    public void setRemoteViewRotation(final String uid, final int rotation) {
        postOpera(new Runnable() {
            @Override
            public void run() {
                brtcAdaptee.setRemoteViewRotation(uid, rotation);
            }
        });
    }

    @Override
    public void updateRemoteView(final String userId, final BRTCVideoView view, final BRTCDef.BRTCVideoStreamType streamType) {
        postOpera(new Runnable() {
            @Override
            public void run() {
                brtcAdaptee.updateRemoteView(userId, view, streamType);
            }
        });
    }

    @Override
    public void stopRemoteView(final String userId, final int streamType) {
        postOpera(new Runnable() {
            @Override
            public void run() {
                brtcAdaptee.stopRemoteView(userId, streamType);
            }
        });
    }

    @Override
    public void muteLocalVideo(final boolean mute) {
        postOpera(new Runnable() {
            @Override
            public void run() {
                brtcAdaptee.muteLocalVideo(mute);
            }
        });
    }

    @Override
    public void muteRemoteVideoStream(final String userId, final boolean mute) {
        postOpera(new Runnable() {
            @Override
            public void run() {
                brtcAdaptee.muteRemoteVideoStream(userId, mute);
            }
        });
    }

    @Override
    public void muteAllRemoteVideoStreams(final boolean mute) {
        postOpera(new Runnable() {
            @Override
            public void run() {
                brtcAdaptee.muteAllRemoteVideoStreams(mute);
            }
        });
    }

    @Override
    public int enableEncSmallVideoStream(final boolean enable, final BRTCSendVideoConfig smallVideoConfig) {
        // A call that returns a result cannot be queued. With no adaptee it answers -1 at once,
        // and nothing is kept for later.
        if (brtcAdaptee != null) {
            return brtcAdaptee.enableEncSmallVideoStream(enable, smallVideoConfig);
        } else {
            return -1;
        }
    }

    @Override
    public int setRemoteVideoStreamType(final String userId, final BRTCDef.BRTCVideoStreamType type) {
        if (brtcAdaptee != null) {
            return brtcAdaptee.setRemoteVideoStreamType(userId, type);
        } else {
            return -1;
        }
    }

    @Override
    public void setVideoEncoderMirror(final boolean mirror) {
        postOpera(new Runnable() {
            @Override
            public void run() {
                brtcAdaptee.setVideoEncoderMirror(mirror);
            }
        });
    }

    @Override
    public void setVideoEncoderRotation(final BRTCDef.BRTCVideoRotation rotation) {
        // The lambda behaves like the anonymous Runnables above and is queued or run in the same
        // way.
        postOpera(() -> brtcAdaptee.setVideoEncoderRotation(rotation));
    }

    @Override
    public void setVideoMuteImage(final Bitmap image, final int fps) {
        postOpera(() -> brtcAdaptee.setVideoMuteImage(image, fps));
    }

    @Override
    public void renewToken(final String token) {
        postOpera(new Runnable() {
            @Override
            public void run() {
                // A renewal queued before the join is applied after the join has already used the
                // token obtained from the sign exchange.
                brtcAdaptee.renewToken(token);
            }
        });
    }

    @Override
    public void setNetworkQosParam(final BRTCDef.BRTCNetworkQosParam param) {
        postOpera(new Runnable() {
            @Override
            public void run() {
                brtcAdaptee.setNetworkQosParam(param);
            }
        });
    }

    @Override
    public void snapShotVideo(final String userId, final BRTCListener.BRTCSnapShotListener listener) {
        postOpera(new Runnable() {
            @Override
            public void run() {
                // Before the join, the snapshot request is queued, so the listener is not called
                // until the replay.
                brtcAdaptee.snapShotVideo(userId, listener);
            }
        });
    }

    @Override
    public void setAudioRoute(final BRTCDef.BRTCAudioRoute route) {
        postOpera(new Runnable() {
            @Override
            public void run() {
                brtcAdaptee.setAudioRoute(route);
            }
        });
    }

    @Override
    public void setSystemVolumeType(final BRTCDef.BRTCSystemVolumeType type) {
        postOpera(new Runnable() {
            @Override
            public void run() {
                brtcAdaptee.setSystemVolumeType(type);
            }
        });
    }

    @Override
    public void enableAudioVolumeEvaluation(final int intervalMs) {
        postOpera(new Runnable() {
            @Override
            public void run() {
                brtcAdaptee.enableAudioVolumeEvaluation(intervalMs);
            }
        });
    }

    @Override
    public int getAudioCaptureVolume() {
        if (brtcAdaptee != null) {
            // After the join, the value comes from the adaptee. Before it, the value is the cached
            // one.
            return brtcAdaptee.getAudioCaptureVolume();
        } else {
            return captureVolume;
        }
    }

    @Override
    public void setAudioCaptureVolume(final int volume) {
        // The cache is updated first. For example, after setting 80 before the join, the getter
        // returns 80 even though the adaptee does not exist yet.
        this.captureVolume = volume;
        postOpera(new Runnable() {
            @Override
            public void run() {
                brtcAdaptee.setAudioCaptureVolume(volume);
            }
        });
    }

    @Override
    public int getAudioPlayoutVolume() {
        if (brtcAdaptee != null) {
            return brtcAdaptee.getAudioPlayoutVolume();
        } else {
            return playVolume;
        }
    }

    @Override
    public void setAudioPlayoutVolume(final int volume) {
        this.playVolume = volume;
        postOpera(new Runnable() {
            @Override
            public void run() {
                brtcAdaptee.setAudioPlayoutVolume(volume);
            }
        });
    }

    @Override
    public void setLogLevel(final BRTCDef.BRTCLogLevel level) {
        postOpera(new Runnable() {
            @Override
            public void run() {
                brtcAdaptee.setLogLevel(level);
            }
        });
    }

    @Override
    public void setLogPath(final String path) {
        postOpera(new Runnable() {
            @Override
            public void run() {
                brtcAdaptee.setLogPath(path);
            }
        });
    }

    @Override
    public void switchCamera() {
        postOpera(new Runnable() {
            @Override
            public void run() {
                brtcAdaptee.switchCamera();
            }
        });
    }

    @Override
    public boolean isCameraZoomSupported() {
        // Capability queries answer false without an adaptee, because there is no camera session
        // to ask yet.
        if (brtcAdaptee != null) {
            return brtcAdaptee.isCameraZoomSupported();
        } else {
            return false;
        }
    }

    @Override
    public void setZoom(int distance) {
        postOpera(new Runnable() {
            @Override
            public void run() {
                brtcAdaptee.setZoom(distance);
            }
        });
    }

    @Override
    public boolean isCameraTorchSupported() {
        if (brtcAdaptee != null) {
            return brtcAdaptee.isCameraTorchSupported();
        } else {
            return false;
        }
    }

    @Override
    public boolean enableTorch(boolean enable) {
        // This call is not queued: a torch request made before the join returns false and is
        // dropped.
        if (brtcAdaptee != null) {
            return brtcAdaptee.enableTorch(enable);
        } else {
            return false;
        }
    }

    @Override
    public void startScreenCapture(final BRTCSendVideoConfig videoConfig, final BRTCScreenShareConfig screenShareConfig) {
        postOpera(new Runnable() {
            @Override
            public void run() {
                brtcAdaptee.startScreenCapture(videoConfig, screenShareConfig);
            }
        });
    }

    @Override
    public void stopScreenCapture() {
        postOpera(new Runnable() {
            @Override
            public void run() {
                brtcAdaptee.stopScreenCapture();
            }
        });
    }

    @Override
    public void pauseScreenCapture() {
        postOpera(new Runnable() {
            @Override
            public void run() {
                brtcAdaptee.pauseScreenCapture();
            }
        });
    }

    @Override
    public void resumeScreenCapture() {
        postOpera(new Runnable() {
            @Override
            public void run() {
                brtcAdaptee.resumeScreenCapture();
            }
        });
    }

    @Override
    public void setExtraParameters(String jsonString) {
        // Before any adaptee exists, successive calls accumulate in extParameters so joinRoom can
        // pass them all at creation. After that, each call simply replaces the field.
        if (brtcAdaptee == null) {
            // The first string is stored as given, and an identical repeat is left unmerged.
            if (extParameters == null) {
                extParameters = jsonString;
            } else if (!extParameters.equals(jsonString)) {
                try {
                    // For each top-level key whose value is an object, its inner entries are
                    // copied into the stored object of the same key. Values become strings through
                    // optString: stored {"a":{"x":1}} plus new {"a":{"y":2}} gives
                    // {"a":{"x":1,"y":"2"}}. When nothing is stored under the key, the incoming
                    // object is used.
                    JSONObject cur = new JSONObject(jsonString);
                    JSONObject all = new JSONObject(extParameters);
                    Iterator<String> it = cur.keys();
                    while (it.hasNext()) {
                        String key = it.next();
                        JSONObject value = cur.optJSONObject(key);
                        JSONObject object = all.optJSONObject(key);
                        if (value != null) {
                            Iterator<String> in = value.keys();
                            while (in.hasNext()) {
                                String inKey = in.next();
                                String inValue = value.optString(inKey);
                                if (object != null) {
                                    object.put(inKey, inValue);
                                } else {
                                    object = value;
                                }
                            }
                        }
                        all.put(key, object);
                    }
                    // extParameters is assigned only after the whole merge succeeds, so a JSON
                    // error leaves it as it was before the call.
                    extParameters = all.toString();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // Global settings are read only in this pre-join branch. They set the report domain,
            // the token API base URL and the proxies that joinRoom uses. The key is matched
            // ignoring case, and a top-level value that is not an object throws, which ends the
            // scan at that key.
            try {
                JSONObject jsonObject = new JSONObject(jsonString);
                Iterator<String> keys = jsonObject.keys();
                while (keys.hasNext()) {
                    String theKey = keys.next();
                    JSONObject theVal = jsonObject.getJSONObject(theKey);
                    if(theKey.compareToIgnoreCase("brtc.global.config") == 0) {
                        if(theVal.has("sdk_domain")) {
                            sdkDomain = theVal.getString("sdk_domain");
                        }
                        if(theVal.has("api_url")) {
                            apiUrl = theVal.getString("api_url");
                        }

                        if(theVal.has("proxies")) {
                            proxies = theVal.getString("proxies");
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            // After the join, the string is stored as-is, with no merge and no global-config
            // parsing.
            extParameters = jsonString;
        }

        // The comments field is read on both branches, and the next token request sends it.
        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            if(jsonObject.has("brtc.app.config")) {
                JSONObject desObj = jsonObject.getJSONObject("brtc.app.config");
                if(desObj != null) {
                    if(desObj.has("comments")) {
                        this.comments = desObj.getString("comments");
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Forwarded on both branches. Before the join the call is queued, so the adaptee receives
        // each string again, one by one, after it was already given the merged text at creation.
        postOpera(new Runnable() {
            @Override
            public void run() {
                brtcAdaptee.setExtraParameters(jsonString);
            }
        });
    }

    @Override
    public int setLocalVideoProcessListener(int pixelFormat, int bufferType, BRTCListener.BRTCVideoFrameListener listener) {
        if(brtcAdaptee != null) {
            return brtcAdaptee.setLocalVideoProcessListener(pixelFormat, bufferType, listener);
        } else {
            return -1;
        }
    }

    @Override
    public boolean sendSEIMsg(byte[] data, int repeatCount) {
        if(brtcAdaptee != null) {
            return brtcAdaptee.sendSEIMsg(data, repeatCount);
        } else {
            return false;
        }
    }

    @Override
    public boolean sendCustomCmdMsg(int cmdID, byte[] data, boolean reliable, boolean ordered) {
        if(brtcAdaptee != null) {
            return brtcAdaptee.sendCustomCmdMsg(cmdID, data, reliable, ordered);
        } else {
            return false;
        }
    }

    /**
     * The manager exists from construction on. It is handed the adaptee in joinRoom, so it can be
     * fetched before the join.
     */
    public BRTCBeautyManager getBeautyManager() {
        return this.brtcBeautyManagerImpl;
    }

    public BRTCDeviceManager getDeviceManager() {
        return this.brtcDeviceManagerImpl;
    }

    @Override
    public void setGSensorMode(final BRTCDef.BRTCGSensorMode mode) {
        postOpera(() -> {
            if (brtcAdaptee != null) {
                brtcAdaptee.setGSensorMode(mode);
            }
        });
    }

    @Override
    public void setWatermark(final Bitmap image, final int streamType, final float x, final float y, final float width) {
        postOpera(() -> {
            if (brtcAdaptee != null) {
                brtcAdaptee.setWatermark(image, streamType, x, y, width);
            }
        });
    }

    /**
     * The app listener is re-read on every event, so setListener takes effect for later events
     * even after the join. An event that arrives with no listener set is dropped.
     */
    private BRTCListener internalListener = new BRTCListener() {
        @Override
        public void onEnterRoom(long elapsed) {
            if (externalListener != null) {
                externalListener.onEnterRoom(elapsed);
            }
        }

        @Override
        public void onExitRoom(int reason) {
            if (externalListener != null) {
                externalListener.onExitRoom(reason);
            }
        }

        @Override
        public void onRemoteUserEnterRoom(String userId) {
            if (externalListener != null) {
                externalListener.onRemoteUserEnterRoom(userId);
            }
        }

        @Override
        public void onRemoteUserLeaveRoom(String userId, int reason) {
            if (externalListener != null) {
                externalListener.onRemoteUserLeaveRoom(userId, reason);
            }
        }

        @Override
        public void onFirstVideoFrame(String userId, int streamType, int width, int height) {
            if (externalListener != null) {
                externalListener.onFirstVideoFrame(userId, streamType, width, height);
            }
        }

        @Override
        public void onSendFirstLocalAudioFrame() {
            if (externalListener != null) {
                externalListener.onSendFirstLocalAudioFrame();
            }
        }

        @Override
        public void onSendFirstLocalVideoFrame(int streamType) {
            if (externalListener != null) {
                externalListener.onSendFirstLocalVideoFrame(streamType);
            }
        }

        @Override
        public void onFirstAudioFrame(String userId) {
            if (externalListener != null) {
                externalListener.onFirstAudioFrame(userId);
            }
        }

        @Override
        public void onUserAudioAvailable(String userId, boolean available) {
            if (externalListener != null) {
                externalListener.onUserAudioAvailable(userId, available);
            }
        }

        @Override
        public void onUserVideoAvailable(String userId, boolean available) {
            if (externalListener != null) {
                externalListener.onUserVideoAvailable(userId, available);
            }
        }

        @Override
        public void onUserSubStreamAvailable(String userId, boolean available) {
            if (externalListener != null) {
                externalListener.onUserSubStreamAvailable(userId, available);
            }
        }

        @Override
        public void onError(int errorCode, String errMsg, Bundle extraInfo) {
            // Errors are not forwarded directly. They go through reportError, so the app gets the
            // message with null extra info and the error is also sent to the report endpoint.
            reportError(errorCode, errMsg);
        }

        @Override
        public void onConnectionLost() {
            if (externalListener != null) {
                externalListener.onConnectionLost();
            }
        }

        @Override
        public void onTryToReconnect() {
            if (externalListener != null) {
                externalListener.onTryToReconnect();
            }
        }

        @Override
        public void onConnectionRecovery() {
            if (externalListener != null) {
                externalListener.onConnectionRecovery();
            }
        }

        @Override
        public void onStatistics(BRTCStatistics statistics) {
            if (externalListener != null) {
                externalListener.onStatistics(statistics);
            }
        }

        @Override
        public void onUserVoiceVolume(ArrayList<BRTCDef.BRTCVolumeInfo> userVolumes, int totalVolume) {
            if (externalListener != null) {
                externalListener.onUserVoiceVolume(userVolumes, totalVolume);
            }
        }

        @Override
        public void onScreenCaptureStarted() {
            if (externalListener != null) {
                externalListener.onScreenCaptureStarted();
            }
        }

        @Override
        public void onScreenCapturePaused() {
            if (externalListener != null) {
                externalListener.onScreenCapturePaused();
            }
        }

        @Override
        public void onScreenCaptureResumed() {
            if (externalListener != null) {
                externalListener.onScreenCaptureResumed();
            }
        }

        @Override
        public void onScreenCaptureStoped(int reason) {
            if (externalListener != null) {
                externalListener.onScreenCaptureStoped(reason);
            }
        }

        @Override
        public void onRecvSEIMsg(String userId, byte[] msg) {
            if (externalListener != null) {
                externalListener.onRecvSEIMsg(userId, msg);
            }
        }

        @Override
        public void onRecvCustomCmdMsg(String userId, int cmdID, int seq, byte[] msg) {
            if (externalListener != null) {
                externalListener.onRecvCustomCmdMsg(userId, cmdID, seq, msg);
            }
        }

        @Override
        public void onStreamConnectionChange(String uid, BRTCDef.BRTCStreamState state) {
            if(externalListener != null) {
                externalListener.onStreamConnectionChange(uid, state);
            }
        }

        @Override
        public void onMissCustomCmdMsg(String uid, int cmdID, int errCode, int missed) {
            if(externalListener != null) {
                externalListener.onMissCustomCmdMsg(uid, cmdID, errCode, missed);
            }
        }
    };

    private void reportError(int errorCode) {
        // An empty message is used when the caller supplies none.
        reportError(errorCode, "");
    }

    private void reportError(int errorCode, String errorMsg) {
        // The app listener is notified first, then the report is sent with whatever reportParams
        // holds at that moment. A failure on null params reports ids left by an earlier join, or
        // their initial values.
        if (externalListener != null) {
            externalListener.onError(errorCode, errorMsg, null);
        }
        BRTCReport.report(
                reportParams.appid,
                reportParams.rid,
                reportParams.uid,
                reportParams.sig,
                reportParams.rtc_type, errorCode, errorMsg);
    }

    /**
     * Holds deferred calls in posting order until clearOpera runs them.
     */
    private ArrayList<Runnable> operaCache = new ArrayList<>();

    /**
     * A call can run immediately at any point after the adaptee is assigned. The null check is
     * repeated under the lock, so a call is never queued after clearOpera has drained the queue.
     */
    private void postOpera(Runnable runnable) {
        if (brtcAdaptee != null) {
            runnable.run();
        } else {
            synchronized (operaLock) {
                if (brtcAdaptee != null) {
                    runnable.run();
                } else {
                    // A queued Runnable captures its arguments now. Fields it reads, such as
                    // audioQuality, are read only when it is replayed.
                    operaCache.add(runnable);
                }
            }
        }
    }

    private void clearOpera() {
        synchronized (operaLock) {
            // The calls run on the thread that holds the lock. Because Java monitors are
            // reentrant, a queued destroy can take the lock again from inside this loop.
            for (int i = 0; i < operaCache.size(); i++) {
                operaCache.get(i).run();
            }
            // The queue is emptied only after every entry has run.
            operaCache.clear();
        }
    }

    private void getTokenBySign(String sign, Context context, final Utils.Callback<JsonObject> callback) {
        // The endpoint is built from apiUrl at call time, so an "api_url" given in
        // "brtc.global.config" before joinRoom takes effect.
        String url = apiUrl + "/vrm/api/auth/token/vt";
        JsonObject params = new JsonObject();
        params.addProperty("sig", sign);
        // The timestamp is milliseconds since the epoch, sent as a string.
        params.addProperty("ts", String.valueOf(System.currentTimeMillis()));
        params.addProperty("comments", comments);
        params.addProperty("room_id", roomId);
        params.addProperty("user_id", localUserId);

        // Gson escapes characters such as '=', '<' and '&' by default; turning that off keeps the
        // sign and comments literal in the body.
        Gson gson = new GsonBuilder().disableHtmlEscaping().create();
        String message = gson.toJson(params);
        AsyncHttpURLConnection connection = new AsyncHttpURLConnection(
                AsyncHttpURLConnection.HTTPMETHOD.POST,
                url, message, new AsyncHttpURLConnection.AsyncHttpEvents() {
            @Override
            public void onHttpError(Exception error) {
                // On an HTTP error the callback is never invoked. joinRoom's handler does not run,
                // so no adaptee is created and queued calls stay cached.
                LogUtil.e(TAG, "onHttpError: " + error.getMessage());
                reportError(BRTCAVError.BRTC_ERR_HTTP_ERROR, error.getMessage());
            }

            @Override
            public void onHttpComplete(String response) {
                JsonObject jsonObject;
                try {
                    jsonObject = new JsonParser().parse(response).getAsJsonObject();
                } catch (RuntimeException e) {
                    // A body that is not a JSON object holds no token info: joinRoom reports -2003.
                    LogUtil.e(TAG, "Fatal error when get token, response message: " + response);
                    callback.onCall(null);
                    return;
                }
                JsonElement dataElm = jsonObject.get("data");
                if (dataElm != null) {
                    // A "data" that is no object, e.g. an empty array or null, means no token
                    // info. It is passed on as null so joinRoom reports -2003.
                    if (!dataElm.isJsonObject()) {
                        callback.onCall(null);
                    } else {
                        callback.onCall(jsonObject.getAsJsonObject("data"));
                    }
                } else {
                    // With no "data" field there is no token info either: joinRoom reports -2003.
                    LogUtil.e(TAG, "Fatal error when get token, response message: " + response);
                    callback.onCall(null);
                }
            }
        },3000);
        // The content type matches the JSON body built above.
        connection.setContentType("application/json");
        connection.send();
    }

    private String getSdkDomain() {
        // The domain comes from "brtc.global.config" when it was given, and joinRoom passes the
        // result to BRTCReport.init.
        String domain = sdkDomain;
        if (sdkDomain == null) {
            // 默认上报地址
            domain = "https://report.sdk-vendor.example/brtcsdkreport";
        }
        return domain;
    }

}
