/*
 * Runs a single screen that joins a real-time room, publishes the local camera and microphone,
 * plays one remote user, and lets the user switch echo cancellation, automatic gain control and
 * noise suppression. A publish click checks the room ID and the numeric user ID, creates the
 * shared engine, and fetches a signature over HTTP; only after that does it enter the room. Engine
 * callbacks in brtcListener then start the preview, change the button labels and track remote
 * users. The spinner and the two switches can change the three audio settings at any time; setAEC,
 * setAGC and setANS send them to the engine as JSON whenever an engine exists, and joinRoom sends
 * them once more just before entering the room. Leaving goes through exitRoom, and its onExitRoom
 * callback destroys the shared engine and clears the views and state.
 */
package org.jaltavia.advancedaudioprocessing.ui;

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

import org.jaltavia.advancedaudioprocessing.R;
import org.jaltavia.commontools.AppLogger;
import org.jaltavia.commontools.DemoConstants;
import org.jaltavia.commontools.EditTextUtils;
import org.jaltavia.commontools.KeyCenter;
import org.jaltavia.commontools.LogView;
import org.jaltavia.commontools.logLinearLayout;
import org.jaltavia.sdk.BRTC;
import org.jaltavia.sdk.BRTCDef;
import org.jaltavia.sdk.BRTCDef.BRTCLogLevel;
import org.jaltavia.sdk.BRTCDef.BRTCVideoFillMode;
import org.jaltavia.sdk.BRTCDef.BRTCVideoStreamType;
import org.jaltavia.sdk.BRTCListener;
import org.jaltavia.sdk.BRTCVideoView;
import org.jaltavia.sdk.adapter.BRTCAdaptCanvas;
import org.jaltavia.sdk.model.output.BRTCStatistics;
import org.jaltavia.sdk.utils.AsyncHttpURLConnection;
import org.jaltavia.sdk.utils.AsyncHttpURLConnection.AsyncHttpEvents;

public class Audio3aActivity extends AppCompatActivity {
    private final static String TAG = Audio3aActivity.class.getSimpleName();

    /**
     * isPublish and isPlay decide what each button does on its next click. Engine callbacks set
     * them true when the first local or remote video frame arrives. Stop clicks, a remote user
     * leaving, or onExitRoom set them false.
     */
    private boolean isPublish = false;
    private boolean isPlay = false;
    private int checkEmoji = 0x2705;
    private int crossEmoji = 0x274C;
    private int roomConnectedEmoji = 0x1F7E2;
    private int roomDisconnectedEmoji = 0x1F534;
    /**
     * Remote user IDs in arrival order, with no duplicates. The play button always picks the first
     * entry, and onExitRoom empties the list.
     */
    private List<String> remoteUsers = new ArrayList<>();
    /**
     * ID of the remote user currently subscribed, empty until the first play click.
     * onFirstVideoFrame and onRemoteUserLeaveRoom compare against it.
     */
    private String playStreamId = "";
    private BRTCVideoStreamType videoStreamType = BRTCVideoStreamType.BRTCVideoStreamTypeBig;
    // width, height, fps, bitrate
    private static final int[] DEFAULT_SMALL_CONFIG = {320, 240, 15, 200};
    /**
     * Null until joinRoom and null again after onExitRoom. setAEC, setAGC, setANS, subscribe and
     * unsubscribe check for null, while the preview, publish and stop helpers expect it to be set.
     */
    private BRTC engine;

    private TextView tvTitle;
    private ImageView ivBack;

    LinearLayout preview;
    LinearLayout playView;
    /**
     * joinRoom's token callback creates both canvases and adds their views to preview and
     * playView, and onExitRoom removes them again.
     */
    BRTCVideoView previewCanvas;
    BRTCVideoView playCanvas;
    private EditText editRoomID;
    private EditText editUserID;
    private Button startPlayButton;
    private Button startPublishButton;

    private AppCompatSpinner echoCancelerSpinner;
    private SwitchMaterial autoGainControlSwitch;
    private SwitchMaterial noiseSuppressorSwitch;

    /**
     * Copied from the edit boxes on each start click, then read later by the token request,
     * enterRoom and the log lines.
     */
    private String roomID;
    private String userID;

    // 回声消除设置
    private int aecType;
    // 自动增益
    private boolean isAGC;
    // 噪声抑制
    private boolean isANS;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The light-status-bar flag exists only from API 23 (M), so it is applied only on those
        // versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }
        setContentView(R.layout.activity_audio3a);
        // Has to run before the set...Event calls, because they attach listeners to the views this
        // method looks up.
        bindView();
        requestPermission();
        setStartPublishButtonEvent();
        setStartPlayButtonEvent();
        setEchoCancelerSpinnerEvent();
        setAutoGainControlSwitchEvent();
        setNoiseSuppressorSwitchEvent();
        setLogComponent();
    }

    private void bindView() {
        ivBack = findViewById(R.id.iv_back);
        tvTitle = findViewById(R.id.tv_title);
        tvTitle.setText(R.string.audo_3a);
        editRoomID = findViewById(R.id.editRoomID);
        editUserID = findViewById(R.id.editUserID);
        startPlayButton = findViewById(R.id.startPlayButton);
        startPublishButton = findViewById(R.id.startPublishButton);
        preview = findViewById(R.id.PreviewView);
        playView = findViewById(R.id.PlayView);
        echoCancelerSpinner = findViewById(R.id.echoCancelerSpinner);
        autoGainControlSwitch = findViewById(R.id.autoGainControlSwitch);
        noiseSuppressorSwitch = findViewById(R.id.noiseSuppressorSwitch);
        // The back arrow only finishes the activity; onDestroy then calls exitRoom if an engine
        // exists.
        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void requestPermission() {
        String[] permissions = {
                Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO
        };
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // If either permission is not yet granted, both are requested together with request
            // code 101. Below API 23 nothing is asked at runtime.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED ||
                    ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(permissions, 101);
            }
        }
    }

    /**
     * Sets up the engine and starts an asynchronous token request. The room is entered only when
     * getToken's callback fires, so this method returns before the room is joined.
     */
    private void joinRoom() {
        engine = BRTC.sharedInstance(this);
        AppLogger.getInstance().callApi("CreateBRTCEngine");
        // initLogConfig reads the engine field, so it has to come after sharedInstance.
        initLogConfig();
        // The listener is attached before enterRoom so that onEnterRoom and the later callbacks
        // reach brtcListener.
        engine.setListener(brtcListener);
        // Builds {"brtc.global.config":{"api_url":...}} with the same base URL the token request
        // uses, and passes it to the engine as a JSON string.
        JsonObject api = new JsonObject();
        api.addProperty("api_url", DemoConstants.API_URL);
        JsonObject globalConfig = new JsonObject();
        globalConfig.add("brtc.global.config", api);
        engine.callExperimentalAPI(globalConfig.toString());
        engine.enableAudioVolumeEvaluation(200);
        BRTCDef.BRTCNetworkQosParam networkQosParam = new BRTCDef.BRTCNetworkQosParam(BRTCDef.BRTCVideoQosPreference.BRTCVideoQosPreferenceClear, 1);
        engine.setNetworkQosParam(networkQosParam);
        getToken(uSig -> {
            // onExitRoom may release the engine while the HTTP request is still running; this
            // check skips the join in that case.
            if (engine != null) {
                // 没有设定 ECHOACANCELTYPE 默认为 0（不使用回声消除）
                setAEC();
                // Before joining, the spinner and switches only stored their choices in fields,
                // because the setters do nothing while engine is null. They are applied here,
                // before enterRoom.
                setAGC();
                setANS();
                BRTCDef.BRTCParams params = new BRTCDef.BRTCParams("YOUR_APP_ID", roomID, new BRTCDef.BRTCUser(userID), uSig);
                engine.enterRoom(params);
                // View creation is posted to the UI thread with runOnUiThread. It therefore runs
                // after enterRoom has been issued, not inside this callback.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        previewCanvas = new BRTCAdaptCanvas(getApplicationContext());
                        previewCanvas.setRenderMode(BRTCVideoFillMode.BRTCVideoFillMode_Fill);
                        // Both canvases use fill mode and overlay Z order. startLocalPreView
                        // renders into previewCanvas, and subscribe passes playCanvas to
                        // startRemoteView.
                        previewCanvas.setZOrderMediaOverlay(true);
                        preview.addView(previewCanvas.getView());

                        playCanvas = new BRTCAdaptCanvas(getApplicationContext());
                        playCanvas.setRenderMode(BRTCVideoFillMode.BRTCVideoFillMode_Fill);
                        playCanvas.setZOrderMediaOverlay(true);
                        playView.addView(playCanvas.getView());
                    }
                });
            }
        });
        // Logged right after the token request is sent, before the room is actually entered.
        AppLogger.getInstance().callApi("joinRoom: %s", roomID);
    }

    /**
     * Maps a stored level of 0 to 4 onto Verbose, Debug, Info, Warn or Error. Any other value,
     * including the default 6, leaves BRTCLogLevelNone.
     */
    private void initLogConfig() {
        BRTCLogLevel level = BRTCLogLevel.BRTCLogLevelNone;
        SharedPreferences sp = getSharedPreferences("brtc_log_config", Context.MODE_PRIVATE);
        int level_i = sp.getInt("level", 6);
        switch (level_i) {
            case 0: level = BRTCLogLevel.BRTCLogLevelVerbose; break;
            case 1: level = BRTCLogLevel.BRTCLogLevelDebug; break;
            case 2: level = BRTCLogLevel.BRTCLogLevelInfo; break;
            case 3: level = BRTCLogLevel.BRTCLogLevelWarn; break;
            case 4: level = BRTCLogLevel.BRTCLogLevelError; break;
        }
        engine.setLogLevel(level);
        // A log directory is set for every stored level except 6. So a stored 5 gives level None
        // but still a directory, and a stored 2 gives Info plus the directory under the app's
        // external files dir.
        if (level_i != 6) {
            String logDir = this.getExternalFilesDir(null).getAbsolutePath() + "/bjyLogFile/log/brtc";
            engine.setLogDirPath(logDir);
        }
        // Console output is a separate flag in the same preferences file and is off when the key
        // is absent.
        boolean enableConsole = sp.getBoolean("enableConsole", false);
        engine.setConsoleEnabled(enableConsole);
    }

    /**
     * Posts a JSON body with user_id, app_id, room_id and duration to the token endpoint, with a
     * bearer header built from KeyCenter.appSign, and passes the returned signature to callBack.
     */
    private void getToken(RequestCallBack<String> callBack) {
        JsonObject params = new JsonObject();
        // userID parses as an int: the click handler refuses any other text.
        params.addProperty("user_id", Integer.valueOf(userID));
        params.addProperty("app_id", KeyCenter.appID);
        params.addProperty("room_id", roomID);
        // 60 * 60 * 4 evaluates to 14400.
        params.addProperty("duration", 60 * 60 * 4);
        Gson gson = new GsonBuilder().disableHtmlEscaping().create();
        String message = gson.toJson(params);
        // The connection is only configured here. Nothing is sent until send() runs below, after
        // the content type and authorization header are set.
        AsyncHttpURLConnection connection = new AsyncHttpURLConnection(AsyncHttpURLConnection.HTTPMETHOD.POST, DemoConstants.API_URL + "/api/auth/service/token", message, new AsyncHttpEvents() {
            @Override
            public void onHttpError(Exception error) {
                // An HTTP error only writes a log line. callBack is not called, so this joinRoom
                // attempt never reaches enterRoom.
                Log.d(TAG, "onHttpError(): jsonObject " + error.toString());
            }

            @Override
            public void onHttpComplete(String response) {
                JsonElement jsonResponse = new JsonParser().parse(response);
                // When the parsed response is not a JSON object, nothing more happens and callBack
                // is not called.
                if (jsonResponse != null && jsonResponse.isJsonObject()) {
                    JsonObject jsonObject = jsonResponse.getAsJsonObject();
                    Log.d(TAG, "onHttpComplete()");
                    JsonObject data = jsonObject.getAsJsonObject("data");
                    // Expects {"data":{"u_sig":"..."}}. If data or u_sig is absent, the fixed text
                    // "token is null" is passed on as the signature, and enterRoom still runs with
                    // it.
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
        connection.setAuthorization("Bearer " + KeyCenter.appSign);
        connection.send();
    }

    /**
     * Engine callbacks. Only room enter/exit, remote enter/leave and the first-video-frame events
     * change state; the others only log or do nothing.
     */
    private final BRTCListener brtcListener = new BRTCListener() {
        @Override
        public void onEnterRoom(long result) {
            Log.d(TAG, "onEnterRoom, result: " + result);
            // Starts preview and audio capture first, then unmutes local video and audio. The
            // result code is only logged, so both steps run for any result.
            startLocalPreView();
            publish();
        }

        @Override
        public void onExitRoom(int reason) {
            Log.d(TAG, "onExitRoom, reason: " + reason);
            // The listener is detached before destroySharedInstance. The field is then nulled,
            // which turns the engine-guarded helpers into no-ops and makes the next start click
            // create a fresh instance.
            if (engine != null) {
                engine.setListener(null);
                BRTC.destroySharedInstance();
                engine = null;
            }
            AppLogger.getInstance().callApi("Exit Room:%s", roomID);
            // Resets whichever button is still marked active, then removes both canvases and
            // clears the remote users. The next join therefore starts with empty containers and an
            // empty list.
            if (isPublish) {
                startPublishButton.setText(getString(R.string.start_publishing));
                isPublish = false;
            }
            if (isPlay) {
                startPlayButton.setText(getString(R.string.start_playing));
                isPlay = false;
            }
            preview.removeAllViews();
            playView.removeAllViews();
            remoteUsers.clear();
        }

        @Override
        public void onRemoteUserEnterRoom(String userId) {
            Log.d(TAG, "onRemoteUserEnterRoom: " + userId);
            // The contains check keeps the list free of duplicates when the same user is reported
            // twice.
            if (!remoteUsers.contains(userId)) {
                remoteUsers.add(userId);
            }
        }

        @Override
        public void onRemoteUserLeaveRoom(String userId, int reason) {
            Log.d(TAG, "onRemoteUserLeaveRoom, userId: " + userId + ", reason: " + reason);
            if (remoteUsers.contains(userId)) {
                remoteUsers.remove(userId);
            }
            // If the user who left is the one being played, the subscription is dropped and the
            // play button reset. Any other leaving user is only removed from the list.
            if (isPlay) {
                if (userId.equals(playStreamId)) {
                    unsubscribe();
                    startPlayButton.setText(getResources().getString(R.string.start_playing));
                    isPlay = false;
                }
            }
        }

        @Override
        public void onFirstVideoFrame(String userId, int streamType, int width, int height) {
            Log.d(TAG, "onFirstVideoFrame, userId: " + userId + ", streamType: " + streamType + ", width: " + width + ", height: " + height);
            // Only a frame from the subscribed user marks playback as active, and userId is
            // null-checked before the comparison.
            if (userId != null && userId.equals(playStreamId)) {
                startPlayButton.setText(getEmojiStringByUnicode(checkEmoji) + getResources().getString(R.string.stop_playing));
                isPlay = true;
            }
        }

        @Override
        public void onSendFirstLocalVideoFrame(int type) {
            Log.d(TAG, "onSendFirstLocalVideoFrame, type: " + type);
            // Returns without changing the button when the userID text equals the reported type
            // written in decimal; for example, userID "0" with type 0.
            if (userID.equals(type +"")) {
                return;
            }
            // Publishing counts as started only here, not at the click. Until this runs, isPublish
            // stays false and the button still takes the join branch.
            startPublishButton.setText(getEmojiStringByUnicode(checkEmoji) + getString(R.string.stop_publishing));
            isPublish = true;
        }
        @Override
        public void onSendFirstLocalAudioFrame() {
            Log.d(TAG, "onSendFirstLocalAudioFrame()");
        }

        @Override
        public void onFirstAudioFrame(String userId) {
            Log.d(TAG, "onFirstAudioFrame, userId: " + userId);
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
        public void onError(int errCode, String errMsg, Bundle extraInfo) {
            Log.d(TAG, "onError, errCode: " + errCode + ", errMsg: " + errMsg);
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
        public void onStatistics(BRTCStatistics brtcStatistics) {
        }

        @Override
        public void onUserVoiceVolume(ArrayList<BRTCDef.BRTCVolumeInfo> userVolumes, int totalVolume) {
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
            // new String(data) decodes the bytes with the platform default charset, and only for
            // the log line.
            Log.d(TAG, "onRecvSEIMsg, userId: " + userId + ", data: " + new String(data));
        }

        @Override
        public void onRecvCustomCmdMsg(String userId, int cmdID, int seq, byte[] message) {
            Log.d(TAG, "onRecvCustomCmdMsg, userId: " + userId + ", cmdID: " + cmdID + ", seq: " + seq + ", message: " + new String(message));
        }

        @Override
        public void onStreamConnectionChange(String userId, BRTCDef.BRTCStreamState brtcStreamState) {
            Log.d(TAG, "onStreamConnectionChange, userId: " + userId + ", state: " + brtcStreamState);
        }

        @Override
        public void onMissCustomCmdMsg(String userId, int cmdID, int errCode, int missed) {
            Log.d(TAG, "onMissCustomCmdMsg, userId: " + userId + ", cmdID: " + cmdID + ", errCode: " + errCode + ", missed: " + missed);
        }

    };
    /**
     * Static launcher for opening this activity from another Activity.
     */
    public static void actionStart(Activity activity) {
        Intent intent = new Intent(activity, Audio3aActivity.class);
        activity.startActivity(intent);
    }

    /**
     * Single-method callback that lets getToken return the signature asynchronously; joinRoom
     * passes a lambda.
     */
    private interface RequestCallBack<T> {
        void result(T result);
    }

    private void setStartPublishButtonEvent() {
        startPublishButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Start branch. The room and user IDs are read fresh on each start. Both must be
                // non-empty, and userID must pass EditTextUtils.isIntText, before joinRoom runs.
                if (!isPublish) {
                    roomID = editRoomID.getText().toString().trim();
                    userID = editUserID.getText().toString().trim();
                    if (TextUtils.isEmpty(roomID) || TextUtils.isEmpty(userID)) {
                        Toast.makeText(Audio3aActivity.this, "intput is null!", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    if (!EditTextUtils.isIntText(userID)) {
                        Toast.makeText(Audio3aActivity.this, "userID is not a number!", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    joinRoom();
                    AppLogger.getInstance().callApi("Start Publishing Stream:%s", userID);
                } else {

                    // Stop branch order: local media is muted and capture stopped while the engine
                    // still exists, playback is stopped through the play button's own handler, and
                    // then exitRoom is called. Its onExitRoom callback releases the engine.
                    unpublish();
                    stopLocalPreView();
                    AppLogger.getInstance().callApi(
                            "Stop Publishing Stream:%s", userID);
                    startPublishButton
                            .setText(getResources().getString(R.string.start_publishing));
                    isPublish = false;
                    if (isPlay) {
                        // performClick runs the play button's stop branch synchronously, so the
                        // remote user is unsubscribed before the room is left.
                        startPlayButton.performClick();
                    }
                    // This branch runs only after onSendFirstLocalVideoFrame has set isPublish.
                    // That needs a live engine, and onExitRoom clears the flag when it releases
                    // the engine.
                    engine.exitRoom();
                }
            }
        });
    }

    private void setStartPlayButtonEvent() {
        startPlayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Does nothing when no remote user is known. Otherwise it picks the earliest user
                // still in the list; for example, if users "12" and then "34" entered, it picks
                // "12".
                if (!isPlay) {
                    if (remoteUsers.isEmpty()) {
                        return;
                    }
                    playStreamId = remoteUsers.get(0);
                    // isPlay is not set here. onFirstVideoFrame sets it once a frame from
                    // playStreamId arrives, so the button keeps its start label until then.
                    subscribe();
                    AppLogger.getInstance().callApi(
                            "Start Playing Stream:%s", playStreamId);
                } else {
                    unsubscribe();
                    AppLogger.getInstance().callApi(
                            "Stop Playing Stream:%s", playStreamId);
                    startPlayButton.setText(getResources().getString(R.string.start_playing));
                    isPlay = false;
                }
            }
        });
    }

    private void setEchoCancelerSpinnerEvent() {
        echoCancelerSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The chosen entry is matched by its text in R.array.echocanceler. An entry that
                // matches none of the cases leaves aecType unchanged, but setAEC still resends the
                // current value.
                String[] spinnerArray = getResources().getStringArray(R.array.echocanceler);
                switch (spinnerArray[position]) {
                    case "built-in":
                        aecType = 1;
                        AppLogger.getInstance().callApi("Select auto echo canceler:built-in");
                        break;
                    case "DAAEC":
                        aecType = 2;
                        AppLogger.getInstance().callApi("Select auto echo canceler:DAAEC");
                        break;
                    case "关闭":
                        aecType = 0;
                        AppLogger.getInstance().callApi("Select auto echo canceler:关闭");
                    default:
                        break;
                }
                // Applied at once if an engine exists. Otherwise only aecType changes, and
                // joinRoom applies it before entering the room.
                setAEC();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    /**
     * Sends one audio-config JSON. For example, aecType 2 gives
     * {"brtc.audio.config":{"aec":false,"daaec":true,"builtInaec":false}}, and any value other
     * than 0, 1 or 2 sends an empty inner object.
     */
    private void setAEC() {
        if (engine != null) {
            JsonObject obj = new JsonObject();
            if (aecType == 0) {
                obj.addProperty("aec", false);
                obj.addProperty("daaec", false);
                obj.addProperty("builtInaec", false);
            } else if (aecType == 1) {
                obj.addProperty("aec", true);
                obj.addProperty("daaec", false);
                obj.addProperty("builtInaec", true);
            } else if (aecType == 2) {
                obj.addProperty("aec", false);
                obj.addProperty("daaec", true);
                obj.addProperty("builtInaec", false);
            }
            JsonObject echoCanceler = new JsonObject();
            echoCanceler.add("brtc.audio.config", obj);
            engine.callExperimentalAPI(echoCanceler.toString());
        }
    }

    private void setAutoGainControlSwitchEvent() {
        autoGainControlSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                isAGC = isChecked;
                AppLogger.getInstance().callApi("Switch auto gain control:%s", isChecked);
                setAGC();
            }
        });
    }

    /**
     * Sends agc and builtInagc with the same value; switching on gives
     * {"brtc.audio.config":{"agc":true,"builtInagc":true}}. Without an engine it does nothing, and
     * the value waits in isAGC.
     */
    private void setAGC() {
        if (engine != null) {
            JsonObject obj = new JsonObject();
            obj.addProperty("agc", isAGC);
            obj.addProperty("builtInagc", isAGC);
            JsonObject autoGainControl = new JsonObject();
            autoGainControl.add("brtc.audio.config", obj);
            engine.callExperimentalAPI(autoGainControl.toString());
        }
    }

    private void setNoiseSuppressorSwitchEvent() {
        noiseSuppressorSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                isANS = isChecked;
                AppLogger.getInstance().callApi("Switch noise suppressor:%s", isChecked);
                setANS();
            }
        });
    }

    /**
     * Same shape as setAGC, with the keys ns and builtInans both taking isANS.
     */
    private void setANS() {
        if (engine != null) {
            JsonObject obj = new JsonObject();
            obj.addProperty("ns", isANS);
            obj.addProperty("builtInans", isANS);
            JsonObject noiseSuppressor = new JsonObject();
            noiseSuppressor.add("brtc.audio.config", obj);
            engine.callExperimentalAPI(noiseSuppressor.toString());
        }
    }

    /**
     * Called from onEnterRoom. It renders into previewCanvas, which joinRoom's UI-thread runnable
     * creates.
     */
    private void startLocalPreView() {
        engine.startLocalPreview(true, previewCanvas);
        engine.startLocalAudio(BRTCDef.BRTCAudioQuality.BRTCAudioQualityDefault);
    }

    /**
     * publish and unpublish only change the mute state of local video and audio. The preview
     * helpers start and stop the capture itself.
     */
    private void publish() {
        engine.muteLocalVideo(false);
        engine.muteLocalAudio(false);
    }

    private void unpublish() {
        engine.muteLocalVideo(true);
        engine.muteLocalAudio(true);
    }

    private void stopLocalPreView() {
        engine.stopLocalPreview();
        engine.stopLocalAudio();
    }

    /**
     * Unmutes the chosen user's audio and video and renders the big stream into playCanvas.
     * unsubscribe reverses the same three steps for the same playStreamId.
     */
    private void subscribe() {
        if (engine != null) {
            engine.muteRemoteAudio(playStreamId, false);
            engine.muteRemoteVideoStream(playStreamId, false);
            engine.startRemoteView(playStreamId, BRTCVideoStreamType.BRTCVideoStreamTypeBig, playCanvas);
        }
    }

    private void unsubscribe() {
        if (engine != null) {
            engine.muteRemoteAudio(playStreamId, true);
            engine.muteRemoteVideoStream(playStreamId, true);
            engine.stopRemoteView(playStreamId, BRTCVideoStreamType.BRTCVideoStreamTypeBig);
        }
    }

    /**
     * Character.toChars returns two chars (a surrogate pair) for code points above 0xFFFF, such as
     * 0x1F7E2, and one char otherwise. The String is therefore built from the returned array.
     */
    private String getEmojiStringByUnicode(int unicode) {
        return new String(Character.toChars(unicode));
    }

    /**
     * Tapping the log area opens a new LogView dialog through the support fragment manager, with
     * no tag.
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

    @Override
    protected void onDestroy() {
        // exitRoom leads to onExitRoom, which destroys the shared instance. With no engine, there
        // is no room to leave.
        if (engine != null) {
            engine.exitRoom();
        }
        super.onDestroy();
    }
}
