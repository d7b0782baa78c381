/*
 * Screen that joins a real-time audio/video room as a viewer and plays one remote user's stream
 * into a layout container. The start button checks the room and numeric user ID. joinRoom then
 * builds the shared engine, applies log and network settings and fetches a signature over HTTP;
 * the response callback enters the room and adds a render canvas. Callbacks in brtcListener track
 * room membership and the cached remote users, and each remote arrival calls subscribe. The
 * view-mode, camera, speaker and stream-size controls store their choice in fields and push it to
 * the engine for playStreamId once isPlay is true. Stopping, or losing the played user while
 * playing, calls exitRoom, and onExitRoom tears down the engine and resets the UI state.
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
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.core.content.ContextCompat;

import com.google.android.material.switchmaterial.SwitchMaterial;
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
import org.jaltavia.sdk.BRTCListener;
import org.jaltavia.sdk.BRTCVideoView;
import org.jaltavia.sdk.adapter.BRTCAdaptCanvas;
import org.jaltavia.sdk.model.output.BRTCStatistics;
import org.jaltavia.sdk.utils.AsyncHttpURLConnection;

/**
 * The UI listeners and the engine callbacks share this activity's fields. The callbacks set
 * isInRoom, isPlay and remoteUsers, and the listeners read them to decide whether a change goes to
 * the engine now or waits for subscribe to apply it.
 */
public class Playing extends AppCompatActivity {
    //各个组件
    private ImageView ivBack;
    private TextView tvTitle;
    private EditText editRoomID; // 房间号输入框
    private EditText editUserID; // 用户ID输入框
    private AppCompatSpinner viewModeSpinner; // 窗口造型选择
    private SwitchMaterial cameraSwitch; // 摄像头开关控制
    private SwitchMaterial speakerSwitch; // 扬声器开关控制
    private AppCompatSpinner simulcastSpinner; //大小流选择
    private Button startPlayingButton; // 拉流按钮
    /**
     * Receives the canvas view added in joinRoom's token callback. onExitRoom empties it, so a
     * later join adds one fresh canvas rather than a second one.
     */
    LinearLayout playViewLayout; //拉流画面容器
    // 由SDK提供，用于显示视频画面的painter
    BRTCVideoView playCanvas;

    /* ----------------基础变量区---------------- */
    private static final String TAG = Playing.class.getSimpleName(); //TAG
    /**
     * Set from BRTC.sharedInstance in joinRoom and set back to null in onExitRoom after the shared
     * instance is destroyed. The token callback and onDestroy check for null before using it.
     */
    private BRTC engine; //BRTC SDK最主要的一个类
    /**
     * Read from the input fields on each start click. The room ID is also used in enterRoom, the
     * token body and the exit log line.
     */
    private String roomID; //房间ID
    /**
     * Sent to the token service as an integer and used as the local user in enterRoom, which is
     * why the click handler requires isIntText to pass first.
     */
    private String userID; //用户ID
    /**
     * Becomes true only in onFirstVideoFrame for playStreamId, not when subscribe runs. The
     * control listeners forward changes to the engine only while it is true. The stop click and
     * onExitRoom reset it.
     */
    private boolean isPlay = false; //是否正在拉流
    /**
     * Set by onEnterRoom and cleared by onExitRoom. While it is true, the start click only
     * subscribes instead of joining again.
     */
    private boolean isInRoom = false; //是否在音视频房间内
    /**
     * Remote user IDs in arrival order, with duplicates kept out by the contains checks in the
     * callbacks. subscribe always plays index 0, so the earliest cached user is chosen. onExitRoom
     * clears it.
     */
    private List<String> remoteUsers = new ArrayList<>(); //远端用户列表，用于缓存改时刻远端正在推流的用户ID。
    /**
     * These code points become strings through getEmojiStringByUnicode; onFirstVideoFrame puts
     * checkEmoji in front of the stop label.
     */
    private int checkEmoji = 0x2705; //对号的Unicode emoji
    private int crossEmoji = 0x274C; //错号的Unicode emoji
    private int roomConnectedEmoji = 0x1F7E2; //绿色圆点的Unicode emoji
    private int roomDisconnectedEmoji = 0x1F534; //红色圆点的Unicode emoji

    /* ----------------控制变量区---------------- */
    private BRTCDef.BRTCRenderParams remoteRenderParams = new BRTCDef.BRTCRenderParams(); //视频渲染参数，控制视频画面造型，是否镜像等
    /**
     * Stored camera switch state. subscribe passes its negation as the video mute flag, so a
     * switch change made before playback still applies to the first stream.
     */
    private boolean isCameraOpen = true; //开播摄像头开关
    /**
     * Stored speaker switch state. subscribe and the speaker listener pass its negation to
     * muteRemoteAudio.
     */
    private boolean isSpeakerOn = true; //扬声器开关
    private BRTCDef.BRTCAudioQuality quality = BRTCDef.BRTCAudioQuality.BRTCAudioQualityDefault; //音频格式
    /**
     * Chosen by the stream-size spinner. It is the stream type passed to startRemoteView,
     * stopRemoteView and setRemoteRenderParams. It is also re-sent in onFirstVideoFrame.
     */
    private BRTCDef.BRTCVideoStreamType videoStreamType = BRTCDef.BRTCVideoStreamType.BRTCVideoStreamTypeBig; //视频大小流设置
    /**
     * Starts empty rather than null, so the equals call in onRemoteUserLeaveRoom works before any
     * subscribe. It keeps the last played ID after stopping.
     */
    private String playStreamId = ""; //正在拉流的用户ID
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 状态栏黑色 Dart Mode。 Dart Mode only available after API 23
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }
        setContentView(R.layout.activity_playing);

        // Views must be bound before the setters below, because they attach listeners to these
        // fields.
        bindView(); // 绑定页面组件
        setLogComponent(); // 设置悬浮日志按钮

        // The permission dialog's outcome arrives asynchronously, so the listeners below are
        // registered whether or not access is granted.
        requestPermission(); // 获取动态权限
        setViewModeEvent(); // 设置窗口造型选择事件
        setCameraSwitchEvent(); // 设置摄像头开关事件
        setSpeakerSwitchEvent(); //设置扬声器开关事件
        setSimulcastSelectEvent(); // 设置大小流选择事件
        setStartPlayingButtonEvent(); //设置拉流按钮事件
    }

    // 绑定窗口上的组件
    private void bindView() {
        // 初始化标题栏
        ivBack = findViewById(R.id.iv_back);
        tvTitle = findViewById(R.id.tv_title);
        tvTitle.setText(R.string.playing);
        // 绑定各个组件
        editRoomID = findViewById(R.id.editRoomID);
        editUserID = findViewById(R.id.editUserID);
        viewModeSpinner = findViewById(R.id.viewModeSpinner);
        cameraSwitch = findViewById(R.id.cameraSwitch);
        speakerSwitch = findViewById(R.id.speakerSwitch);
        simulcastSpinner = findViewById(R.id.simulcastSpinner);
        startPlayingButton = findViewById(R.id.startButton);
        playViewLayout = findViewById(R.id.playView);

        // 设置返回按钮点击事件
        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finishing leads to onDestroy, which exits the room if an engine exists.
                finish();
            }
        });

        //初始化远端渲染参数
        remoteRenderParams.fillMode = BRTCDef.BRTCVideoFillMode.BRTCVideoFillMode_Fit; // 视频渲染时的填充模式
    }

    // 设置悬浮日志按钮
    private void setLogComponent() {
        // Each tap creates a new LogView and shows it through the support fragment manager.
        logLinearLayout logHiddenView = findViewById(R.id.logView);
        logHiddenView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 日志展示
                LogView logview = new LogView(getApplicationContext());
                logview.show(Playing.this.getSupportFragmentManager(), null);
            }
        });
    }

    // 动态权限获取
    private void requestPermission() {
        // Both permissions go in one request, so a single dialog covers camera and microphone.
        String[] permissions = {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO};
        //检测是否有摄像头和录音权限
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) { //大于23才检测
            // The request is made when either permission is missing; if both are already granted,
            // nothing is asked.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) !=
                            PackageManager.PERMISSION_GRANTED
                    || ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) !=
                    PackageManager.PERMISSION_GRANTED) {
                //没有权限，去申请权限，会弹出对话框
                requestPermissions(permissions, 101);
            }
        }
    }

    // 进入音视频通话房间
    private void joinRoom() {
        // 初始化音视频通话模块
        engine = BRTC.sharedInstance(this);
        // Log level and listener are set before the token request starts, so they are already in
        // place when enterRoom later runs and onEnterRoom fires.
        AppLogger.getInstance().callApi("Create BRTCEngine");
        // 设置日志等级
        initLogConfig();
        // 设置事件回调
        engine.setListener(brtcListener);

        // 启用实验新增 API
        // 构建全局配置的 json
        JsonObject api = new JsonObject();
        // The resulting string has the shape {"brtc.global.config":{"api_url":...,"proxies":...}},
        // and the proxies entry appears only when a proxy was saved.
        api.addProperty("api_url", DemoConstants.API_URL);
        JsonObject globalConfig = new JsonObject();
        SharedPreferences sharedPreferences = getSharedPreferences("app_config",
                Context.MODE_PRIVATE);
        // The null default means a never-saved preference adds no proxies key.
        String proxy = sharedPreferences.getString("sdk_proxy", null);
        if (proxy != null) {
            Log.d(TAG, "joinRoom, proxies: " + proxy);
            api.addProperty("proxies", proxy);
        }

        globalConfig.add("brtc.global.config", api);
        // Sent before the token request, so it precedes enterRoom.
        engine.callExperimentalAPI(globalConfig.toString());

        // 开启音量大小的回调
        engine.enableAudioVolumeEvaluation(200);
        engine.setNetworkQosParam(new BRTCDef.BRTCNetworkQosParam(BRTCDef.BRTCVideoQosPreference.BRTCVideoQosPreferenceClear,1));

        // joinRoom returns as soon as the request is started. The log line below therefore runs
        // before the room is entered, and entering happens only inside this callback.
        getToken(new RequestCallBack<String>() {
            @Override
            public void result(String uSig) {
                // onExitRoom may have released the engine while the request was in flight, for
                // example after the activity finished. Returning here avoids calling enterRoom on
                // a null engine.
                if (engine == null) {
                    return;
                }
                // 初始化房间房间参数
                BRTCDef.BRTCParams brtcParams = new BRTCDef.BRTCParams("YOUR_SDK_APP_ID", roomID,
                        new BRTCDef.BRTCUser(userID), uSig);
                engine.enterRoom(brtcParams);

                // Canvas creation is posted to the UI thread because the response is delivered by
                // the HTTP helper, and addView must run on the UI thread.
                runOnUiThread(new Runnable() {
                    public void run() {
                        playCanvas = new BRTCAdaptCanvas(getApplicationContext());
                        playCanvas.setRenderMode(BRTCDef.BRTCVideoFillMode.BRTCVideoFillMode_Fill);
                        playCanvas.setZOrderMediaOverlay(true);
                        // subscribe and the control listeners later pass this same playCanvas to
                        // startRemoteView.
                        playViewLayout.addView(playCanvas.getView());
                    }
                });
            }
        });
        AppLogger.getInstance().callApi("joinRoom: %s", roomID);

    }

    /**
     * Maps stored levels 0 to 4 to Verbose, Debug, Info, Warn and Error; any other value,
     * including the default 6, keeps None. A log directory under the app's external files is set
     * for every level except 6. For example, a stored 2 gives Info plus the directory, a missing
     * key gives None and no directory, and a 5 gives None but still sets the directory. engine
     * must already be assigned, which is why joinRoom calls this right after sharedInstance.
     */
    private void initLogConfig() {
        SharedPreferences sp = getSharedPreferences("brtc_log_config", Context.MODE_PRIVATE);
        int level = sp.getInt("level", 6);
        BRTCDef.BRTCLogLevel logLevel = BRTCDef.BRTCLogLevel.BRTCLogLevelNone;
        switch (level) {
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
        if (level!=6){
            String path = getExternalFilesDir(null).getAbsolutePath() + "/bjyLogFile/log/brtc";
            engine.setLogDirPath(path);
        }
        boolean enableConsole = sp.getBoolean("enableConsole", false);
        engine.setConsoleEnabled(enableConsole);
    }

    /**
     * Lets getToken hand the signature back to joinRoom from inside the HTTP completion handler.
     */
    private interface RequestCallBack<T> {
        void result(T res);
    }

    //请求token
    private void getToken(final RequestCallBack<String> callBack) {
        // Builds a JSON body with user_id as a number, app_id, room_id and duration 14400. It
        // POSTs the body to API_URL plus /api/auth/service/token with a bearer header from
        // KeyCenter.appSign, and passes the response's data.u_sig to callBack.
        JsonObject params = new JsonObject();
        // userID is decimal digits within int range: the button handler rejects any other text
        // before joinRoom.
        params.addProperty("user_id", Integer.valueOf(userID));
        params.addProperty("app_id", KeyCenter.appID);
        params.addProperty("room_id", roomID);
        params.addProperty("duration", 14400);
        Gson gson = new GsonBuilder().disableHtmlEscaping().create();
        String message = gson.toJson(params);

        AsyncHttpURLConnection connection = new AsyncHttpURLConnection(
                AsyncHttpURLConnection.HTTPMETHOD.POST, DemoConstants.API_URL + "/api/auth/service" +
                "/token", message, new AsyncHttpURLConnection.AsyncHttpEvents() {
            @Override
            public void onHttpError(Exception error) {
                Log.d(TAG, "onHttpError(): jsonObject " + error.toString());
            }

            @Override
            public void onHttpComplete(String response) {
                JsonParser parser = new JsonParser();
                JsonElement element = parser.parse(response);
                // A body that parses to an array, a primitive or JSON null stops here, and
                // callBack is not called.
                if (element == null || !element.isJsonObject()) {
                    return;
                }
                JsonObject jsonObject = element.getAsJsonObject();
                Log.d(TAG, "onHttpComplete(): jsonObject " + jsonObject.toString());
                JsonObject data = jsonObject.getAsJsonObject("data");
                // When data or u_sig is absent, the callback still runs with the text "token is
                // null" as the signature, so enterRoom is still attempted. On an HTTP error the
                // callback never runs, so no room is entered and no canvas is created.
                if (data != null && data.get("u_sig") != null) {
                    String uSig = data.get("u_sig").getAsString();
                    callBack.result(uSig);
                } else {
                    callBack.result("token is null");
                }
            }
        }, 3000);

        // Content type and authorization are set after construction and before send, so both
        // headers go out with the request.
        connection.setContentType("application/json");
        connection.setAuthorization("Bearer " + KeyCenter.appSign);
        connection.send();
    }

    // 窗口显示模式事件响应
    private void setViewModeEvent() {
        // Looks up the selected label in R.array.viewMode and sets the fill mode; any label other
        // than AspectFit or AspectFill leaves it unchanged. While playing, rendering is stopped
        // first and restarted after setRemoteRenderParams, so the new mode takes effect on a fresh
        // render. When not playing, only the stored params change, and subscribe applies them
        // later.
        viewModeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // 接收窗口造型数组
                String[] options = getResources().getStringArray(R.array.viewMode);
                // 如果正在拉流，先停止渲染再更改参数。
                if (isPlay){
                    engine.stopRemoteView(playStreamId,videoStreamType);
                }
                switch (options[position]) {
                    case "AspectFit":
                        remoteRenderParams.fillMode = BRTCDef.BRTCVideoFillMode.BRTCVideoFillMode_Fit;
                        AppLogger.getInstance().callApi("Change view mode: AspectFit");
                        break;
                    case "AspectFill":
                        remoteRenderParams.fillMode = BRTCDef.BRTCVideoFillMode.BRTCVideoFillMode_Fill;
                        AppLogger.getInstance().callApi("Change view mode: AspectFill");
                        break;
                }
                if (isPlay && engine != null) {
                    engine.setRemoteRenderParams(playStreamId, videoStreamType, remoteRenderParams);
                    engine.startRemoteView(playStreamId, videoStreamType ,playCanvas);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    //设置摄像头开关事件
    private void setCameraSwitchEvent(){
        // Stores the switch state. While playing, it also mutes or unmutes the remote video and
        // stops or restarts rendering into playCanvas.
        cameraSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                isCameraOpen = isChecked;
                if (isCameraOpen) {
                    AppLogger.getInstance().callApi("Switch camera: 开");
                } else {
                    AppLogger.getInstance().callApi("Switch camera: 关");
                }
                if (isPlay && engine != null) {
                    // The mute flag is the negated switch. Turning the switch off gives
                    // muteRemoteVideoStream(id, true) followed by stopRemoteView; turning it on
                    // unmutes the stream and starts the view again.
                    engine.muteRemoteVideoStream(playStreamId, !isCameraOpen);
                    if (isCameraOpen){
                        engine.startRemoteView(playStreamId, videoStreamType ,playCanvas);
                    } else {
                        engine.stopRemoteView(playStreamId, videoStreamType);
                    }
                }
            }
        });
    }

    // 设置扬声器事件
    private void setSpeakerSwitchEvent(){
        // Same pattern as the camera switch, for audio. The stored value is applied by subscribe,
        // and while playing muteRemoteAudio gets the negated state at once.
        speakerSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                isSpeakerOn = isChecked;
                if (isSpeakerOn) {
                    AppLogger.getInstance().callApi("Switch speaker: 开");
                } else {
                    AppLogger.getInstance().callApi("Switch speaker: 关");
                }
                if (isPlay && engine != null) {
                    engine.muteRemoteAudio(playStreamId, !isSpeakerOn);
                }
            }
        });
    }

    /**
     * Maps the R.array.simulcast labels to the big or small stream type by exact text match. While
     * playing, setRemoteVideoStreamType switches the requested stream without restarting the view.
     * Before that, subscribe and onFirstVideoFrame use the stored type.
     */
    private void setSimulcastSelectEvent(){
        simulcastSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // 接收大小流选项数组
                String[] options = getResources().getStringArray(R.array.simulcast);

                switch (options[position]) {
                    case "大流":
                        videoStreamType = BRTCDef.BRTCVideoStreamType.BRTCVideoStreamTypeBig;
                        AppLogger.getInstance().callApi("Select simulcast: 大流");
                        break;
                    case "小流":
                        videoStreamType = BRTCDef.BRTCVideoStreamType.BRTCVideoStreamTypeSmall;
                        AppLogger.getInstance().callApi("Select simulcast: 小流");
                        break;
                }
                if (isPlay && engine != null) {
                    engine.setRemoteVideoStreamType(playStreamId, videoStreamType);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    // 拉流按钮监听
    private void setStartPlayingButtonEvent() {
        // The button toggles on isPlay. When not playing, it trims the inputs, shows a toast for
        // empty fields or a non-integer user ID, and otherwise subscribes if already in the room
        // or joins if not. When playing, it unsubscribes, restores the start label, clears isPlay
        // and exits the room.
        startPlayingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isPlay){
                    // 获取页面中的房间号, 用户号信息
                    roomID = editRoomID.getText().toString().trim();
                    userID = editUserID.getText().toString().trim();

                    if (TextUtils.isEmpty(roomID) || TextUtils.isEmpty(userID)) {
                        Toast.makeText(Playing.this, "intput is null!", Toast.LENGTH_SHORT).show();
                    } else if (!EditTextUtils.isIntText(userID)) {
                        Toast.makeText(Playing.this, "userID is not a number!", Toast.LENGTH_SHORT).show();
                    } else {
                        // Already in the room but not playing means a remote stream has not
                        // started yet. If remoteUsers is still empty, subscribe does nothing and
                        // the label stays on start.
                        if (isInRoom) {
                            subscribe();
                        } else {
                            joinRoom();
                        }
                    }

                } else {
                    // unsubscribe runs before exitRoom while engine is still set; onExitRoom later
                    // sets engine to null.
                    unsubscribe();
                    AppLogger.getInstance().callApi("Stop Playing Stream:%s", playStreamId);
                    startPlayingButton.setText(getResources().getString(R.string.start_playing));
                    // Clearing isPlay here makes onExitRoom skip its own label reset.
                    isPlay = false;
                    engine.exitRoom();
                }

            }
        });
    }

    // 开始拉流
    private void subscribe() {
        // Returns without effect when no remote user is cached. Otherwise it plays remoteUsers[0]
        // and applies the switches as mute flags; for example, speaker off gives
        // muteRemoteAudio(id, true). It then starts rendering into playCanvas and sets the render
        // params. isPlay stays false until onFirstVideoFrame.
        if (!remoteUsers.isEmpty()){
            // 注意：用户应该决定订阅哪一路， 示例默认订阅第一路
            playStreamId = remoteUsers.get(0);
            AppLogger.getInstance().callApi("Start Playing Stream:%s", playStreamId);

            // 开启音频
            engine.muteRemoteAudio(playStreamId, !isSpeakerOn);
            // 开启视频
            engine.muteRemoteVideoStream(playStreamId, !isCameraOpen);
            // 订阅视频流
            engine.startRemoteView(playStreamId, videoStreamType ,playCanvas);
            // 设置视频渲染参数
            engine.setRemoteRenderParams(playStreamId, videoStreamType, remoteRenderParams);
        }
    }

    // 停止拉流
    private void unsubscribe() {
        // 关闭音频
        engine.muteRemoteAudio(playStreamId, true);
        // 关闭视频流
        engine.muteRemoteVideoStream(playStreamId, true);
        // 停止订阅视频流
        engine.stopRemoteView(playStreamId, videoStreamType);
    }

    // 外部启动此Activity
    public static void actionStart(Activity activity) {
        // No extras are put on the intent, so the room and user always come from the input fields.
        Intent intent = new Intent(activity, Playing.class);
        activity.startActivity(intent);
    }

    // Activity销毁回调
    @Override
    protected void onDestroy() {
        // 退出房间
        if (engine != null){
            // Only asks the engine to leave. The engine itself is released in onExitRoom when the
            // exit is reported.
            engine.exitRoom();
        }
        super.onDestroy();
    }

    // brtcListener 监听器，存放各类回调
    private final BRTCListener brtcListener = new BRTCListener() {
        // Engine callbacks. Only onEnterRoom, onExitRoom, the remote enter and leave pair, and
        // onFirstVideoFrame change state; the rest log or do nothing.
        @Override
        public void onEnterRoom(long result) {
            Log.d(TAG, "onEnterRoom, result: " + result);
            isInRoom = true;
        }

        @Override
        public void onExitRoom(int reason) {
            Log.d(TAG, "onExitRoom, reason: " + reason);
            isInRoom = false;
            // The listener is detached before the shared instance is destroyed. engine is then set
            // to null, so the token callback and onDestroy skip it and the next start click
            // creates a new engine.
            if (engine != null){
                engine.setListener(null);
                engine.destroySharedInstance();
                engine = null;
            }
            AppLogger.getInstance().callApi("Exit Room:%s", roomID);
            // Resets the label only if still playing, as when the exit came from
            // onRemoteUserLeaveRoom, which does not clear isPlay itself.
            if (isPlay){
                startPlayingButton.setText(getString(R.string.start_playing));
                isPlay = false;
            }
            // Removing the canvas and clearing the cache returns the screen to its pre-join state,
            // so the next join adds one new canvas and rebuilds the user list.
            playViewLayout.removeAllViews();
            remoteUsers.clear();
        }

        @Override
        public void onRemoteUserEnterRoom(String userId) {
            Log.d(TAG, "onRemoteUserEnterRoom, userId: " + userId);
            // Duplicates are skipped, so a repeated enter event for the same ID keeps a single
            // entry.
            if (!remoteUsers.contains(userId)){
                remoteUsers.add(userId);
            }

            // Runs on every arrival. Because subscribe takes index 0, an arrival while a stream
            // plays re-applies the settings to the same first user instead of switching to the
            // newcomer.
            subscribe();


        }

        @Override
        public void onRemoteUserLeaveRoom(String userId, int reason) {
            Log.d(TAG, "onRemoteUserLeaveRoom, userId: " + userId + ", reason: " + reason);
            if (remoteUsers.contains(userId)){
                remoteUsers.remove(userId);
            }

            // Only the departure of the played user while playing ends the session. The room is
            // exited rather than moving to the next cached user, and onExitRoom then clears
            // isPlay.
            if (playStreamId.equals(userId)&&isPlay){
                unsubscribe();
                engine.exitRoom();
                AppLogger.getInstance().callApi("Stop Playing Stream:%s", playStreamId);
                startPlayingButton.setText(getResources().getString(R.string.start_playing));
            }
        }

        @Override
        public void onError(int errCode, String errMsg, Bundle extraInfo) {
            Log.d(TAG, "onError, errCode: " + errCode + ", errMsg: " + errMsg);
        }

        @Override
        public void onUserAudioAvailable(String userId, boolean available) {
            Log.d(TAG, "onUserAudioAvailable, userId: " + userId + ", available: " + available);
        }

        @Override
        public void onUserVideoAvailable(String userId, boolean available) {
            Log.d(TAG, "onUserVideoAvailable, userId: " + userId + ", available: " + available);
        }

        @Override
        public void onUserSubStreamAvailable(String userId, boolean available) {
            Log.d(TAG, "onUserSubStreamAvailable, userId: " + userId + ", available: " + available);
        }

        @Override
        public void onFirstAudioFrame(String userId) {
            Log.d(TAG, "onFirstAudioFrame, userId: " + userId);
        }

        @Override
        public void onSendFirstLocalAudioFrame() {
            Log.d(TAG, "onSendFirstLocalAudioFrame()");
        }

        @Override
        public void onFirstVideoFrame(String userId, int streamType, int width, int height) {
            Log.d(TAG, "onFirstVideoFrame, userId: " + userId + ", streamType: " + streamType + ", width: " + width + ", height: " + height);
            // Playback counts as started only on the first frame from the played user; frames from
            // other users change nothing. The stream type is re-sent here, so a spinner choice
            // made before the first frame is applied.
            if (userId != null && userId.equals(playStreamId)){
                engine.setRemoteVideoStreamType(playStreamId,videoStreamType);
                startPlayingButton.setText(getEmojiStringByUnicode(checkEmoji) + getString(R.string.stop_playing));
                isPlay = true;
            }
        }

        @Override
        public void onSendFirstLocalVideoFrame(int streamType) {
            Log.d(TAG, "onSendFirstLocalVideoFrame, type: " + streamType);
        }

        // Volume reports switched on in joinRoom arrive here but are not used.
        @Override
        public void onUserVoiceVolume(ArrayList<BRTCDef.BRTCVolumeInfo> userVolumes, int totalVolume) {
        }

        @Override
        public void onConnectionLost() {
            Log.d(TAG, "onConnectionLost()");
        }

        @Override
        public void onTryToReconnect() {
            Log.d(TAG, "onTryToReconnect()");
        }

        @Override
        public void onConnectionRecovery() {
            Log.d(TAG, "onConnectionRecovery()");
        }

        @Override
        public void onStatistics(BRTCStatistics statics) {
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

        // The SEI payload is turned into text with the platform default charset, and only for the
        // log line.
        @Override
        public void onRecvSEIMsg(String userId, byte[] data) {
            Log.d(TAG, "onRecvSEIMsg, userId: " + userId + ", data: " + new String(data));
        }

        // The command bytes are likewise decoded with the default charset only for logging.
        @Override
        public void onRecvCustomCmdMsg(String userId, int cmdID, int seq, byte[] message) {
            Log.d(TAG, "onRecvCustomCmdMsg, userId: " + userId + ", cmdID: " + cmdID + ", seq: " + seq + ", message: " + new String(message));
        }

        @Override
        public void onStreamConnectionChange(String userId, BRTCDef.BRTCStreamState state){
            Log.d(TAG, "onStreamConnectionChange, userId: " + userId + ", state: " + state);
        }
        @Override
        public void onMissCustomCmdMsg(String userId, int cmdID, int errCode, int missed) {
            Log.d(TAG, "onMissCustomCmdMsg, userId: " + userId + ", cmdID: " + cmdID + ", errCode: " + errCode + ", missed: " + missed);
        }
    };

    /**
     * Character.toChars gives one char for code points up to 0xFFFF and a surrogate pair above
     * that. So 0x2705 becomes a one-char string and 0x1F7E2 a two-char string.
     */
    private String getEmojiStringByUnicode(int unicode) {
        return new String(Character.toChars(unicode));
    }
}
