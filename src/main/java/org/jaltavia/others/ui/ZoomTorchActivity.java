/*
 * Demo screen that joins a real-time room through the BRTC engine, publishes the local camera and
 * microphone, plays one remote user, and offers camera torch, front or rear switching and zoom.
 * Pressing publish checks the two inputs, creates the shared engine, fetches a signature over HTTP
 * and only then enters the room. The listener's onEnterRoom starts the preview and unmutes, and
 * the first sent video frame sets isPublish and relabels the button. Playing needs a remote user
 * recorded by onRemoteUserEnterRoom and is confirmed by onFirstVideoFrame. Leaving the room tears
 * the engine down in onExitRoom, which resets the flags, views and user list.
 */
package org.jaltavia.others.ui;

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
import android.widget.SeekBar;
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
import org.jaltavia.others.R;
import org.jaltavia.sdk.BRTC;
import org.jaltavia.sdk.BRTCDef;
import org.jaltavia.sdk.BRTCListener;
import org.jaltavia.sdk.BRTCVideoView;
import org.jaltavia.sdk.adapter.BRTCAdaptCanvas;
import org.jaltavia.sdk.model.output.BRTCStatistics;
import org.jaltavia.sdk.utils.AsyncHttpURLConnection;

/**
 * Start it with actionStart. The two toggles, isPublish and isPlay, are set to true only by engine
 * callbacks once media flows, and cleared by the button handlers, onRemoteUserLeaveRoom or
 * onExitRoom.
 */
public class ZoomTorchActivity extends AppCompatActivity {
    private static final String TAG = ZoomTorchActivity.class.getSimpleName();
    private static final String SDK_APP_ID = "YOUR_SDK_APP_ID";

    /**
     * Null until the first publish press and nulled again in onExitRoom, so every handler that can
     * run outside a session checks it first.
     */
    private BRTC engine;
    /**
     * Both canvases are rebuilt on each join inside the token callback; their containers are
     * emptied in onExitRoom so a later join does not stack a second view.
     */
    BRTCVideoView previewCanvas;
    BRTCVideoView playCanvas;
    LinearLayout preview;
    LinearLayout playView;

    private EditText editUserID;
    private EditText editRoomID;
    private Button startPlayButton;
    private Button startPublishButton;
    private SwitchMaterial torchSwitch;
    private AppCompatSpinner cameraSpinner;
    private SeekBar zoomSeekBar;
    private TextView zoomLevel;

    private ImageView ivBack;
    private TextView tvTitle;

    private boolean isPublish = false;
    private boolean isPlay = false;
    private String userID;
    private String roomID;
    private boolean isFront = true;
    /**
     * Mirrors the torch switch even when no session is active; it reaches the camera only while
     * publishing.
     */
    private boolean enableTorch;
    /**
     * Always the seek bar progress plus one, so the smallest ratio sent is 1.
     */
    private int zoom = 1;

    /**
     * Code points turned into text by getEmojiStringByUnicode and prefixed to button labels.
     */
    private int checkEmoji = 0x2705;
    private int crossEmoji = 0x274C;
    private int roomConnectedEmoji  = 0x1F7E2;
    private int roomDisconnectedEmoji = 0x1F534;

    /**
     * Remote user IDs in arrival order, with no duplicates; the play button always picks the first
     * entry.
     */
    private List<String> remoteUsers = new ArrayList<>();
    /**
     * The remote user currently chosen for playing; callbacks compare against it to tell which
     * frames and departures belong to the played stream.
     */
    private String playStreamId = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The light status bar flag exists only from API 23, so older devices keep the default
        // bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {//API 23
            this.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }
        setContentView(R.layout.activity_zoom_torch);
        // Must run before the set*Event calls, which attach listeners to the fields it fills.
        bindView();
        requestPermission();
        setStartPublishButtonEvent();
        setStartPlayButtonEvent();
        setTorchEvent();
        setCameraEvent();
        setZoomEvent();
        setLogComponent();
    }

    private void bindView() {
        ivBack = findViewById(R.id.iv_back);
        tvTitle = findViewById(R.id.tv_title);
        tvTitle.setText(R.string.zoom_torch);
        editRoomID = findViewById(R.id.editRoomID);
        editUserID = findViewById(R.id.editUserID);
        startPlayButton = findViewById(R.id.startPlayButton);
        startPublishButton = findViewById(R.id.startPublishButton);
        preview = findViewById(R.id.PreviewView);
        playView = findViewById(R.id.PlayView);
        torchSwitch = findViewById(R.id.torchSwitch);
        cameraSpinner = findViewById(R.id.cameraSpinner);
        zoomSeekBar = findViewById(R.id.zoomSeekBar);
        zoomLevel = findViewById(R.id.zoomLevel);

        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * From API 23, asks for camera and microphone together when either one is missing; below that,
     * nothing is requested.
     */
    private void requestPermission() {
        String[] permissions = {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO};
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED ||
                    ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(permissions, 101);
            }
        }
    }

    private void joinRoom() {
        // Paired with destroySharedInstance in onExitRoom, so each publish after a stop gets a
        // fresh engine.
        engine = BRTC.sharedInstance(this);
        AppLogger.getInstance().callApi("CreateBRTCEngine");

        // Needs engine already assigned, since it sets log level, directory and console output on
        // it.
        initLogConfig();
        engine.setListener(brtcListener);

        // Builds {"brtc.global.config":{"api_url":...}} and hands it to the engine as a JSON
        // string.
        JsonObject api = new JsonObject();
        api.addProperty("api_url", DemoConstants.API_URL);
        JsonObject globalConfig = new JsonObject();
        globalConfig.add("brtc.global.config", api);
        engine.callExperimentalAPI(globalConfig.toString());

        engine.enableAudioVolumeEvaluation(200);

        BRTCDef.BRTCNetworkQosParam brtcNetworkQosParam = new BRTCDef.BRTCNetworkQosParam(BRTCDef.BRTCVideoQosPreference.BRTCVideoQosPreferenceClear,
                1);
        engine.setNetworkQosParam(brtcNetworkQosParam);

        // enterRoom runs only inside this callback. On an HTTP error, or a response that is not a
        // JSON object, result is never called, so the room is not entered and the button keeps its
        // start label.
        getToken(new RequestCallBack<String>() {
            @Override
            public void result(String uSig) {
                // The signature arrives later, and by then onExitRoom may have nulled engine, so
                // the room is entered only if it still exists.
                if (engine != null) {
                    BRTCDef.BRTCUser user = new BRTCDef.BRTCUser(userID);
                    BRTCDef.BRTCParams brtcParams = new BRTCDef.BRTCParams(SDK_APP_ID, roomID, user, uSig);
                    engine.enterRoom(brtcParams);

                    // Views must be created and attached on the UI thread, and this callback is
                    // not assumed to run there.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            previewCanvas = new BRTCAdaptCanvas(getApplicationContext());
                            previewCanvas.setRenderMode(BRTCDef.BRTCVideoFillMode.BRTCVideoFillMode_Fit);
                            previewCanvas.setZOrderMediaOverlay(true);
                            preview.addView(previewCanvas.getView());

                            playCanvas = new BRTCAdaptCanvas(getApplicationContext());
                            playCanvas.setRenderMode(BRTCDef.BRTCVideoFillMode.BRTCVideoFillMode_Fill);
                            playCanvas.setZOrderMediaOverlay(true);
                            playView.addView(playCanvas.getView());
                        }
                    });
                }
            }
        });
        // Logged right after the token request is sent, before the room is actually entered.
        AppLogger.getInstance().callApi("joinRoom: %s", roomID);
    }

    private void initLogConfig() {
        // Maps the stored level 0 to 4 onto Verbose to Error; any other value stays None. With no
        // saved value the default is 6, so logging is off and no directory is set.
        SharedPreferences sp = getSharedPreferences("brtc_log_config", MODE_PRIVATE);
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

        // Only 6 skips the log directory: a stored 5 still maps to None but sets the path, while 2
        // gives Info and sets the path.
        if (level != 6) {
            String path = this.getExternalFilesDir(null).getAbsolutePath() + "/bjyLogFile/log/brtc";
            engine.setLogDirPath(path);
        }

        boolean enableConsole = sp.getBoolean("enableConsole", false);
        engine.setConsoleEnabled(enableConsole);
    }

    /**
     * Single-method callback that hands the fetched signature back to joinRoom.
     */
    private interface RequestCallBack<T> {
        void result(T t);
    }

    /**
     * Posts user, app, room and duration as JSON to the token endpoint, authorized with
     * KeyCenter.appSign, and passes data.u_sig from the reply to the callback.
     */
    private void getToken(RequestCallBack<String> callBack) {
        JsonObject params = new JsonObject();
        // userID parses as an int: the click handler refuses any other text.
        params.addProperty("user_id", Integer.valueOf(userID));
        params.addProperty("app_id", KeyCenter.appID);
        params.addProperty("room_id", roomID);
        params.addProperty("duration", 14400);

        Gson gson = new GsonBuilder().disableHtmlEscaping().create();
        String message = gson.toJson(params);
        AsyncHttpURLConnection connection = new AsyncHttpURLConnection(AsyncHttpURLConnection.HTTPMETHOD.POST,
                DemoConstants.API_URL + "/api/auth/service/token", message, new AsyncHttpURLConnection.AsyncHttpEvents() {
            @Override
            public void onHttpError(Exception error) {
                Log.d(TAG, "onHttpError(): jsonObject " + error.toString());
            }

            @Override
            public void onHttpComplete(String response) {
                JsonElement jsonResponse = new JsonParser().parse(response);
                if (jsonResponse != null && jsonResponse.isJsonObject()) {
                    JsonObject jsonObject = jsonResponse.getAsJsonObject();
                    Log.d(TAG, "onHttpComplete()");
                    JsonObject data = jsonObject.getAsJsonObject("data");
                    if (data != null && data.get("u_sig") != null) {
                        String uSig = data.get("u_sig").getAsString();
                        callBack.result(uSig);
                    } else {
                        // When data or u_sig is absent, this literal text is passed on as the
                        // signature, so enterRoom still runs with it.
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
     * Entry point for other screens; no extras are passed, and room and user come from the edit
     * fields.
     */
    public static void actionStart(final Activity activity) {
        Intent intent = new Intent(activity, ZoomTorchActivity.class);
        activity.startActivity(intent);
    }

    private void setStartPublishButtonEvent() {
        startPublishButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The same button both starts and stops; isPublish, set only in
                // onSendFirstLocalVideoFrame, picks the branch.
                if (!isPublish) {
                    roomID = editRoomID.getText().toString().trim();
                    userID = editUserID.getText().toString().trim();
                    if (TextUtils.isEmpty(roomID) || TextUtils.isEmpty(userID)) {
                        Toast.makeText(ZoomTorchActivity.this, "intput is null!", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // Both checks return before joinRoom, so bad input leaves engine untouched.
                    if (!EditTextUtils.isIntText(userID)) {
                        Toast.makeText(ZoomTorchActivity.this, "userID is not a number!", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    joinRoom();
                    // Logged as started at once, while isPublish and the label change only when
                    // the first local video frame is sent.
                    AppLogger.getInstance().callApi("Start Publishing Stream:%s", userID);
                } else {
                    // Muting and stopping the preview happen while isPublish is still true, so the
                    // torch listener fired by stopLocalPreView can still switch the torch off.
                    unpublish();
                    stopLocalPreView();
                    AppLogger.getInstance().callApi("Stop Publishing Stream:%s", userID);
                    startPublishButton.setText(getResources().getString(R.string.start_publishing));
                    isPublish = false;
                    // performClick runs the play handler's stop branch while engine is still live,
                    // so unsubscribe reaches it before the room is left.
                    if (isPlay) {
                        startPlayButton.performClick();
                    }
                    // Actual teardown, including destroying the engine, happens later in
                    // onExitRoom.
                    engine.exitRoom();
                }
            }
        });
    }

    private void setStartPlayButtonEvent() {
        startPlayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isPlay) {
                    // Ignored without feedback until some remote user has entered the room.
                    if (remoteUsers.isEmpty()) {
                        return;
                    }
                    // The earliest arrival still in the room; a user who left was already removed.
                    playStreamId = remoteUsers.get(0);
                    subscribe();
                    AppLogger.getInstance().callApi("Start Playing Stream:%s", playStreamId);
                } else {
                    // isPlay is cleared right away here, while starting waits for
                    // onFirstVideoFrame.
                    unsubscribe();
                    AppLogger.getInstance().callApi("Stop Playing Stream:%s", playStreamId);
                    startPlayButton.setText(getResources().getString(R.string.start_playing));
                    isPlay = false;
                }
            }
        });
    }

    private void setTorchEvent() {
        torchSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                enableTorch = isChecked;
                if (isChecked) {
                    AppLogger.getInstance().callApi("Switch torch: 开");
                } else {
                    AppLogger.getInstance().callApi("Switch torch: 关");
                }
                // Sent to the camera only while publishing; otherwise only enableTorch records the
                // choice.
                if (engine != null && isPublish) {
                    engine.getDeviceManager().enableCameraTorch(enableTorch);
                }
            }
        });
    }

    private void setCameraEvent() {
        cameraSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Matches on the option text rather than its position; text matching neither case
                // leaves isFront unchanged but still calls switchCamera.
                String[] options = getResources().getStringArray(R.array.cameraSwitch);
                switch (options[position]) {
                    case "前置":
                        isFront = true;
                        AppLogger.getInstance().callApi("Switch camera: 前置");
                        break;
                    case "后置":
                        isFront = false;
                        AppLogger.getInstance().callApi("Switch camera: 后置");
                        break;
                    default:
                        break;
                }
                if (engine != null && isPublish) {
                    // Unchecking first fires the torch listener when the switch was on, and since
                    // isPublish is true it sends enableCameraTorch(false) before the camera
                    // changes.
                    torchSwitch.setChecked(false);
                    engine.getDeviceManager().switchCamera(isFront);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    private void setZoomEvent() {
        zoomSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                Log.d(TAG, "onStopTrackingTouch: " + seekBar.getProgress());
                // Progress 0 gives zoom 1 and progress 3 gives 4. The value is applied only when
                // the drag ends, and whenever engine exists, even before publishing.
                zoom = seekBar.getProgress() + 1;
                zoomLevel.setText(String.valueOf(zoom));
                if (engine != null) {
                    engine.getDeviceManager().setCameraZoomRatio(zoom);
                }
            }
        });
    }

    /**
     * Uses previewCanvas from the token callback and isFront, so the camera chosen in the spinner
     * before joining is the one that opens.
     */
    private void startLocalPreView() {
        engine.startLocalPreview(isFront, previewCanvas);
        engine.startLocalAudio(BRTCDef.BRTCAudioQuality.BRTCAudioQualityDefault);
    }

    /**
     * Publishing and unpublishing are done only by unmuting and muting local audio and video; no
     * separate stream call is made.
     */
    private void publish() {
        engine.muteLocalVideo(false);
        engine.muteLocalAudio(false);
    }

    private void unpublish() {
        engine.muteLocalVideo(true);
        engine.muteLocalAudio(true);
    }

    /**
     * Unchecking the torch first lets its listener switch the light off while the engine still
     * runs.
     */
    private void stopLocalPreView() {
        torchSwitch.setChecked(false);
        engine.stopLocalPreview();
        engine.stopLocalAudio();
    }

    /**
     * Unmutes the chosen user's audio and video, then renders its big stream into playCanvas.
     */
    private void subscribe() {
        if (engine != null) {
            engine.muteRemoteAudio(playStreamId, false);
            engine.muteRemoteVideoStream(playStreamId, false);
            engine.startRemoteView(playStreamId, BRTCDef.BRTCVideoStreamType.BRTCVideoStreamTypeBig, playCanvas);
        }
    }

    /**
     * Reverses subscribe for the same playStreamId, so that field must not change between the two
     * calls.
     */
    private void unsubscribe() {
        if (engine != null) {
            engine.muteRemoteAudio(playStreamId, true);
            engine.muteRemoteVideoStream(playStreamId, true);
            engine.stopRemoteView(playStreamId, BRTCDef.BRTCVideoStreamType.BRTCVideoStreamTypeBig);
        }
    }

    /**
     * Character.toChars gives one char for a code point up to 0xFFFF, such as 0x2705, and a
     * surrogate pair of two chars above that, such as 0x1F7E2.
     */
    private String getEmojiStringByUnicode(int unicode) {
        return new String(Character.toChars(unicode));
    }

    /**
     * Engine callbacks drive the session state: entering starts media, first frames set the
     * toggles, and exiting destroys the engine.
     */
    private final BRTCListener brtcListener = new BRTCListener() {
        @Override
        public void onEnterRoom(long result) {
            Log.d(TAG, "onEnterRoom, result: " + result);
            // Preview and unmuting start whatever result value is reported.
            startLocalPreView();
            publish();
        }

        @Override
        public void onExitRoom(int reason) {
            Log.d(TAG, "onExitRoom, reason: " + reason);
            // Detaches this listener before destroying the shared instance, so the next publish
            // press builds a new engine with sharedInstance.
            if (engine != null) {
                engine.setListener(null);
                BRTC.destroySharedInstance();
                engine = null;
            }
            AppLogger.getInstance().callApi("Exit Room:%s", roomID);
            if (isPublish) {
                startPublishButton.setText(getString(R.string.start_publishing));
                isPublish = false;
            }
            if (isPlay) {
                startPlayButton.setText(getString(R.string.start_playing));
                isPlay = false;
            }
            // Removes the canvases so the next join starts with empty containers.
            preview.removeAllViews();
            playView.removeAllViews();
            remoteUsers.clear();
        }

        @Override
        public void onRemoteUserEnterRoom(String userId) {
            Log.d(TAG, "onRemoteUserEnterRoom: " + userId);
            // The check keeps duplicates out when a user is reported entering twice.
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
            // If the user being played leaves, play is stopped and reset; departures of other
            // users only shrink the list.
            if (isPlay && userId.equals(playStreamId)) {
                unsubscribe();
                startPlayButton.setText(getResources().getString(R.string.start_playing));
                isPlay = false;
            }
        }

        @Override
        public void onError(int errCode, String errMsg, Bundle extraInfo) {
            Log.d(TAG, "onError, errCode: " + errCode + ", errMsg: " + errMsg);
        }

        @Override
        public void onSendFirstLocalVideoFrame(int type) {
            Log.d(TAG, "onSendFirstLocalVideoFrame, type: " + type);
            // When userID's text equals the type number, for example userID "0" with type 0, the
            // method returns early and the button keeps its start label.
            if(userID.equals(""+type)) {
                return;
            }
            startPublishButton.setText(getEmojiStringByUnicode(checkEmoji) + getString(R.string.stop_publishing));
            isPublish = true;
        }

        @Override
        public void onSendFirstLocalAudioFrame() {
            Log.d(TAG, "onSendFirstLocalAudioFrame()");
        }

        @Override
        public void onFirstVideoFrame(String userId, int streamType, int width, int height) {
            Log.d(TAG, "onFirstVideoFrame, userId: " + userId + ", streamType: " + streamType + ", width: " + width + ", height: " + height);
            // Only frames from the chosen playStreamId confirm play; frames from other remote
            // users are only logged.
            if (userId != null && userId.equals(playStreamId)) {
                startPlayButton.setText(getEmojiStringByUnicode(checkEmoji) + getResources().getString(R.string.stop_playing));
                isPlay = true;
            }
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
        public void onStatistics(BRTCStatistics brtcStatistics) {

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
            // new String uses the platform default charset, so non-text payloads log as garbled
            // text.
            Log.d(TAG, "onRecvSEIMsg, userId: " + userId + ", data: "+ new String(data));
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
     * Tapping the hidden log area opens a LogView dialog over this screen.
     */
    private void setLogComponent() {
        logLinearLayout logHiddenView = findViewById(R.id.logView);
        logHiddenView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LogView logview = new LogView(getApplicationContext());
                logview.show(getSupportFragmentManager(), null);
            }
        });
    }

    @Override
    protected void onDestroy() {
        // A session in progress is left here, and onExitRoom then releases the engine; if no room
        // was ever joined, engine is null and nothing is sent.
        if (engine != null) {
            engine.exitRoom();
        }
        super.onDestroy();
    }
}
