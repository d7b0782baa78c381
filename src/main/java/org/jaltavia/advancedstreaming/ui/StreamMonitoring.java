/*
 * Joins a BRTC room, publishes the local camera and microphone, lets the user play the first
 * remote user who joined, and shows live send and receive statistics. The publish button drives
 * the join: it checks the inputs, creates the shared engine, fetches a token over HTTP, enters the
 * room and builds both canvases. onEnterRoom then starts preview and unmutes. The play button
 * subscribes to remoteUsers' first entry. Listener callbacks set isPublish and isPlay, and
 * onStatistics reads those flags to choose which panel to fill. Leaving the room through
 * onExitRoom destroys the shared engine, nulls the field and resets every panel and flag.
 */
package org.jaltavia.advancedstreaming.ui;

import android.app.Activity;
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

import org.jaltavia.advancedstreaming.R;
import org.jaltavia.commontools.AppLogger;
import org.jaltavia.commontools.DemoConstants;
import org.jaltavia.commontools.EditTextUtils;
import org.jaltavia.commontools.KeyCenter;
import org.jaltavia.commontools.LogView;
import org.jaltavia.commontools.logLinearLayout;
import org.jaltavia.sdk.BRTC;
import org.jaltavia.sdk.BRTCDef;
import org.jaltavia.sdk.BRTCListener;
import org.jaltavia.sdk.BRTCVideoView;
import org.jaltavia.sdk.adapter.BRTCAdaptCanvas;
import org.jaltavia.sdk.model.output.BRTCStatistics;
import org.jaltavia.sdk.utils.AsyncHttpURLConnection;

/**
 * Activity that keeps the engine, the two canvases and the publish and play state as fields shared
 * by the click handlers and the listener callbacks.
 */
public class StreamMonitoring  extends AppCompatActivity {
    private static final String TAG = StreamMonitoring.class.getSimpleName();
    private BRTC engine;
    private EditText editRoomID;
    private EditText editUserID;
    private Button startPlayButton;
    private Button startPublishButton;

    BRTCVideoView previewCanvas;
    LinearLayout preview;
    BRTCVideoView playCanvas;
    LinearLayout playView;

    private TextView publisherResolutionText;
    private TextView publisherBitrateText;
    private TextView publisherFpsText;
    private TextView publisherRttText;
    private TextView publisherLossText;

    private TextView playerResolutionText;
    private TextView playerBitrateText;
    private TextView playerFpsText;
    private TextView playerRttText;
    private TextView playerDelayText;
    private TextView playerLossText;

    /**
     * Set to true only by the first-frame callbacks, not by the clicks, so each button's stop
     * branch runs only once media is actually flowing.
     */
    private boolean isPublish = false;
    private boolean isPlay = false;

    private String roomID;
    private String userID;

    /**
     * Code points turned into button text by getEmojiStringByUnicode.
     */
    private int checkEmoji = 0x2705;
    private int crossEmoji = 0x274C;
    private int roomConnectedEmoji = 0x1F7E2;
    private int roomDisconnectedEmoji = 0x1F534;

    private ImageView ivBack;
    private TextView tvTitle;


    /**
     * Remote user IDs in arrival order, without duplicates; the play button always takes index 0.
     */
    private List<String> remoteUsers = new ArrayList<>();
    /**
     * ID of the remote user being played; subscribe, unsubscribe and the frame and leave callbacks
     * all match against it.
     */
    private String playStreamId = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On API 23 and above this asks for dark status-bar icons on a light bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }
        setContentView(R.layout.activity_stream_monitoring);
        // Views must be bound before the click handlers below are attached, because those handlers
        // read the bound fields.
        bindView();
        requestPermission();

        setStartPublishButtonEvent();
        setStartPlayButtonEvent();
        setLogComponent();
    }
    private void bindView(){
        ivBack = findViewById(R.id.iv_back);
        tvTitle = findViewById(R.id.tv_title);
        tvTitle.setText(R.string.stream_monitoring);
        this.editRoomID = findViewById(R.id.editRoomID);
        this.editUserID = findViewById(R.id.editUserID);
        this.startPlayButton = findViewById(R.id.startPlayButton);
        this.startPublishButton = findViewById(R.id.startPublishButton);
        this.preview = findViewById(R.id.PreviewView);
        this.playView = findViewById(R.id.PlayView);

        this.publisherResolutionText = findViewById(R.id.publisherResolution);
        this.publisherBitrateText = findViewById(R.id.publisherBitrate);
        this.publisherFpsText = findViewById(R.id.prevVdeoFps);
        this.publisherRttText = findViewById(R.id.publisherRtt);
        this.publisherLossText = findViewById(R.id.publisherLoss);

        this.playerResolutionText = findViewById(R.id.playerResolution);
        this.playerBitrateText = findViewById(R.id.playerBitrate);
        this.playerFpsText = findViewById(R.id.videoFps);
        this.playerRttText = findViewById(R.id.rtt);
        this.playerDelayText = findViewById(R.id.delay);
        this.playerLossText = findViewById(R.id.loss);

        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
    private void requestPermission() {
        String[] permissions = {
                android.Manifest.permission.CAMERA,
                android.Manifest.permission.RECORD_AUDIO
        };
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Requests both permissions together when either one is missing; on older API levels
            // permissions are granted at install time, so nothing is asked.
            if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(this, android.Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(permissions, 101);
            }
        }
    }

    /**
     * Creates the engine and starts the asynchronous join; actual room entry happens later inside
     * the token callback, so this returns before the room is entered.
     */
    private void joinRoom() {
        // 创建音视频实例
        engine = BRTC.sharedInstance(this);
        AppLogger.getInstance().callApi("CreateBRTCEngine");
        // Log config is applied right after the shared instance is obtained and before any other
        // engine call.
        initLogConfig();
        engine.setListener(brtcListener);

        // 设置服务地址
        JsonObject api = new JsonObject();
        // Points the engine at the same service base URL that getToken posts to, passed through
        // the experimental JSON API as {"brtc.global.config":{"api_url":...}}.
        api.addProperty("api_url", DemoConstants.API_URL);
        JsonObject globalConfig = new JsonObject();
        globalConfig.add("brtc.global.config", api);
        engine.callExperimentalAPI(globalConfig.toString());
        // 开启音量回调
        engine.enableAudioVolumeEvaluation(200);

        /*********开始QOS优选策略配置*************/
        BRTCDef.BRTCNetworkQosParam qosParam = new BRTCDef.BRTCNetworkQosParam(
                BRTCDef.BRTCVideoQosPreference.BRTCVideoQosPreferenceClear,
                1);
        engine.setNetworkQosParam(qosParam);
        //获取用户Token函数与具体相关，这里只作为示例使用
        getToken(uSig -> {
            // The engine can be nulled by onExitRoom while the token request is in flight, so the
            // callback checks it before entering the room.
            if (engine != null) {
                /****设置BRTCParams**/
                BRTCDef.BRTCParams brtcParams = new BRTCDef.BRTCParams(String.valueOf(1400424275), roomID, new BRTCDef.BRTCUser(userID), uSig);
                engine.enterRoom(brtcParams);
                // View creation is posted to the main thread because the token callback comes from
                // the HTTP layer, whose delivery thread is not shown here.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // previewCanvas is later handed to startLocalPreview in onEnterRoom, and
                        // playCanvas to startRemoteView in subscribe.
                        previewCanvas =  new BRTCAdaptCanvas(getApplicationContext());
                        previewCanvas.setRenderMode(BRTCDef.BRTCVideoFillMode.BRTCVideoFillMode_Fill);
                        previewCanvas.setZOrderMediaOverlay(true);
                        preview.addView(previewCanvas.getView());
                        playCanvas = new BRTCAdaptCanvas(getApplicationContext());
                        playCanvas.setRenderMode(BRTCDef.BRTCVideoFillMode.BRTCVideoFillMode_Fill);
                        playCanvas.setZOrderMediaOverlay(true);
                        playView.addView(playCanvas.getView());
                    }
                });

            }
        });
        // Logged as soon as the token request is sent, before the room is entered.
        AppLogger.getInstance().callApi("joinRoom: %s", roomID);
    }

    /**
     * Reads the log settings from the brtc_log_config preferences and applies them to the engine.
     */
    private void initLogConfig(){
        SharedPreferences sp = getSharedPreferences("brtc_log_config",MODE_PRIVATE);
        // Default 6 means no stored choice: the level stays None and no log directory is set.
        int level = sp.getInt("level",6);
        BRTCDef.BRTCLogLevel logLevel = BRTCDef.BRTCLogLevel.BRTCLogLevelNone;
        // Stored values 0 to 4 map in order from Verbose to Error; any other value, such as 5,
        // leaves the level at None. For example, 3 becomes Warn.
        switch (level){
            case 0:
                logLevel = BRTCDef.BRTCLogLevel.BRTCLogLevelVerbose;
                break;
            case 1:
                logLevel = BRTCDef.BRTCLogLevel.BRTCLogLevelDebug;
                break;
            case 2:
                logLevel = BRTCDef.BRTCLogLevel.BRTCLogLevelInfo;
                break;
            case 3:
                logLevel = BRTCDef.BRTCLogLevel.BRTCLogLevelWarn;
                break;
            case 4:
                logLevel = BRTCDef.BRTCLogLevel.BRTCLogLevelError;
                break;

        }
        engine.setLogLevel(logLevel);
        // Every value except 6 sets a log directory, including 5, whose level stays None; e.g. 2
        // gives Info level and a path ending in /bjyLogFile/log/brtc under the app's external
        // files directory.
        if(level != 6) {
            //默認使用外接存储保存日志文件
            String path = this.getExternalFilesDir(null).getAbsolutePath() + "/bjyLogFile/log/brtc";
            engine.setLogDirPath(path);
        }

        // Console output is off unless the enableConsole preference is stored as true.
        boolean enableConsole = sp.getBoolean("enableConsole",false);
        engine.setConsoleEnabled(enableConsole);
    }
    /**
     * Single-method callback used to hand the token string from the HTTP response back to
     * joinRoom.
     */
    private interface RequestCallBack<T> {
        void result(T t);
    }

    // 向业务后台请求进房 Token，这里只作为体验使用
    private void getToken(RequestCallBack<String> callBack) {
        // Posts user, app and room IDs plus a duration as JSON to the token endpoint, then passes
        // the returned token to callBack.
        JsonObject params = new JsonObject();
        // userID parses as an int: the click handler refuses any other text.
        params.addProperty("user_id", Integer.valueOf(userID));
        params.addProperty("app_id", KeyCenter.appID);
        params.addProperty("room_id", roomID);
        params.addProperty("duration", 14400);
        Gson gson = new GsonBuilder().disableHtmlEscaping().create();
        String message = gson.toJson(params);
        AsyncHttpURLConnection connection = new AsyncHttpURLConnection(AsyncHttpURLConnection.HTTPMETHOD.POST,
                DemoConstants.API_URL+"/api/auth/service/token",
                message, new AsyncHttpURLConnection.AsyncHttpEvents() {
            @Override
            public void onHttpError(Exception error) {
                // On an HTTP error the callback is never called, so the room is not entered and
                // the publish button keeps its start label.
                Log.d(TAG, "onHttpError(): jsonObject " + error.toString());
            }

            @Override
            public void onHttpComplete(String response) {
                // Expects a body like {"data":{"u_sig":"..."}}; a body that is not a JSON object
                // skips the callback entirely.
                JsonParser parser = new JsonParser();
                JsonElement jsonResponse = parser.parse(response);
                if (jsonResponse != null && jsonResponse.isJsonObject()) {
                    JsonObject jsonObject = jsonResponse.getAsJsonObject();
                    Log.d(TAG, "onHttpComplete(): jsonObject " + jsonObject.toString());
                    JsonObject data = jsonObject.getAsJsonObject("data");
                    // When data or u_sig is absent, the callback still runs, with fixed text in
                    // place of a token.
                    if (data != null && data.get("u_sig") != null) {
                        String uSig = data.get("u_sig").getAsString();
                        callBack.result(uSig);
                    } else {
                        callBack.result("token is null");
                    }
                }
            }


        }, 3000);
        connection.setContentType("application/json");
        // The request is authorized with the app sign from KeyCenter as a Bearer token.
        connection.setAuthorization("Bearer " + KeyCenter.appSign);
        connection.send();
    }
    /**
     * Launches this screen from another Activity.
     */
    public static void actionStart(Activity activity) {
        Intent intent = new Intent(activity, StreamMonitoring.class);
        activity.startActivity(intent);
    }

    private void setStartPublishButtonEvent() {
        startPublishButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The start branch runs while isPublish is false, which covers the whole span from
                // the click until the first local video frame has been sent.
                if (!StreamMonitoring.this.isPublish) {
                    roomID = editRoomID.getText().toString().trim();
                    userID = editUserID.getText().toString().trim();
                    // Both IDs are trimmed first, so input made only of spaces counts as empty.
                    if (TextUtils.isEmpty(StreamMonitoring.this.roomID) || TextUtils.isEmpty(StreamMonitoring.this.userID)) {
                        Toast.makeText(StreamMonitoring.this, "intput is null!", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // getToken relies on this check, since it parses userID with Integer.valueOf.
                    if (!EditTextUtils.isIntText(userID)) {
                        Toast.makeText(StreamMonitoring.this, "userID is not a number!", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    joinRoom();
                    AppLogger.getInstance().callApi("Start Publishing Stream:%s", userID);
                } else {
                    // Stop order: mute first, then release camera and microphone, then stop
                    // playback, and only then leave the room.
                    unpublish();
                    stopLocalPreView();
                    AppLogger.getInstance().callApi("Stop Publishing Stream:%s", userID);
                    startPublishButton.setText(getResources().getString(R.string.start_publishing));
                    StreamMonitoring.this.isPublish = false;
                    // Playback is stopped through the play button's own handler so that it
                    // unsubscribes and resets its label while the engine still exists; exitRoom
                    // comes after because onExitRoom nulls the engine.
                    if(isPlay) {
                        startPlayButton.performClick();
                    }
                    engine.exitRoom();
                }
            }
        });
    }

    private void setStartPlayButtonEvent() {
        startPlayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!StreamMonitoring.this.isPlay) {
                    // With no remote user in the room, the click does nothing.
                    if (remoteUsers.isEmpty())  return;
                    // Always plays the earliest remaining user; isPlay becomes true only once
                    // onFirstVideoFrame arrives for this ID.
                    playStreamId = remoteUsers.get(0);
                    subscribe();
                    AppLogger.getInstance().callApi("Start Playing Stream:%s",playStreamId);
                } else {
                    // Mutes and stops the view for playStreamId, then resets the label and flag at
                    // once, without waiting for a callback.
                    unsubscribe();
                    AppLogger.getInstance().callApi("Stop Playing Stream:%s",playStreamId);
                    startPlayButton.setText(getResources().getString(R.string.start_playing));
                    StreamMonitoring.this.isPlay = false;
                }
            }
        });
    }


    /**
     * Needs previewCanvas, which the token callback creates; it is called from onEnterRoom.
     */
    private void startLocalPreView() {
        engine.startLocalPreview(true, previewCanvas);
        engine.startLocalAudio(BRTCDef.BRTCAudioQuality.BRTCAudioQualityDefault);
    }

    /**
     * Publishing here means unmuting local video and audio; capture itself is started by
     * startLocalPreView.
     */
    private void publish() {
        engine.muteLocalVideo(false);
        engine.muteLocalAudio(false);
    }

    /**
     * Mutes the outgoing tracks, leaving capture to stopLocalPreView.
     */
    private void unpublish() {
        engine.muteLocalVideo(true);
        engine.muteLocalAudio(true);
    }

    private void stopLocalPreView() {
        engine.stopLocalPreview();
        engine.stopLocalAudio();
    }

    /**
     * Unmutes the remote user's audio and video, then renders its main (big) stream into
     * playCanvas.
     */
    private void subscribe() {
        if (engine != null) {
            engine.muteRemoteAudio(playStreamId, false);
            engine.muteRemoteVideoStream(playStreamId, false);
            engine.startRemoteView(playStreamId, BRTCDef.BRTCVideoStreamType.BRTCVideoStreamTypeBig, playCanvas);
        }
    }

    /**
     * Undoes subscribe for playStreamId; like subscribe, it does nothing once the engine has been
     * destroyed.
     */
    private void unsubscribe() {
        if (engine != null) {
            engine.muteRemoteAudio(playStreamId, true);
            engine.muteRemoteVideoStream(playStreamId, true);
            engine.stopRemoteView(playStreamId, BRTCDef.BRTCVideoStreamType.BRTCVideoStreamTypeBig);
        }
    }


    private String getEmojiStringByUnicode(int unicode){
        // Character.toChars gives two chars (a surrogate pair) for code points above 0xFFFF, such
        // as 0x1F7E2, and one char for 0x2705.
        return new String(Character.toChars(unicode));
    }

    /**
     * A click on the log area opens a new LogView through the support fragment manager.
     */
    private void setLogComponent( ) {
        logLinearLayout logHiddenView = findViewById(R.id.logView);
        logHiddenView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LogView logview = new LogView(getApplicationContext());
                logview.show(getSupportFragmentManager(), null);
            }
        });

    }

    /**
     * Engine callbacks for this screen; onStatistics posts its view changes to the main thread.
     */
    private final BRTCListener brtcListener = new BRTCListener() {
        @Override
        public void onEnterRoom(long result) {
            // 进房结果回调
            Log.d(TAG, "onEnterRoom, result: " + result);
            // Starts capture and unmutes as soon as the room is entered; the result value is
            // logged but does not decide anything.
            startLocalPreView();
            publish();
        }

        @Override
        public void onExitRoom(int reason) {
            // 退房后释放实例并重置界面
            Log.d(TAG, "onExitRoom, reason: " + reason);
            if (engine != null) {
                // The listener is cleared before the shared instance is destroyed so no further
                // callbacks reach this activity; nulling engine makes every later null check skip
                // work.
                engine.setListener(null);
                BRTC.destroySharedInstance();
                engine = null;
            }
            AppLogger.getInstance().callApi("Exit Room:%s", roomID);
            // Labels and flags are reset here as well, because the room can be left from onDestroy
            // as well as from the publish button.
            if(isPublish) {
                startPublishButton.setText(getString(R.string.start_publishing));
                isPublish = false;
            }
            if(isPlay) {
                startPlayButton.setText(getString(R.string.start_playing));
                isPlay = false;
            }
            // Removes the canvas views; the next join builds new ones.
            preview.removeAllViews();
            playView.removeAllViews();

            // Zeroes both panels so numbers from the old session are not left on screen.
            publisherRttText.setText("0ms");
            publisherLossText.setText("0%");
            publisherResolutionText.setText("");
            publisherBitrateText.setText("0kbps");
            publisherFpsText.setText("0f/s");

            playerRttText.setText("0ms");
            playerLossText.setText("0%");
            playerResolutionText.setText("");
            playerBitrateText.setText("0kbps");
            playerFpsText.setText("0f/s");
            playerDelayText.setText("0ms");
            // Cleared because the list described the room just left; a later join fills it again
            // from new arrival callbacks.
            remoteUsers.clear();
        }

        @Override
        public void onRemoteUserEnterRoom(String userId) {
            // 有用户加入房间
            Log.d(TAG, "onRemoteUserEnterRoom: " + userId);
            // The contains check keeps an ID that arrives twice from being added twice.
            if (!remoteUsers.contains(userId)) {
                remoteUsers.add(userId);
            }
        }

        @Override
        public void onRemoteUserLeaveRoom(String userId, int reason) {
            // 有用户离开房间
            Log.d(TAG, "onRemoteUserLeaveRoom, userId: " + userId + ", reason: " + reason);
            if (remoteUsers.contains(userId)) {
                remoteUsers.remove(userId);
            }

            // If the user being played leaves, playback is torn down and the play button goes back
            // to start, so a later click picks the next remaining user.
            if(isPlay && userId.equals(playStreamId)) {
                unsubscribe();
                startPlayButton.setText(getResources().getString(R.string.start_playing));
                isPlay = false;
            }

        }

        @Override
        public void onFirstVideoFrame(String userId, int streamType, int width, int height) {
            // 当您调用 startRemoteView 后，会收到该回调
            Log.d(TAG, "onFirstVideoFrame, userId: " + userId + ", streamType: " + streamType + ", width: " + width + ", height: " + height);
            // Only a frame from the chosen user marks playback as started and switches the button
            // to stop.
            if (userId != null && userId.equals(playStreamId)) {
                startPlayButton.setText(getEmojiStringByUnicode(checkEmoji)+getResources().getString(R.string.stop_playing));
                isPlay = true;
            }
        }

        @Override
        public void onSendFirstLocalVideoFrame(int type) {
            // 当您调用 startLocalPreview、startScreenCapture 进行视频采集和调用 startLocalPreview 进行视频发送后，会收到该回调
            Log.d(TAG, "onSendFirstLocalVideoFrame, type: " + type);
            if (userID.equals(type + "")) {
                return;
            }
            // Marks publishing only when a local video frame has gone out, so the publisher panel
            // starts filling from the next statistics report.
            startPublishButton.setText(getEmojiStringByUnicode(checkEmoji)+getString(R.string.stop_publishing));
            isPublish = true;
        }

        @Override
        public void onSendFirstLocalAudioFrame() {
            // 当本地麦克风采集或发送首帧时，会收到该回调
            Log.d(TAG, "onSendFirstLocalAudioFrame()");
        }

        @Override
        public void onFirstAudioFrame(String userId) {
            // 当您调用 startRemoteView进行远端流订阅后，会收到该回调
            Log.d(TAG, "onFirstAudioFrame, userId: " + userId);
        }

        @Override
        public void onUserVoiceVolume(ArrayList<BRTCDef.BRTCVolumeInfo> userVolumes, int totalVolume) {
            // 音量大小回调
        }

        @Override
        public void onUserAudioAvailable(String userId, boolean available) {
            // 有用户的音频流状态发生变化
            Log.d(TAG, "onUserAudioAvailable, userId: " + userId + ", available: " + available);
        }

        @Override
        public void onUserVideoAvailable(String userId, boolean available) {
            // 有用户的视频流状态发生变化
            Log.d(TAG, "onUserVideoAvailable, userId: " + userId + ", available: " + available);
        }

        @Override
        public void onUserSubStreamAvailable(String userId, boolean available) {
            // 有用户的辅路流状态发生变化
            Log.d(TAG, "onUserSubStreamAvailable, userId: " + userId + ", available: " + available);
        }

        @Override
        public void onError(int errCode, String errMsg, Bundle extraInfo) {
            // SDK 不可恢复的错误，一定要监听并分情况给用户适当的界面提示
            Log.d(TAG, "onError, errCode: " + errCode + ", errMsg: " + errMsg);
        }

        @Override
        public void onConnectionLost() {

            Log.d(TAG, "onConnectionLost()");
        }

        @Override
        public void onTryToReconnect() {
        // 和云端的连接已断开，SDK 将启动重试机制并为您自动连接到服务器。
        // 您可以在 UI 上展示相关的“重连中”字样提示等
            Log.d(TAG, "onTryToReconnect()");
        }

        @Override
        public void onConnectionRecovery() {
        // brtcSDK 已经自动连接到服务器，无需用户操作
            Log.d(TAG, "onConnectionRecovery()");
        }

        @Override
        public void onStatistics(BRTCStatistics statics) {
            // brtcSDK 上报当前的统计数据
            Log.d(TAG, "onStatistics: " + statics.toString());
            // TextViews may only be changed on the main thread, so the update is posted there.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    // Each panel updates only while its flag is set, so a panel stays at its reset
                    // values until that stream starts.
                    if (isPublish) {
                        publisherRttText.setText(statics.rtt + "ms");
                        publisherLossText.setText(statics.upLoss + "%");

                        // Only the first local entry is shown; e.g. width 640, height 360, bitrate
                        // 800 and frame rate 15 show as 640x360, 800kbps and 15f/s.
                        ArrayList<BRTCStatistics.BRTCLocalStatistics> localArray = statics.localArray;
                        if(null != localArray && !localArray.isEmpty()) {
                            // An empty or null array leaves the previous resolution, bitrate and
                            // fps on screen.
                            BRTCStatistics.BRTCLocalStatistics localStatics = localArray.get(0);
                            publisherResolutionText.setText(localStatics.width + "x" + localStatics.height);
                            publisherBitrateText.setText(localStatics.videoBitrate + "kbps");
                            publisherFpsText.setText(localStatics.frameRate + "f/s");
                        }
                    }

                    // RTT shows in both panels; the player panel pairs it with download loss, the
                    // publisher panel with upload loss.
                    if (isPlay) {
                        playerRttText.setText(statics.rtt + "ms");
                        playerLossText.setText(statics.downLoss + "%");
                        ArrayList<BRTCStatistics.BRTCRemoteStatistics> remoteArray = statics.remoteArray;
                        if(null != remoteArray && !remoteArray.isEmpty()) {
                            // Shows the first remote entry, with its jitter-buffer delay as the
                            // player's delay in ms.
                            BRTCStatistics.BRTCRemoteStatistics remoteStatics = remoteArray.get(0);
                            playerResolutionText.setText(remoteStatics.width + "x" + remoteStatics.height);
                            playerBitrateText.setText(remoteStatics.videoBitrate + "kbps");
                            playerFpsText.setText(remoteStatics.frameRate + "f/s");
                            playerDelayText.setText(remoteStatics.jitterBufferDelay + "ms");
                        }


                    }
                }
            });
        }

        @Override
        public void onScreenCaptureStarted() {
            Log.d(TAG, "onScreenCaptureStarted()");
        }

        @Override
        public void onScreenCapturePaused() {
            Log.d(TAG, "onScreenCapturePaused()");
        }

        @Override
        public void onScreenCaptureResumed() {
            Log.d(TAG, "onScreenCaptureResumed()");
        }

        @Override
        public void onScreenCaptureStoped(int reason) {
            Log.d(TAG, "onScreenCaptureStoped, reason: " + reason);
        }

        @Override
        public void onRecvSEIMsg(String userId, byte[] data) {
            Log.d(TAG, "onRecvSEIMsg, userId: " + userId + ", data: " + new String(data));
        }

        @Override
        public void onRecvCustomCmdMsg(String userId, int cmdID, int seq, byte[] message) {
            Log.d(TAG, "onRecvCustomCmdMsg, userId: " + userId + ", cmdID: " + cmdID + ", seq: " + seq + ", message: " + new String(message));
        }

        @Override
        public void onStreamConnectionChange(String userId, BRTCDef.BRTCStreamState state) {
            Log.d(TAG, "onStreamConnectionChange, userId: " + userId + ", state: " + state);
        }

        @Override
        public void onMissCustomCmdMsg(String userId, int cmdID, int errCode, int missed) {
            Log.d(TAG, "onMissCustomCmdMsg, userId: " + userId + ", cmdID: " + cmdID + ", errCode: " + errCode + ", missed: " + missed);
        }
    };
    @Override
    protected void onDestroy() {
        // Leaving the room on destroy lets onExitRoom release the shared instance; if the engine
        // was already destroyed or never made, nothing is called.
        if (engine != null) {
            engine.exitRoom();
        }
        super.onDestroy();
    }

}
