/*
 * An Android screen that walks through a real-time audio/video session one button at a time:
 * create the shared BRTC engine, join a room, publish the local camera and microphone, play one
 * remote user, then tear everything down. Joining first fetches a signature token over HTTP, and
 * only the token callback enters the room and builds the two video canvases. Engine callbacks then
 * update the shared flags isEnterRoom and isPlay and the remoteUsers list, and the publish and
 * play buttons read them. The buttons must be used in order: each later step checks that the
 * engine exists and that room entry has been reported. Destroy asks the engine to exit, and
 * onExitRoom releases the engine and resets the screen so the cycle can start again.
 */
package org.jaltavia.quickstart.ui;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;

import org.jaltavia.commontools.AppLogger;
import org.jaltavia.commontools.DemoConstants;
import org.jaltavia.commontools.EditTextUtils;
import org.jaltavia.commontools.KeyCenter;
import org.jaltavia.commontools.LogView;
import org.jaltavia.commontools.logLinearLayout;
import org.jaltavia.quickstart.R;
import org.jaltavia.sdk.BRTC;
import org.jaltavia.sdk.BRTCDef;
import org.jaltavia.sdk.BRTCDef.BRTCLogLevel;
import org.jaltavia.sdk.BRTCDef.BRTCNetworkQosParam;
import org.jaltavia.sdk.BRTCDef.BRTCParams;
import org.jaltavia.sdk.BRTCDef.BRTCUser;
import org.jaltavia.sdk.BRTCDef.BRTCVideoQosPreference;
import org.jaltavia.sdk.BRTCListener;
import org.jaltavia.sdk.BRTCVideoFrame;
import org.jaltavia.sdk.BRTCVideoView;
import org.jaltavia.sdk.adapter.BRTCAdaptCanvas;
import org.jaltavia.sdk.model.output.BRTCStatistics;
import org.jaltavia.sdk.utils.AsyncHttpURLConnection;

public class CommonUsage extends AppCompatActivity {
    private static final String TAG = CommonUsage.class.getSimpleName();

    private Button createEngineButton;
    private Button loginRoomButton;
    private Button startPublishingButton;
    private Button startPlayingButton;
    private Button destroyButton;

    private EditText roomIDEdit;
    private EditText userIDEdit;
    private ImageView ivBack;
    private TextView tvTitle;
    /**
     * Unicode code point that getEmojiStringByUnicode turns into a string; it is put in front of a
     * button label once that step has succeeded.
     */
    private int checkEmoji = 0x2705;
    private int crossEmoji = 0x274C;

    /**
     * Null until Create Engine is pressed, and set back to null in onExitRoom; every button
     * handler checks it before use.
     */
    private BRTC engine;

    /**
     * Set only by onEnterRoom and onExitRoom; publish and play refuse to run while it is false.
     */
    private boolean isEnterRoom;
    private boolean isPublish = false;
    private boolean isPlay;

    /**
     * The canvases stay null until the token callback builds them and adds their views to these
     * two layouts.
     */
    LinearLayout previewLayout;
    LinearLayout playViewLayout;
    BRTCVideoView previewCanvas;
    BRTCVideoView playViewCanvas;

    private String roomID;
    private String userID;
    /**
     * User IDs of remote users now in the room, in arrival order and without duplicates; play
     * always picks the first entry.
     */
    private List<String> remoteUsers = new ArrayList<>();
    /**
     * Empty until play picks a remote user; destroy still passes it to the remote mute and stop
     * calls, even if play never ran.
     */
    private String playStreamId = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The light status bar flag exists only from API 23 (M), so older devices keep the default
        // bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            View decor = this.getWindow().getDecorView();
            decor.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }
        // The layout has to be inflated before bindView looks up views, and bindView has to fill
        // the button fields before the set*Event methods attach listeners to them.
        setContentView(R.layout.activity_common_usage);
        bindView();

        requestPermission();
        setLogComponent();
        setCreateEngineButtonEvent();
        setLoginRoomButtonEvent();
        setStartPublishingButton();
        setStartPlayingButton();
        setDestroyButtonEvent();
    }


    private void bindView() {
        ivBack = findViewById(R.id.iv_back);
        tvTitle = findViewById(R.id.tv_title);
        tvTitle.setText(R.string.common_usage);

        previewLayout = findViewById(R.id.PreviewView);
        playViewLayout = findViewById(R.id.PlayView);

        roomIDEdit = findViewById(R.id.editRoomID);
        userIDEdit = findViewById(R.id.editUserID);

        createEngineButton = findViewById(R.id.createEngineButton);
        loginRoomButton = findViewById(R.id.loginRoomButton);
        startPublishingButton = findViewById(R.id.startPublishingButton);
        startPlayingButton = findViewById(R.id.startPlayingButton);
        destroyButton = findViewById(R.id.destroyButton);

        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Tapping the hidden log area opens a LogView as a dialog through the support fragment
     * manager; a new one is built on each tap.
     */
    private void setLogComponent()  {
        logLinearLayout logHiddenView = findViewById(R.id.logView);
        logHiddenView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LogView logview = new LogView(getApplicationContext());
                logview.show(getSupportFragmentManager(), null);
            }
        });
    }

    private void setCreateEngineButtonEvent() {
        createEngineButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //创建 BRTC 对象
                engine = BRTC.sharedInstance(CommonUsage.this);
                AppLogger.getInstance().callApi("CreateBRTCEngine");

                // Log settings can only be applied after the engine reference exists, so this call
                // has to come after sharedInstance.
                initLogConfig();
                createEngineButton.setText(getEmojiStringByUnicode(checkEmoji) + getString(R.string.create_engine));
            }
        });
    }

    /**
     * Reads log options saved in the brtc_log_config preferences and applies them to the engine.
     * Stored levels 0 to 4 map to Verbose through Error; any other value, including the default 6,
     * leaves the level at None. The log directory is set for every level except exactly 6, so a
     * stored 5 gives level None while still setting a path. For example, level 2 gives Info and
     * writes under the app's external files dir in bjyLogFile/log/brtc.
     */
    private void initLogConfig() {
        SharedPreferences sp = getSharedPreferences("brtc_log_config", Context.MODE_PRIVATE);
        // 默认关闭
        int level = sp.getInt("level", 6);
        BRTCLogLevel logLevel = BRTCLogLevel.BRTCLogLevelNone;
        switch (level) {
            case 0:
                logLevel = BRTCLogLevel.BRTCLogLevelVerbose;
                break;
            case 1:
                logLevel = BRTCLogLevel.BRTCLogLevelDebug;
                break;
            case 2:
                logLevel = BRTCLogLevel.BRTCLogLevelInfo;
                break;
            case 3:
                logLevel = BRTCLogLevel.BRTCLogLevelWarn;
                break;
            case 4:
                logLevel = BRTCLogLevel.BRTCLogLevelError;
                break;
        }
        engine.setLogLevel(logLevel);

        if (level != 6) {
            String path = getExternalFilesDir(null).getAbsolutePath() + "/bjyLogFile/log/brtc";
            engine.setLogDirPath(path);
        }

        // 默认关闭
        boolean enableConsole = sp.getBoolean("enableConsole", false);
        engine.setConsoleEnabled(enableConsole);
    }
    /**
     * Checks are done in order: engine exists, both fields are non-empty after trimming, then
     * userID is numeric. Only when all three pass does it call joinRoom; each failure shows a
     * toast and stops.
     */
    private void setLoginRoomButtonEvent() {
        loginRoomButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (engine == null) {
                    Toast.makeText(CommonUsage.this, getString(R.string.create_engine_reminder), Toast.LENGTH_SHORT).show();
                    AppLogger.getInstance().fail("Login Fail");
                } else {
                    roomID = roomIDEdit.getText().toString().trim();
                    userID = userIDEdit.getText().toString().trim();
                    if (!TextUtils.isEmpty(roomID) && !TextUtils.isEmpty(userID)) {
                        if (!EditTextUtils.isIntText(userID)) {
                            Toast.makeText(CommonUsage.this, "userID is not a number!", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        joinRoom();
                        // Logged as soon as joinRoom returns, while the token request may still be
                        // running; room entry is confirmed only later through onEnterRoom.
                        AppLogger.getInstance().callApi("joinRoom:%s", roomID);
                    } else {
                        Toast.makeText(CommonUsage.this, "intput is null!", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

    }

    /**
     * Registers the listener first so room events reach this activity, then pushes a global config
     * through callExperimentalAPI. The JSON has the shape
     * {"brtc.global.config":{"api_url":...,"proxies":...}}, and "proxies" is present only when
     * app_config holds an sdk_proxy string. Volume evaluation and network QoS are set next, all
     * before enterRoom, which runs only once the token arrives.
     */
    private void joinRoom() {
        //1.设置事件回调，接收 BRTC 推送的各种事件通知
        engine.setListener(brtcListener);
        // 设置实验接口用于调试
        JsonObject api = new JsonObject();
        api.addProperty("api_url", DemoConstants.API_URL);
        JsonObject globalConfig = new JsonObject();
        SharedPreferences sp = getSharedPreferences("app_config", Context.MODE_PRIVATE);
        String proxy = sp.getString("sdk_proxy", null);
        if (proxy != null) {
            Log.d(TAG, "joinRoom, proxies: " + proxy);
            api.addProperty("proxies", proxy);
        }
        globalConfig.add("brtc.global.config", api);
        engine.callExperimentalAPI(globalConfig.toString());

        //启动音量大小的提示
        engine.enableAudioVolumeEvaluation(200);
        // 设置质量控制接口
        engine.setNetworkQosParam(new BRTCNetworkQosParam(BRTCVideoQosPreference.BRTCVideoQosPreferenceClear,
                1));

        // The callback gets the token (u_sig) from the reply. Room entry and view setup wait for
        // the token response.
        getToken(uSig -> {
            // Checked again because the token arrives later, and a destroy or exit in the meantime
            // can have set engine back to null; in that case the room is not entered and no
            // canvases are built.
            if (engine != null) {
                BRTCParams brtcParams = new BRTCParams("YOUR_SDK_APP_ID", roomID, new BRTCUser(userID), uSig);
                //3.进入房间
                engine.enterRoom(brtcParams);
                // Canvas creation and addView touch views, so they are posted with runOnUiThread,
                // which runs them on the UI thread whichever thread delivered the token.
                runOnUiThread(new Runnable(){
                    @Override
                    public void run() {
                        playViewCanvas = new BRTCAdaptCanvas(getApplicationContext());
                        playViewCanvas.setRenderMode(BRTCDef.BRTCVideoFillMode.BRTCVideoFillMode_Fill);
                        playViewLayout.addView(playViewCanvas.getView());

                        previewCanvas = new BRTCAdaptCanvas(getApplicationContext());
                        previewCanvas.setRenderMode(BRTCDef.BRTCVideoFillMode.BRTCVideoFillMode_Fill);
                        previewCanvas.setZOrderMediaOverlay(true);
                        previewLayout.addView(previewCanvas.getView());
                    }
                });
            }
        });

    }

    /**
     * Single-method interface, so getToken's caller can pass a lambda.
     */
    private interface RequestCallBack<T> {
        void result(T result);
    }

    /**
     * Builds the JSON body from userID, the app ID, roomID and a duration of 14400, POSTs it to
     * the token endpoint with a bearer header, and passes data.u_sig to callBack. On an HTTP error
     * it only shows a toast and callBack never runs, so the room is not entered. If the reply
     * parses to something other than a JSON object, callBack is also skipped.
     */
    private void getToken(RequestCallBack<String> callBack) {
        JsonObject params = new JsonObject();
        // userID is a decimal integer that fits in an int: the login handler rejects any other
        // text before joinRoom.
        params.addProperty("user_id", Integer.valueOf(userID));
        params.addProperty("app_id", KeyCenter.appID);
        params.addProperty("room_id", roomID);
        params.addProperty("duration", 14400);
        Gson gson = new GsonBuilder().disableHtmlEscaping().create();
        String message = gson.toJson(params);

        // 发送请求
        AsyncHttpURLConnection connection = new AsyncHttpURLConnection(AsyncHttpURLConnection.HTTPMETHOD.POST, DemoConstants.API_URL + "/api/auth/service/token", message, new AsyncHttpURLConnection.AsyncHttpEvents() {
            @Override
            public void onHttpError(Exception error) {
                Log.d(TAG, "onHttpError(): jsonObject "+error.toString());
                runOnUiThread(() -> Toast.makeText(CommonUsage.this, "token request failed!", Toast.LENGTH_SHORT).show());
            }

            @Override
            public void onHttpComplete(String response) {
                JsonElement jsonResponse = new JsonParser().parse(response);
                if (jsonResponse != null && jsonResponse.isJsonObject()) {
                    JsonObject jsonObject = jsonResponse.getAsJsonObject();
                    Log.d(TAG, "onHttpComplete(): jsonObject "+jsonObject.toString());
                    JsonObject data = jsonObject.getAsJsonObject("data");
                    // A reply whose "data" lacks u_sig still calls callBack, with the fixed text
                    // "token is null" in place of a signature.
                    if (data != null && data.get("u_sig") != null) {
                        String uSig = data.get("u_sig").getAsString();
                        callBack.result(uSig);
                    } else {
                        callBack.result("token is null");
                    }
                }
            }
        }, 3000);
        // Content type and authorization must be set before send(), which starts the request.
        connection.setContentType("application/json");
        connection.setAuthorization("Bearer " + KeyCenter.appSign);
        connection.send();
    }

    /**
     * Registered in joinRoom and detached in onExitRoom before the engine is released. Besides
     * updating flags, lists and labels, most callbacks here only log.
     */
    private final BRTCListener brtcListener = new BRTCListener() {

        //  进房事件的回调
        @Override
        public void onEnterRoom(long result) {
            Log.d(TAG, "onEnterRoom, result: " + result);
            // This flag is what lets the publish and play buttons go ahead; it is set for any
            // result value.
            isEnterRoom = true;
            loginRoomButton.setText(getEmojiStringByUnicode(checkEmoji) + getString(R.string.login_room));

        }
        //  离开房间事件的回调
        @Override
        public void onExitRoom(int reason) {
            Log.d(TAG, "onExitRoom, reason: " + reason);
           isEnterRoom = false;

            // The listener is cleared before the shared instance is destroyed and the field is set
            // to null. The next Create Engine click then obtains a fresh instance.
            if (engine != null) {
                engine.setListener(null);
                BRTC.destroySharedInstance();
                engine = null;
            }
            // The canvases' views are removed here; the next join builds new ones in the token
            // callback.
            previewLayout.removeAllViews();
            playViewLayout.removeAllViews();
            createEngineButton.setText(getString(R.string.create_engine));
            loginRoomButton.setText(getString(R.string.login_room));
            startPublishingButton.setText(getString(R.string.start_publishing));
            startPlayingButton.setText(getString(R.string.start_playing));
            AppLogger.getInstance().callApi("Exit Room:%s", roomID);
            // Clearing the list means the next room starts with no remote users.
            remoteUsers.clear();

        }
        //  远端用户进入房间事件的回调
        @Override
        public void onRemoteUserEnterRoom(String userId) {
            Log.d(TAG, "onRemoteUserEnterRoom, userId: " + userId);
            // The contains check keeps the list free of duplicates if the same user is reported
            // twice.
            if(!remoteUsers.contains(userId)) {
                remoteUsers.add(userId);
            }
        }
        //  远端用户离开房间事件的回调
        @Override
        public void onRemoteUserLeaveRoom(String userId, int reason) {
            Log.d(TAG, "onRemoteUserLeaveRoom, userId: " + userId + ", reason: " + reason);
            if(remoteUsers.contains(userId)) {
                remoteUsers.remove(userId);
            }
        }
        //   用于提示本地视频首帧发送事件
        @Override
        public void onSendFirstLocalVideoFrame(int type) {
            Log.d(TAG, "onSendFirstLocalVideoFrame, type: " + type);
            startPublishingButton.setText(getEmojiStringByUnicode(checkEmoji) + getString(R.string.start_publishing));
        }
        //  用于提示本地音频首帧发布事件
        @Override
        public void onSendFirstLocalAudioFrame() {
            Log.d(TAG, "onSendFirstLocalAudioFrame()");
        }
        //  提示 SDK 已接收到该远端用户的首帧的音频事件
        @Override
        public void onFirstAudioFrame(String userId) {
            Log.d(TAG, "onFirstAudioFrame, userId: " + userId);

        }
        //   返回用户是否开启音频
        @Override
        public void onUserAudioAvailable(String userId, boolean available) {
            Log.d(TAG, "onUserAudioAvailable, userId: " + userId + ", available: " + available);
        }
        //  返回用户是否开启视频
        @Override
        public void onUserVideoAvailable(String userId, boolean available) {
            Log.d(TAG, "onUserVideoAvailable, userId: " + userId + ", available: " + available);
        }
        //  返回用户是否开启辅路视频
        @Override
        public void onUserSubStreamAvailable(String userId, boolean available) {
            Log.d(TAG, "onUserSubStreamAvailable, userId: " + userId + ", available: " + available);
        }
        //  远端用户首帧视频画面的回调
        @Override
        public void onFirstVideoFrame(String userId, int streamType, int width, int height) {
            Log.d(TAG, "onFirstVideoFrame, userId: " + userId + ", streamType: " + streamType + ", width: " + width + ", height: " + height);
                // Only a first frame from the user being played counts. For example, with
                // playStreamId "1002", a frame from "1002" sets isPlay and the checkmark label,
                // while a frame from "1003" changes nothing.
                if (userId != null && userId.equals(playStreamId)) {
                    startPlayingButton.setText(getEmojiStringByUnicode(checkEmoji) + getString(R.string.start_playing));
                    isPlay = true;
                }
        }
        //  返回 SDK 使用错误码和警告码通知
        @Override
        public void onError(int errCode, String errMsg, Bundle extraInfo) {
            Log.d(TAG, "onError, errCode: " + errCode + ", errMsg: " + errMsg);
        }
        //  音量的大小变化回调
        @Override
        public void onUserVoiceVolume(ArrayList<BRTCDef.BRTCVolumeInfo> userVolumes, int totalVolume) {
        }

        //  网络环境出现问题，SDK 与 BRTC的连接断开的事件回调
        @Override
        public void onConnectionLost() {
            Log.d(TAG, "onConnectionLost()");
        }
        //  网络环境出现问题，SDK 正在尝试重新连接的事件回调
        @Override
        public void onTryToReconnect() {
            Log.d(TAG, "onTryToReconnect()");
        }
        //  网络重新连接成功事件回调
        @Override
        public void onConnectionRecovery() {
            Log.d(TAG, "onConnectionRecovery()");
        }
        //  BRTC 引擎统计数据回调
        @Override
        public void onStatistics(BRTCStatistics statics) {
        }
        //  屏幕分享开始事件回调
        @Override
        public void onScreenCaptureStarted() {
            Log.d(TAG, "onScreenCaptureStarted()");
        }
        //  屏幕分享暂停事件回调
        @Override
        public void onScreenCapturePaused() {
            Log.d(TAG, "onScreenCapturePaused()");
        }
        //  屏幕分享恢复事件回调
        @Override
        public void onScreenCaptureResumed() {
            Log.d(TAG, "onScreenCaptureResumed()");
        }
        //  屏幕分享结束事件回调
        @Override
        public void onScreenCaptureStoped(int reason) {
            Log.d(TAG, "onScreenCaptureStoped, reason: " + reason);
        }
        //  当接收到 SDK 收到 SEI 消息的回调
        @Override
        public void onRecvSEIMsg(String userId, byte[] data) {
            Log.d(TAG, "onRecvSEIMsg, userId: " + userId + ", data: " + new String(data));
        }
        //  收到自定义消息回调
        @Override
        public void onRecvCustomCmdMsg(String userId, int cmdID, int seq, byte[] message) {
            Log.d(TAG, "onRecvCustomCmdMsg, userId: " + userId + ", cmdID: " + cmdID + ", seq: " + seq + ", message: " + new String(message));
        }
        //  流连接状态变更通知
        @Override
        public void onStreamConnectionChange(String userId, BRTCDef.BRTCStreamState streamState) {
            Log.d(TAG, "onStreamConnectionChange, userId: " + userId + ", state: " + streamState);
        }
        // 自定义消息丢失通知
        @Override
        public void onMissCustomCmdMsg(String userId, int cmdID, int errCode, int missed) {
            Log.d(TAG, "onMissCustomCmdMsg, userId: " + userId + ", cmdID: " + cmdID + ", errCode: " + errCode
                    + ", missed: " + missed);
        }
    };

    //   视频前处理回调接口
    private BRTCListener.BRTCVideoFrameListener brtcVideoFrameListener = new BRTCListener.BRTCVideoFrameListener() {
        // OpenGL 上下文创建的回调
        @Override
        public void onGLContextCreated() {

        }
        //  视频前处理回调接口
        @Override
        public int onProcessVideoFrame(BRTCVideoFrame srcFrame, BRTCVideoFrame dstFrame) {
            // 不做处理，直接将原始纹理传给 dstFrame
            dstFrame.texture.textureId = srcFrame.texture.textureId;
            return 0;
        }
        // OpenGL 上下文销毁的回调
        @Override
        public void onGLContextDestroy() {

        }
    };

    private void setStartPublishingButton() {
        startPublishingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Once publishing has started, further clicks only log until destroy resets
                // isPublish.
                if (isPublish) {
                    AppLogger.getInstance().callApi("Stream:%s has published", userID);
                    return;
                }
                if (engine == null) {
                    Toast.makeText(CommonUsage.this, getString(R.string.create_engine_reminder), Toast.LENGTH_SHORT).show();
                } else {
                    if(!isEnterRoom) {
                        Toast.makeText(CommonUsage.this, "请先登录房间", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    publish();
                    AppLogger.getInstance().callApi("Start Publishing Stream:%s", userID);
                }
            }
        });
    }
    // 开始直播
    private void publish() {
        // 设置本地视频编码参数
        BRTCDef.BRTCVideoEncParam videoParam = new BRTCDef.BRTCVideoEncParam();
        engine.setVideoEncoderParam(videoParam);

        // 开始本地视频画面的预览
        engine.startLocalPreview(true, previewCanvas);
        // 主动开启摄像头
        engine.muteLocalVideo(false);
        // 主动开启麦克风
        engine.startLocalAudio(BRTCDef.BRTCAudioQuality.BRTCAudioQualityDefault);
        engine.muteLocalAudio(false);
        isPublish = true;

    }
    private void setStartPlayingButton() {
        startPlayingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // isPlay turns true only when the first frame from playStreamId arrives, so until
                // then another click picks the first user again and subscribes again.
                if (isPlay) {
                   return;
                }
               if (engine == null) {
                    Toast.makeText(CommonUsage.this, getString(R.string.create_engine_reminder), Toast.LENGTH_SHORT).show();
                } else {
                    if(!isEnterRoom) {
                        Toast.makeText(CommonUsage.this, "请先登录房间", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // With no remote users in the room the click does nothing. Otherwise the
                    // earliest arrival is played: if "1002" joined before "1003", "1002" is
                    // chosen.
                    if(!remoteUsers.isEmpty()) {
                        playStreamId = remoteUsers.get(0);
                        subscribe();
                        // The label is set right away when subscribing, and onFirstVideoFrame
                        // later replaces it with the start_playing label plus checkmark.
                        startPlayingButton.setText(getEmojiStringByUnicode(checkEmoji) + getResources().getString(R.string.stop_playing));
                        AppLogger.getInstance().callApi("Start Playing Stream:%s", playStreamId);
                    } else {
                        return;
                    }
                }
            }
        });
    }
    // 拉流
    private void subscribe() {
        // 主动开启播放声音
        engine.muteRemoteAudio(playStreamId, false);
        // 主动开启播放视频
        engine.muteRemoteVideoStream(playStreamId, false);
        // 播放主流：大流
        BRTCDef.BRTCVideoStreamType streamType = BRTCDef.BRTCVideoStreamType.BRTCVideoStreamTypeBig;
        engine.startRemoteView(playStreamId, streamType, playViewCanvas);
    }

    private void setDestroyButtonEvent() {
        destroyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both flags are reset before the engine check, so they clear even when there is
                // no engine to destroy.
                isPublish = false;
                isPlay = false;
                AppLogger.getInstance().callApi("Destroy Engine");
                if (engine == null) {
                    Toast.makeText(CommonUsage.this, getString(R.string.create_engine_reminder), Toast.LENGTH_SHORT).show();
                    AppLogger.getInstance().fail("Destroy Fail");
                } else {
                    // Local capture is stopped first, then remote playback of playStreamId, then
                    // exitRoom. The actual release of the engine and the reset of the screen
                    // happen later in onExitRoom.
                    engine.muteLocalVideo(true);
                    engine.muteLocalAudio(true);
                    engine.stopLocalPreview();
                    // 主动关闭拉流
                    engine.muteRemoteVideoStream(playStreamId, true);
                    engine.muteRemoteAudio(playStreamId, true);
                    // 停止播放主流
                    engine.stopRemoteView(playStreamId, BRTCDef.BRTCVideoStreamType.BRTCVideoStreamTypeBig);

                    // 离开房间
                    engine.exitRoom();
                }
            }
        });
    }

    //用于启动CommonUsage
    public static void actionStart(Activity activity) {
        // Starts this screen from any activity.
        Intent intent = new Intent(activity, CommonUsage.class);
        activity.startActivity(intent);
    }

    /**
     * Runtime permission checks only apply from API 23 (M). Before that, permissions come with
     * installation. If either the camera or the microphone is missing, both are requested together
     * with request code 101.
     */
    private void requestPermission() {
        String[] permissions = {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO};
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED ||
                    ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                this.requestPermissions(permissions, 101);
            }
        }
    }
    private String getEmojiStringByUnicode(int unicode){
        // Character.toChars handles code points above 0xFFFF as surrogate pairs; the two used here
        // are below that, so each turns into a single char.
        return new String(Character.toChars(unicode));
    }
}
