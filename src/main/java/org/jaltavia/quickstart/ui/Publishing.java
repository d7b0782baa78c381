/*
 * Runs a screen that joins a real-time room and publishes the local camera and microphone through
 * the shared engine, with controls for mirroring, fill mode, camera, microphone, volume type and a
 * second low-resolution stream. One button drives room_state: the first press checks the inputs,
 * builds the engine and requests a token over HTTP, and that token is used to enter the room.
 * onEnterRoom then starts preview and publishing, and later presses toggle publishing, with a stop
 * also leaving the room. onExitRoom destroys the engine, so the next join builds a new one. Each
 * control handler records its choice in a field, which startPreView and publish read, and also
 * pushes it to the engine when isPublish is set.
 */
package org.jaltavia.quickstart.ui;

import android.Manifest;
import android.app.Activity;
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
 * A single activity owns the engine reference, the room and user ids, and all media flags, and
 * every handler reads and writes these on the same instance.
 */
public class Publishing extends AppCompatActivity {
    private static final String TAG = Publishing.class.getSimpleName();

    // 默认小流配置：width，height，fps，bandwidth
    private static final int[] DEFAULT_SMALL_CONFIG = new int[]{320, 240, 15, 200};

    /**
     * Views found in bindView. The handlers registered later in onCreate use these fields, so
     * bindView must run first.
     */
    private EditText editRoomID;
    private EditText editUserID;
    private AppCompatSpinner mirrorSpinner;
    private AppCompatSpinner viewModeSpinner;
    private AppCompatSpinner cameraSpinner;
    private SwitchMaterial cameraSwitch;
    private SwitchMaterial micSwitch;
    private AppCompatSpinner audioSpinner;
    private SwitchMaterial simulcastSwitch;
    private Button startPublishingButton;
    private ImageView ivBack;
    private TextView tvTitle;
    LinearLayout previewLayout; // 视频预览容器
    BRTCVideoView previewCanvas; // 视频预览窗口

    /**
     * Becomes true once preview and publishing have been started. Handlers check it, and change
     * only local fields while it is false.
     */
    private boolean isPublish = false; // 是否推流，默认为否
    private int checkEmoji = 0x2705; // 由代码点生成表情的 16 进制编码
    private int crossEmoji = 0x274C;
    private int roomConnectedEmoji = 0x1F7E2;
    private int roomDisconnectedEmoji = 0x1F534;

    private BRTC engine;
    private String roomID;
    private String userID;
    /**
     * initParams starts this at Fit, and the view-mode spinner changes it. It is applied in
     * startPreView and, while publishing, in the view-mode handler.
     */
    private BRTCDef.BRTCRenderParams localRenderParams = new BRTCDef.BRTCRenderParams(); // 本地视图渲染属性
    private boolean isLocalMirror = true; // 本地镜像，默认开启
    private boolean isPublishMirror = false; // 推流镜像，默认关闭
    private boolean isCameraOpen = true; // 是否打开摄像头；true，打开摄像头；false，关闭摄像头；默认打开摄像头
    private boolean isFront = true; // 默认是前置
    private boolean isMicOn = true; // 是否开启麦克风，true，开启麦克风；false，关闭麦克风；默认开启麦克风
    private BRTCDef.BRTCSystemVolumeType volumeType = BRTCDef.BRTCSystemVolumeType.BRTCSystemVolumeTypeMedia; // 播放音量类型；默认普通媒体模式
    private boolean enableSimulcast = true; // 是否开启小流（双路编码），默认开启
    /**
     * Filled from DEFAULT_SMALL_CONFIG in initParams, giving 320 x 240 at 15 fps with bandwidth
     * 200, in portrait mode. publish passes it together with enableSimulcast.
     */
    private BRTCDef.BRTCVideoEncParam smallVideoEncParam = new BRTCDef.BRTCVideoEncParam(); // 双路编码小流属性

    /**
     * Moves NOT_JOIN to JOINNING in the button handler, JOINNING to JOINED in onEnterRoom, and
     * back to NOT_JOIN in onExitRoom or when the token request fails.
     */
    private JoinState room_state = JoinState.NOT_JOIN; // 是否加入房间

    /**
     * Join progress used by the start button to choose among joining, waiting and toggling
     * publish.
     */
    enum JoinState {
        NOT_JOIN,
        JOINNING,
        JOINED
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The light status bar flag is set only on API 23 and later, because that flag does not
        // exist on earlier versions.
        super.onCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }

        setContentView(R.layout.activity_publishing);
        bindView();
        setLogComponent();
        requestPermission();
        // initParams runs before the listeners are attached, so any selection callback already
        // sees the Fit mode and the small-stream values.
        initParams();
        setMirrorModeEvent();
        setViewModeEvent();
        setCameraSwitchEvent();
        setCameraOritationEvent();
        setMicrophoneSwitchEvent();
        setAudioModeEvent();
        setSimulcastSwitchEvent();
        setStartPublishingButtonEvent();

    }

    /**
     * Binds every widget and makes the back arrow finish the activity. onDestroy then exits the
     * room if an engine exists.
     */
    private void bindView() {
        ivBack = findViewById(R.id.iv_back);
        tvTitle = findViewById(R.id.tv_title);
        tvTitle.setText(R.string.publishing);
        editRoomID = findViewById(R.id.editRoomID);
        editUserID = findViewById(R.id.editUserID);
        mirrorSpinner = findViewById(R.id.mirrorSpinner);
        viewModeSpinner = findViewById(R.id.viewModeSpinner);
        cameraSpinner = findViewById(R.id.cameraSpinner);
        cameraSwitch = findViewById(R.id.cameraOritationSwitch);
        micSwitch = findViewById(R.id.micphoneSwitch);
        audioSpinner = findViewById(R.id.audioSpinner);
        simulcastSwitch = findViewById(R.id.simulcastSwitch);
        startPublishingButton = findViewById(R.id.startButton);
        previewLayout = findViewById(R.id.preView);
        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Runtime permissions exist only from API 23. If either camera or microphone is not yet
     * granted, both are requested together with request code 101.
     */
    private void requestPermission() {
        String[] permissions = {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO};
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED
                    || ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(permissions, 101);
            }
        }
    }

    /**
     * Tapping the log area opens a new LogView dialog on each tap, using the support fragment
     * manager.
     */
    private void setLogComponent() {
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
     * Sets the defaults that apply before any control is touched.
     */
    private void initParams() {
        localRenderParams.fillMode = BRTCDef.BRTCVideoFillMode.BRTCVideoFillMode_Fit;
        smallVideoEncParam.width = DEFAULT_SMALL_CONFIG[0];
        smallVideoEncParam.height = DEFAULT_SMALL_CONFIG[1];
        smallVideoEncParam.fps = DEFAULT_SMALL_CONFIG[2];
        smallVideoEncParam.bandWidth = DEFAULT_SMALL_CONFIG[3];
        smallVideoEncParam.resolutionMode = BRTCDef.BRTCVideoResolutionMode.BRTCVideoResolutionModePortrait;
    }


    /**
     * Creates or reuses the shared engine, then configures it. initLogConfig and setListener must
     * come after sharedInstance, because both use engine, and the listener must be set before
     * enterRoom so that onEnterRoom reaches this activity. Entering the room waits for the
     * asynchronous token, so this method returns while room_state is still NOT_JOIN and the caller
     * sets JOINNING.
     */
    private void joinRoom() {
        // 创建推流SDK实例
        engine = BRTC.sharedInstance(this);
        AppLogger.getInstance().callApi("CreateBRTCEngine");
        initLogConfig();
        engine.setListener(brtcListener);
        JsonObject api = new JsonObject();
        api.addProperty("api_url", DemoConstants.API_URL);
        JsonObject globalConfig = new JsonObject();
        // An optional proxy string saved under app_config/sdk_proxy is added beside api_url. The
        // result is sent as {"brtc.global.config":{"api_url":...,"proxies":...}}.
        String proxy = getSharedPreferences("app_config", MODE_PRIVATE).getString("sdk_proxy", null);
        if (proxy != null) {
            Log.d(TAG, "joinRoom, proxies: " + proxy);
            api.addProperty("proxies", proxy);
        }
        globalConfig.add("brtc.global.config", api);
        engine.callExperimentalAPI(globalConfig.toString());
        //启用播放音量大小提示
        engine.enableAudioVolumeEvaluation(200);

        //设置网络流控相关参数
        //BRTCVideoQosPreferenceSmooth 弱网下保流畅
        //BRTCVideoQosPreferenceClear  弱网下保清晰
        engine.setNetworkQosParam(new BRTCDef.BRTCNetworkQosParam(BRTCDef.BRTCVideoQosPreference.BRTCVideoQosPreferenceClear, 1));

        // 获取 token
        getToken(new RequestCallBack<String>() {
            @Override
            public void result(String uSig) {
                // onExitRoom may have set engine to null before the token arrives, and then the
                // room is not entered.
                if (engine != null) {
                    // 实例化房间参数
                    BRTCDef.BRTCParams brtcParams = new BRTCDef.BRTCParams(String.valueOf(1400424275), roomID, new BRTCDef.BRTCUser(userID), uSig);
                    // 进房
                    engine.enterRoom(brtcParams);

                    // 设置一个本地视图容器
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The canvas is created and attached inside runOnUiThread, because
                            // Android views may only be changed on the UI thread and this
                            // callback's thread is not fixed. Its own mode is Fill, apart from
                            // localRenderParams.
                            previewCanvas = new BRTCAdaptCanvas(getApplicationContext());
                            previewCanvas.setRenderMode(BRTCDef.BRTCVideoFillMode.BRTCVideoFillMode_Fill); // 渲染模式,BRTCVideoFillMode_Fill 占满屏幕；BRTCVideoFillMode_Fit 比例适配
                            previewCanvas.setZOrderMediaOverlay(true);
                            // Any earlier canvas is removed by onExitRoom through removeAllViews,
                            // so each join attaches a single new one.
                            previewLayout.addView(previewCanvas.getView());
                        }
                    });
                }
            }
        });
        // Logged as soon as the token request is sent, not when the room has been entered.
        AppLogger.getInstance().callApi("LoginRoom: %s", roomID);
    }

    /**
     * Reads the saved log settings and applies them to the engine, so engine must already exist.
     */
    private void initLogConfig() {
        SharedPreferences sp = getSharedPreferences("brtc_log_config", MODE_PRIVATE);
        // With nothing saved, the level is 6, which maps to None and also skips setting a log
        // directory.
        int level = sp.getInt("level", 6);
        BRTCDef.BRTCLogLevel logLevel = BRTCDef.BRTCLogLevel.BRTCLogLevelNone;
        // Stored levels 0 to 4 map to Verbose, Debug, Info, Warn and Error. Any other value keeps
        // the None set just above.
        switch (level) {
            case 6:
                logLevel = BRTCDef.BRTCLogLevel.BRTCLogLevelNone;
                break;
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
        // Only the value 6 skips the directory. A stored 5, for example, keeps level None but
        // still sets the path.
        if (level != 6) {
            String path = getExternalFilesDir(null).getAbsolutePath() + "/bjyLogFile/log/brtc";
            engine.setLogDirPath(path);
        }

        boolean enableConsole = sp.getBoolean("enableConsole", false);
        engine.setConsoleEnabled(enableConsole);
    }

    /**
     * One-method callback that getToken uses to hand the token string back to joinRoom.
     */
    private interface RequestCallBack<T> {
        void result(T t);
    }

    /**
     * The callback is only invoked from onHttpComplete when the response parses to a JSON object.
     * HTTP errors are logged and shown, and the screen goes back to NOT_JOIN so the user can retry.
     */
    private void getToken(RequestCallBack<String> callBack) {
        // The JSON body holds user_id, app_id, room_id and duration. It is serialized with Gson
        // and posted to API_URL plus /api/auth/service/token.
        JsonObject params = new JsonObject();
        // user_id is sent as a number; the start handler lets only decimal integer text that fits
        // an int through.
        params.addProperty("user_id", Integer.valueOf(userID));
        params.addProperty("app_id", KeyCenter.appID);
        params.addProperty("room_id", roomID);
        // Sent as the number 14400, that is 4 * 3600.
        params.addProperty("duration", 4 * 3600);
        Gson gson = new GsonBuilder().disableHtmlEscaping().create();
        String message = gson.toJson(params);
        AsyncHttpURLConnection connection = new AsyncHttpURLConnection(AsyncHttpURLConnection.HTTPMETHOD.POST, DemoConstants.API_URL + "/api/auth/service/token", message, new AsyncHttpURLConnection.AsyncHttpEvents() {
            @Override
            public void onHttpError(Exception error) {
                Log.d(TAG, "onHttpError(): jsonObject " + error.toString());
                runOnUiThread(() -> {
                    // Reset on the UI thread so it lines up with the button handler, which reads
                    // room_state there.
                    room_state = JoinState.NOT_JOIN;
                    Toast.makeText(Publishing.this, "token request failed!", Toast.LENGTH_SHORT).show();
                });
            }

            @Override
            public void onHttpComplete(String response) {
                // The response must parse to a JSON object before anything happens. Other JSON
                // values reach neither branch and do not invoke the callback.
                JsonParser parser = new JsonParser();
                JsonElement jsonResponse = parser.parse(response);
                if (jsonResponse != null && jsonResponse.isJsonObject()) {
                    JsonObject jsonObject = jsonResponse.getAsJsonObject();
                    // 响应中含有 token，不写入日志
                    Log.d(TAG, "onHttpComplete()");
                    // The token is read from data.u_sig. When either is absent, the literal text
                    // "token is null" is passed on as the token.
                    JsonObject data = jsonObject.getAsJsonObject("data");
                    if (data != null && data.get("u_sig") != null) {
                        String uSig = data.get("u_sig").getAsString();
                        callBack.result(uSig);
                    } else {
                        callBack.result("token is null");
                    }
                }

            }
        }, 3000);
        // Content type and the bearer header built from KeyCenter.appSign must be set before
        // send().
        connection.setContentType("application/json");
        connection.setAuthorization("Bearer " + KeyCenter.appSign);
        connection.send();
    }

    /**
     * Turns the spinner position into the two mirror flags. The position indexes
     * R.array.mirrorMode and matches it by its exact text, so renaming an entry in the array
     * silently stops the match.
     */
    private void setMirrorModeEvent() {
        mirrorSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                String[] options = getResources().getStringArray(R.array.mirrorMode);
                // For "OnlyPublish" the local mirror is false and the publish mirror is true, so
                // while publishing the JSON sent is {"brtc.video.params":{"local_mirror":0}} and
                // setVideoEncoderMirror receives true. Unmatched text leaves both flags as they
                // were.
                switch (options[position]) {
                    case "OnlyPreview":
                        isLocalMirror = true;
                        isPublishMirror = false;
                        AppLogger.getInstance().callApi("Change mirror mode: OnlyPreview");
                        break;
                    case "OnlyPublish":
                        isLocalMirror = false;
                        isPublishMirror = true;
                        AppLogger.getInstance().callApi("Change mirror mode: OnlyPublish");
                        break;
                    case "Both":
                        isLocalMirror = true;
                        isPublishMirror = true;
                        AppLogger.getInstance().callApi("Change mirror mode: Both");
                        break;
                    case "None":
                        isLocalMirror = false;
                        isPublishMirror = false;
                        AppLogger.getInstance().callApi("Change mirror mode: None");
                        break;
                }
                if (isPublish && engine != null) {
                    // The local mirror goes through callExperimentalAPI as 1 or 0, while the
                    // encoder mirror has its own call. startPreView sends the same pair.
                    String jsonStr = "{\"brtc.video.params\":{\"local_mirror\":" + (isLocalMirror ? 1 : 0) + "}}";
                    engine.callExperimentalAPI(jsonStr);
                    engine.setVideoEncoderMirror(isPublishMirror);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    /**
     * Changes the fill mode. While publishing, the preview is stopped before the change and
     * restarted after it.
     */
    private void setViewModeEvent() {
        viewModeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // While isPublish is true, preview is stopped before the switch so that the new
                // render params take effect when it restarts below.
                String[] options = getResources().getStringArray(R.array.viewMode);
                // 模式切换前须先停止预览
                if (isPublish) {
                    engine.stopLocalPreview();
                }
                switch (options[position]) {
                    case "AspectFill":
                        localRenderParams.fillMode = BRTCDef.BRTCVideoFillMode.BRTCVideoFillMode_Fill;
                        AppLogger.getInstance().callApi("Change view mode: AspectFill");
                        break;
                    case "AspectFit":
                        localRenderParams.fillMode = BRTCDef.BRTCVideoFillMode.BRTCVideoFillMode_Fit;
                        AppLogger.getInstance().callApi("Change view mode: AspectFit");
                        break;
                }

                if (isPublish && engine != null) {
                    engine.setLocalRenderParams(localRenderParams);
                    // The restart asks the device manager which camera is currently in use instead
                    // of reading isFront.
                    engine.startLocalPreview(engine.getDeviceManager().isFrontCamera(), previewCanvas);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

    }

    /**
     * Records whether the camera should be on. While publishing, it also mutes or unmutes the
     * video stream and starts or stops the local preview to match.
     */
    private void setCameraSwitchEvent() {
        cameraSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                isCameraOpen = isChecked;
                if (isChecked) {
                    AppLogger.getInstance().callApi("Switch camera: 开");
                } else {
                    AppLogger.getInstance().callApi("Switch camera: 关");
                }

                // SDK推流后，才会对SDK执行关闭摄像头操作
                if (isPublish && engine != null) {
                    // The mute state is set first, and then capture is started or stopped. With
                    // isChecked false, video is muted and the preview stops.
                    engine.muteLocalVideo(!isChecked);
                    if (isCameraOpen) {
                        engine.startLocalPreview(isFront, previewCanvas);
                    } else {
                        engine.stopLocalPreview();
                    }
                }
            }
        });
    }

    /**
     * Picks front or back by the text of R.array.cameraSelection. The choice is ignored with a
     * toast while the camera switch is off, so isFront does not change in that case.
     */
    private void setCameraOritationEvent() {
        cameraSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (!isCameraOpen) {
                    Toast.makeText(Publishing.this, "请先打开摄像头", Toast.LENGTH_SHORT).show();
                    return;
                }
                String[] options = getResources().getStringArray(R.array.cameraSelection);
                switch (options[position]) {
                    case "前置":
                        isFront = true;
                        AppLogger.getInstance().callApi("Switch camera: 前置");
                        break;
                    case "后置":
                        isFront = false;
                        AppLogger.getInstance().callApi("Switch camera: 后置");
                        break;
                }

                // Switching happens only while publishing. Otherwise startPreView later reads
                // isFront.
                if (isPublish && engine != null) {
                    engine.getDeviceManager().switchCamera(isFront);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    // 麦克风开关按钮
    private void setMicrophoneSwitchEvent() {
        // Stores the microphone state. While publishing, it mutes or unmutes audio and starts or
        // stops audio capture together with it.
        micSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // 记录麦克风开关状态
                isMicOn = isChecked;
                if (isChecked) {
                    AppLogger.getInstance().callApi("Switch micPhone: 开");
                } else {
                    AppLogger.getInstance().callApi("Switch micPhone: 关");
                }
                // SDK推流后，才会对SDK执行关闭麦克风操作
                if (isPublish && engine != null) {
                    // Mute is applied before capture starts or stops, the same order as in the
                    // camera handler.
                    engine.muteLocalAudio(!isMicOn);
                    if (isMicOn) {
                        engine.startLocalAudio(BRTCDef.BRTCAudioQuality.BRTCAudioQualityDefault);
                    } else {
                        engine.stopLocalAudio();
                    }
                }
            }
        });
    }

    /**
     * Maps the selected text to a system volume type, Media or VOIP. The choice is applied at once
     * only while publishing, and otherwise in startPreView.
     */
    private void setAudioModeEvent() {
        audioSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                String[] options = getResources().getStringArray(R.array.audioMode);
                switch (options[position]) {
                    case "音乐":
                        volumeType = BRTCDef.BRTCSystemVolumeType.BRTCSystemVolumeTypeMedia;
                        AppLogger.getInstance().callApi("Change audio mode: 音乐");
                        break;
                    case "通话":
                        volumeType = BRTCDef.BRTCSystemVolumeType.BRTCSystemVolumeTypeVOIP;
                        AppLogger.getInstance().callApi("Change audio mode: 通话");
                        break;
                }

                if (isPublish && engine != null) {
                    engine.getDeviceManager().setSystemVolumeType(volumeType);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    /**
     * Stores the small-stream flag. While publishing, the whole chain is restarted, because
     * enableEncSmallVideoStream is only called inside publish.
     */
    private void setSimulcastSwitchEvent() {
        simulcastSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // 设置小流（双路编码）开关
                enableSimulcast = isChecked;
                if (isChecked) {
                    AppLogger.getInstance().callApi("Switch simulcast: 开");
                } else {
                    AppLogger.getInstance().callApi("Switch simulcast: 关");
                }

                // 推流中，需要 停止预览 -> 重启预览 -> 重新推流，来设置小流（双路编码）开关
                if (isPublish && engine != null) {
                    // The order is mute, stop capture, start capture, then publish again.
                    // stopPreView and startPreView both check isMicOn, so audio is stopped and
                    // restarted only when the microphone is on.
                    unpublish();
                    stopPreView();
                    startPreView();
                    publish();
                }
            }
        });
    }

    /**
     * A three-state button. In NOT_JOIN it checks the inputs and joins, in JOINNING it only shows
     * a toast, and in JOINED it starts or stops publishing. Stopping also calls exitRoom, and
     * onExitRoom then returns the state to NOT_JOIN.
     */
    private void setStartPublishingButtonEvent() {
        startPublishingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (room_state == JoinState.NOT_JOIN) {
                    // Both ids are trimmed and read only in NOT_JOIN. roomID and userID then stay
                    // fixed for the token, enterRoom and the log lines until the next join.
                    roomID = editRoomID.getText().toString().trim();
                    userID = editUserID.getText().toString().trim();
                    if (TextUtils.isEmpty(roomID) || TextUtils.isEmpty(userID)) {
                        Toast.makeText(Publishing.this, "intput is null!", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // A user id must pass EditTextUtils.isIntText before joinRoom, because
                    // getToken converts it with Integer.valueOf.
                    if (!EditTextUtils.isIntText(userID)) {
                        Toast.makeText(Publishing.this, "userID is not a number!", Toast.LENGTH_SHORT).show();
                        return;
                    }

                    // 加入房间
                    joinRoom();

                    // Set after joinRoom returns. A token failure posts its reset to the UI
                    // thread, so that reset runs after this line.
                    room_state = JoinState.JOINNING;


                } else if (room_state == JoinState.JOINNING) {
                    Toast.makeText(Publishing.this, "正在加入房间，请稍后", Toast.LENGTH_SHORT).show();
                } else if (room_state == JoinState.JOINED) {
                    // onEnterRoom normally starts publishing on its own, so this branch acts on
                    // the current isPublish. With isPublish true, a press stops publishing and
                    // leaves the room.
                    if (!isPublish) {
                        // 开始预览和推流
                        startPreView();
                        publish();

                        // The button shows the checkEmoji code point followed by the stop label.
                        // For the start label that follows, no emoji is added.
                        startPublishingButton.setText(getEmojiStringByUnicode(checkEmoji) + getString(R.string.stop_publishing));
                        isPublish = true;
                    } else {
                        // 停止预览和推流
                        unpublish();
                        // Muting comes before capture stops, and both come before exitRoom, whose
                        // callback releases the engine.
                        stopPreView();

                        startPublishingButton.setText(getString(R.string.start_publishing));
                        isPublish = false;

                        // 退出房间
                        engine.exitRoom();
                    }
                }
            }
        });
    }

    // 开启本地预览和音频采集
    private void startPreView() {
        // Returns early when no engine exists, for example after onExitRoom has released it.
        // publish, unpublish and stopPreView have no such check.
        if (engine == null) {
            AppLogger.getInstance().callApi("engine is not inited");
            return;
        }
        // 启动视频采集和本地视频渲染
        engine.startLocalPreview(isFront, previewCanvas);
        // 麦克风开启时启动音频采集
        if (isMicOn) {
            engine.startLocalAudio(BRTCDef.BRTCAudioQuality.BRTCAudioQualityDefault);
        }
        // 本地镜像设置
        String jsonStr = "{\"brtc.video.params\":{\"local_mirror\":" + (isLocalMirror ? 1 : 0) + "}}";
        // Every session reapplies the mirror, volume type and render settings chosen while not
        // publishing. These calls follow the start of capture.
        engine.callExperimentalAPI(jsonStr);
        // 推流镜像设置
        engine.setVideoEncoderMirror(isPublishMirror);
        // 播放音量类型设置
        engine.getDeviceManager().setSystemVolumeType(volumeType);
        // 设置本地视频渲染参数
        engine.setLocalRenderParams(localRenderParams);
    }

    // 启动推流
    private void publish() {
        // 设置小流（双路编码）的编码画质
        engine.enableEncSmallVideoStream(enableSimulcast, smallVideoEncParam);
        // The main stream uses a default-constructed encoder parameter object, and only the small
        // stream gets explicit values.
        BRTCDef.BRTCVideoEncParam videoParam = new BRTCDef.BRTCVideoEncParam();
        // Mute states come from the current switches, so a camera or microphone turned off before
        // publishing starts out muted.
        engine.setVideoEncoderParam(videoParam);
        // 暂停/恢复发布本地视频流
        engine.muteLocalVideo(!isCameraOpen);
        // 暂停/恢复发布本地音频流
        engine.muteLocalAudio(!isMicOn);
        AppLogger.getInstance().callApi("Start Publishing Stream:%s", userID);
    }

    /**
     * Stops sending by muting both tracks. Capture keeps running until stopPreView.
     */
    private void unpublish() {
        // 停止推流
        engine.muteLocalVideo(true);
        // Audio is muted here even when isMicOn is already false.
        engine.muteLocalAudio(true);
        AppLogger.getInstance().callApi("Stop Publishing Stream:%s", userID);
    }

    /**
     * Stops the preview, and stops audio capture only if the microphone flag says it was started.
     */
    private void stopPreView() {
        // 停止本地预览
        engine.stopLocalPreview();

        // 麦克风开启时停止音频采集
        if (isMicOn) {
            engine.stopLocalAudio();
        }
    }

    /**
     * Static launcher that starts this activity from another one.
     */
    public static void actionStart(Activity activity) {
        Intent intent = new Intent(activity, Publishing.class);
        activity.startActivity(intent);
    }

    // 根据unicode码生成对应的表情或icon
    private String getEmojiStringByUnicode(int unicode) {
        // Character.toChars returns one char for a code point below 0x10000, such as 0x2705, and a
        // surrogate pair of two chars for a higher one, such as 0x1F7E2.
        return new String(Character.toChars(unicode));
    }

    /**
     * This listener drives room_state. onEnterRoom moves it to JOINED and onExitRoom moves it back
     * to NOT_JOIN and releases the engine. The button handler only sets JOINNING, and a failed
     * token request sets NOT_JOIN again.
     */
    private final BRTCListener brtcListener = new BRTCListener() {
        // Errors are only logged. room_state and isPublish are not changed here.
        @Override
        public void onError(int errorCode, String errorMsg, Bundle extraInfo) {
            Log.d(TAG, "onError, errCode: " + errorCode + ", errMsg: " + errorMsg);
        }

        // 进入房间的事件回调
        @Override
        public void onEnterRoom(long result) {
            Log.d(TAG, "onEnterRoom, result: " + result);
            // Marks the room as joined and then starts preview and publishing at once, unless a
            // session is already marked as publishing.
            room_state = JoinState.JOINED;
            if (!isPublish) {
                // 开始预览和推流
                startPreView();
                publish();

                startPublishingButton.setText(getEmojiStringByUnicode(checkEmoji) + getString(R.string.stop_publishing));
                isPublish = true;
            }
        }

        // 退出房间时事件回调
        @Override
        public void onExitRoom(int reason) {
            // Exiting, whether from the button or from onDestroy, tears down the engine. The
            // listener is cleared before destroySharedInstance so no further callbacks reach this
            // activity.
            Log.d(TAG, "onExitRoom, reason: " + reason);
            room_state = JoinState.NOT_JOIN;
            if (engine != null) {
                engine.setListener(null);
                // The next join calls BRTC.sharedInstance again and gets a new engine, which is
                // why engine is set to null here.
                BRTC.destroySharedInstance();
                engine = null;
            }

            AppLogger.getInstance().callApi("Exit Room:%s", roomID);
            if (isPublish) {
                startPublishingButton.setText(getString(R.string.start_publishing));
                isPublish = false;
            }
            // Removing the canvas lets the next token callback attach a new one without stacking
            // views.
            previewLayout.removeAllViews();
        }

        // 远端用户进入房间
        @Override
        public void onRemoteUserEnterRoom(String userId) {
            Log.d(TAG, "onRemoteUserEnterRoom, userId: " + userId);
        }

        @Override
        public void onRemoteUserLeaveRoom(String userId, int reason) {
            Log.d(TAG, "onRemoteUserLeaveRoom, userId: " + userId + ", reason: " + reason);
            //远端用户离开
        }

        @Override
        public void onFirstVideoFrame(String userId, int streamType, int width, int height) {
            Log.d(TAG, "onFirstVideoFrame, userId: " + userId + ", streamType: " + streamType + ", width: " + width + ", height: " + height);
            //远端用户第一帧视频画面解码回调
        }

        @Override
        public void onSendFirstLocalVideoFrame(int streamType) {
            // Logs every frame type. A streamType of 0 returns early, and any other type sets the
            // stop label and marks publishing as started.
            Log.d(TAG, "onSendFirstLocalVideoFrame, type: " + streamType);
            //本地第一帧视频画面编码发出时回调
            if (streamType == 0) {
                return;
            }

            startPublishingButton.setText(getEmojiStringByUnicode(checkEmoji) + getString(R.string.stop_publishing));
            isPublish = true;
        }

        @Override
        public void onSendFirstLocalAudioFrame() {
            Log.d(TAG, "onSendFirstLocalAudioFrame()");
            //本地第一帧音频发出时回调
        }

        @Override
        public void onFirstAudioFrame(String userId) {
            Log.d(TAG, "onFirstAudioFrame, userId: " + userId);
            //远端用户第一帧音频解码时回调
        }

        @Override
        public void onUserAudioAvailable(String userId, boolean available) {
            Log.d(TAG, "onUserAudioAvailable, userId: " + userId + ", available: " + available);
            //远端用户是否存在可播放的音频流
        }

        @Override
        public void onUserVideoAvailable(String userId, boolean available) {
            Log.d(TAG, "onUserVideoAvailable, userId: " + userId + ", available: " + available);
            //远端用户是否存在可播放的主路画面（一般用于摄像头）
        }

        @Override
        public void onUserSubStreamAvailable(String userId, boolean available) {
            Log.d(TAG, "onUserSubStreamAvailable, userId: " + userId + ", available: " + available);
            //远端用户是否存在可播放的辅路画面（一般用于屏幕分享）
        }

        @Override
        public void onUserVoiceVolume(ArrayList<BRTCDef.BRTCVolumeInfo> userVolumes, int totalVolume) {

        }

        // Statistics and volume callbacks are empty, even though enableAudioVolumeEvaluation(200)
        // is set in joinRoom.
        @Override
        public void onStatistics(BRTCStatistics statistics) {

        }

        @Override
        public void onConnectionLost() {
            Log.d(TAG, "onConnectionLost()");
            //SDK 与服务器的连接断开
        }

        @Override
        public void onTryToReconnect() {
            Log.d(TAG, "onTryToReconnect()");
            //SDK 尝试重新连接服务器
        }

        @Override
        public void onConnectionRecovery() {
            Log.d(TAG, "onConnectionRecovery()");
            //SDK 与服务器的连接恢复
        }

        @Override
        public void onScreenCaptureStarted() {
            Log.d(TAG, "onScreenCaptureStarted()");
            //屏幕分享开始
        }

        @Override
        public void onScreenCapturePaused() {
            Log.d(TAG, "onScreenCapturePaused()");
            //屏幕分享暂停
        }

        @Override
        public void onScreenCaptureResumed() {
            Log.d(TAG, "onScreenCaptureResumed()");
            //屏幕分享恢复
        }

        @Override
        public void onScreenCaptureStoped(int reason) {
            Log.d(TAG, "onScreenCaptureStoped, reason: " + reason);
            //屏幕分享停止
        }

        @Override
        public void onRecvSEIMsg(String userId, byte[] message) {
            // The payload bytes are decoded with the platform default charset just for logging,
            // and the same is done for custom command messages.
            Log.d(TAG, "onRecvSEIMsg, userId: " + userId + ", data: " + new String(message));
            //收到 SEI 消息
        }

        @Override
        public void onRecvCustomCmdMsg(String userId, int cmdID, int seq, byte[] message) {
            Log.d(TAG, "onRecvCustomCmdMsg, userId: " + userId + ", cmdID: " + cmdID + ", seq: " + seq + ", message: " + new String(message));
            //收到自定义（CMD）消息
        }

        @Override
        public void onStreamConnectionChange(String userId, BRTCDef.BRTCStreamState state) {
            Log.d(TAG, "onStreamConnectionChange, userId: " + userId + ", state: " + state);
           //流连接状态变化回调
        }

        @Override
        public void onMissCustomCmdMsg(String userId, int cmdID, int errCode, int missed) {
            Log.d(TAG, "onMissCustomCmdMsg, userId: " + userId + ", cmdID: " + cmdID + ", errCode: " + errCode + ", missed: " + missed);
            //自定义（CMD）消息丢失回调
        }
    };

    @Override
    protected void onDestroy() {
        // Leaving the activity exits the room only when an engine still exists. Destroying the
        // engine is left to onExitRoom.
        if (engine != null) {
            engine.exitRoom();
        }
        super.onDestroy();
    }
}
