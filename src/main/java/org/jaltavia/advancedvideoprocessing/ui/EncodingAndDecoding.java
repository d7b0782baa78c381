/*
 * Runs a one-screen video call demo: it joins a room, publishes the local camera and microphone,
 * and plays the first remote user, with switches for hardware coding, codec, simulcast and the
 * remote stream size. The publish button validates the room and user ids, then joinRoom builds the
 * engine and fetches a signature over HTTP, and the signature callback enters the room. Most state
 * changes come back through brtcListener: entering the room starts preview and publishing,
 * first-frame callbacks set isPublish and isPlay, and onExitRoom destroys the engine and clears
 * every view and list. The remaining handlers only edit fields that joinRoom, publish or the play
 * path read later.
 */
package org.jaltavia.advancedvideoprocessing.ui;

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

import org.jaltavia.advancedvideoprocessing.R;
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

public class EncodingAndDecoding extends AppCompatActivity {

    /**
     * Log tag used by every Log.d call in this class and its listener.
     */
    private final static String TAG = EncodingAndDecoding.class.getSimpleName();

    private ImageView ivBack;
    private TextView tvTitle;

    private EditText editRoomID;
    private EditText editUserID;

    private Button startPlayButton;
    private Button startPublishButton;

    private SwitchMaterial hardEncodeSwitch;
    private AppCompatSpinner encodeTypeSpinner;
    private SwitchMaterial simulcastSwitch;
    private AppCompatSpinner subscribeTypeSpinner;

    /**
     * Containers for the two render canvases; joinRoom adds a canvas to each and onExitRoom
     * empties both.
     */
    LinearLayout preview;
    LinearLayout playView;
    /**
     * Built in joinRoom after the signature arrives, so these stay null until the first join and
     * are rebuilt on each later join.
     */
    BRTCVideoView previewCanvas;
    BRTCVideoView playCanvas;

    private String roomID;
    private String userID;

    /**
     * Set true only in onSendFirstLocalVideoFrame and false on stop or exit; the publish button
     * uses it to choose between joining and leaving.
     */
    private boolean isPublish = false;
    private boolean isPlay = false;
    /**
     * Read only in joinRoom, so a switch change reaches the engine at the next join, not during a
     * call.
     */
    private boolean isHardwareEncode;
    /**
     * Starts true, matching the default state the simulcast switch is expected to show; publish
     * passes it to enableEncSmallVideoStream.
     */
    private boolean enableSimulcast = true;
    /**
     * 0 for H264 and 1 for VP8, set by the codec spinner and sent as codec_name each time publish
     * runs.
     */
    private int encodeType;

    private final int checkEmoji = 0x2705;
    private final int crossEmoji = 0x274C;
    private final int roomConnectedEmoji = 0x1F7E2;
    private final int roomDisconnectedEmoji = 0x1F534;

    /**
     * Remote user ids in arrival order, with no duplicates; the play button always picks the first
     * entry.
     */
    private List<String> remoteUsers = new ArrayList<>();
    /**
     * Id of the remote user being played; onFirstVideoFrame and onRemoteUserLeaveRoom compare
     * incoming ids against it.
     */
    private String playStreamId = "";
    private BRTCDef.BRTCVideoStreamType videoStreamType = BRTCDef.BRTCVideoStreamType.BRTCVideoStreamTypeBig;
    /**
     * Width, height, fps and bandwidth for the small simulcast stream, in the order initParams
     * copies them.
     */
    private final static int[] DEFAULT_SMALL_CONFIG = {320, 240, 15, 200};
    private BRTCDef.BRTCVideoEncParam smallVideoEncParam = new BRTCDef.BRTCVideoEncParam();

    /**
     * Null before the first join and again after onExitRoom; several helpers check it before use.
     */
    private BRTC engine;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The light status bar flag is only available from API 23.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }

        setContentView(R.layout.activity_encoding_and_decoding);

        bindView();

        // Runs before any handler is wired, so smallVideoEncParam is filled before publish can
        // pass it to the engine.
        initParams();

        requestPermission();

        setStartPublishButtonEvent();
        setStartPlayButtonEvent();

        setHardEncodeDecodeSwitchEvent();
        setEncodeTypeSpinnerEvent();
        setSimulcastSwitchEvent();
        setSubscribeTypeSpinnerEvent();

        setLogComponent();
    }

    private void bindView() {
        ivBack = findViewById(R.id.iv_back);
        tvTitle = findViewById(R.id.tv_title);
        tvTitle.setText(R.string.video_encode_decode);

        editRoomID = findViewById(R.id.editRoomID);
        editUserID = findViewById(R.id.editUserID);

        startPlayButton = findViewById(R.id.startPlayButton);
        startPublishButton = findViewById(R.id.startPublishButton);

        preview = findViewById(R.id.PreviewView);
        playView = findViewById(R.id.PlayView);

        hardEncodeSwitch = findViewById(R.id.hardEncodeSwitch);
        encodeTypeSpinner = findViewById(R.id.encodeTypeSpinner);
        simulcastSwitch = findViewById(R.id.simulcastSwitch);
        subscribeTypeSpinner = findViewById(R.id.subscribeTypeSpinner);

        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void initParams() {
        smallVideoEncParam.width = DEFAULT_SMALL_CONFIG[0];
        smallVideoEncParam.height = DEFAULT_SMALL_CONFIG[1];
        smallVideoEncParam.fps = DEFAULT_SMALL_CONFIG[2];
        smallVideoEncParam.bandWidth = DEFAULT_SMALL_CONFIG[3];
        smallVideoEncParam.resolutionMode = BRTCDef.BRTCVideoResolutionMode.BRTCVideoResolutionModePortrait;
    }

    private void requestPermission() {
        // 101 is the request code; no result callback in this class reads it.
        String permissions[] = {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO};
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // The request is made if either camera or microphone access is missing.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED ||
                    ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(permissions, 101);
            }
        }
    }

    private void joinRoom() {
        // Takes the engine as a shared instance; onExitRoom later destroys it with
        // destroySharedInstance and clears this field.
        engine = BRTC.sharedInstance(this);
        AppLogger.getInstance().callApi("CreateBRTCEngine");
        // Logging is set up right after creation, before the listener and the other calls, so
        // their output follows the stored settings.
        initLogConfig();
        engine.setListener(brtcListener);
        // The experimental API takes a JSON string; this one nests the server URL under
        // brtc.global.config.
        JsonObject apiUrl = new JsonObject();
        apiUrl.addProperty("api_url", DemoConstants.API_URL);
        JsonObject globalConfig = new JsonObject();
        globalConfig.add("brtc.global.config", apiUrl);
        engine.callExperimentalAPI(globalConfig.toString());
        // Sends the hardware switch value under brtc.video.params, so it applies from this join
        // onward.
        JsonObject videoParams = new JsonObject();
        videoParams.addProperty("hardware_encode_decode", isHardwareEncode);
        JsonObject videoConfig = new JsonObject();
        videoConfig.add("brtc.video.params", videoParams);
        engine.callExperimentalAPI(videoConfig.toString());
        engine.enableAudioVolumeEvaluation(200);

        engine.setNetworkQosParam(new BRTCDef.BRTCNetworkQosParam(BRTCDef.BRTCVideoQosPreference.BRTCVideoQosPreferenceClear,
                1));
        // The lambda runs when the HTTP reply arrives; the engine null check skips entering the
        // room if the call was already torn down by then.
        getToken(uSig -> {
            if (engine != null) {
                BRTCDef.BRTCParams brtcParams = new BRTCDef.BRTCParams("YOUR_SDK_APP_ID", roomID, new BRTCDef.BRTCUser(userID), uSig);
                engine.enterRoom(brtcParams);
                // View creation is posted to the UI thread since the callback may come from the
                // HTTP worker. The canvases must exist before onEnterRoom starts the local preview
                // on previewCanvas.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        previewCanvas = new BRTCAdaptCanvas(getApplicationContext());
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
        AppLogger.getInstance().callApi("joinRoom: %s", roomID);
    }

    /**
     * Reads two stored settings and applies them to the new engine; it must run after engine is
     * assigned.
     */
    private void initLogConfig() {
        SharedPreferences sp = getSharedPreferences("brtc_log_config", Context.MODE_PRIVATE);
        // Level 6 is the default. Values 0 to 4 map to verbose through error, and anything else,
        // such as 5 or 6, leaves the level at None.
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
        // Only the default level skips the file path: level 5 gives no log level but still sets
        // the directory, while level 6 sets neither.
        if (level != 6) {
            String dir = getExternalFilesDir(null).getAbsolutePath() + "/bjyLogFile/log/brtc";
            engine.setLogDirPath(dir);
        }
        boolean enableConsole = sp.getBoolean("enableConsole", false);
        engine.setConsoleEnabled(enableConsole);
    }

    /**
     * Posts the user, app and room ids to the token service and passes the u_sig from the reply's
     * data object to callBack. A network error is only logged, so callBack never runs and the room
     * is not entered.
     */
    private void getToken(RequestCallBack<String> callBack) {
        JsonObject jsonObject = new JsonObject();
        // userID parses as an int: the click handler refuses any other text.
        jsonObject.addProperty("user_id", Integer.valueOf(userID));
        jsonObject.addProperty("app_id", KeyCenter.appID);
        jsonObject.addProperty("room_id", roomID);
        jsonObject.addProperty("duration", 14400);
        Gson gson = new GsonBuilder().disableHtmlEscaping().create();
        String message = gson.toJson(jsonObject);
        AsyncHttpURLConnection httpURLConnection = new AsyncHttpURLConnection(AsyncHttpURLConnection.HTTPMETHOD.POST, DemoConstants.API_URL + "/api/auth/service/token", message, new AsyncHttpURLConnection.AsyncHttpEvents() {
            @Override
            public void onHttpError(Exception error) {
                Log.d(TAG, "onHttpError(): jsonObject " + error.toString());
            }

            @Override
            public void onHttpComplete(String response) {
                // A reply that is not a JSON object is dropped without calling callBack.
                JsonElement jsonResponse = new JsonParser().parse(response);
                if (jsonResponse != null && jsonResponse.isJsonObject()) {
                    JsonObject jsonRsp = jsonResponse.getAsJsonObject();
                    Log.d(TAG, "onHttpComplete(): response received");
                    JsonObject data = jsonRsp.getAsJsonObject("data");
                    if (data != null && data.get("u_sig") != null) {
                        String uSig = data.get("u_sig").getAsString();
                        callBack.result(uSig);
                    } else {
                        callBack.result("token is null");
                    }
                }
            }
        }, 3000);
        httpURLConnection.setContentType("application/json");

        httpURLConnection.setAuthorization("Bearer " + KeyCenter.appSign);

        httpURLConnection.send();
    }

    /**
     * Hands the signature from getToken to the lambda in joinRoom.
     */
    private interface RequestCallBack<T> {
        void result(T t);
    }

    public static void actionStart(Activity activity) {
        Intent intent = new Intent(activity, EncodingAndDecoding.class);
        activity.startActivity(intent);
    }

    /**
     * The first click validates the inputs and starts the join; after isPublish turns true, a
     * click leaves the room instead.
     */
    private void setStartPublishButtonEvent() {
        startPublishButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isPublish) {
                    roomID = editRoomID.getText().toString().trim();
                    userID = editUserID.getText().toString().trim();

                    // Both fields are trimmed first, so a field holding only spaces counts as
                    // empty.
                    if (TextUtils.isEmpty(roomID) || TextUtils.isEmpty(userID)) {
                        Toast.makeText(EncodingAndDecoding.this, "intput is null!", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // This check lets getToken's Integer.valueOf parse userID.
                    if (!EditTextUtils.isIntText(userID)) {
                        Toast.makeText(EncodingAndDecoding.this, "userID is not a number!", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // Publishing itself starts later in onEnterRoom; here the code only starts the
                    // join.
                    joinRoom();
                    AppLogger.getInstance().callApi("Start Publishing Stream:%s", userID);
                } else {
                    // Mutes and stops capture first, so nothing more is sent during the exit.
                    unpublish();
                    stopLocalPreView();
                    AppLogger.getInstance().callApi("Stop Publishing Stream:%s", userID);
                    startPublishButton.setText(getResources().getString(R.string.start_publishing));
                    isPublish = false;
                    // 如果正在播放，强制停止
                    if (isPlay) {
                        startPlayButton.performClick();
                    }

                    // The rest of the teardown happens in onExitRoom, which destroys the engine
                    // and clears views.
                    engine.exitRoom();
                }
            }
        });
    }

    private void setStartPlayButtonEvent() {
        startPlayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // isPlay becomes true only in onFirstVideoFrame for playStreamId, not when
                // subscribe() is called.
                if (!isPlay) {
                    if (remoteUsers.isEmpty()) {
                        return;
                    }
                    // Always the earliest remaining user in remoteUsers; with two users present,
                    // the second can only be played after the first leaves.
                    playStreamId = remoteUsers.get(0);
                    subscribe();
                    AppLogger.getInstance().callApi("Start Playing Stream:%s", playStreamId);
                } else {
                    // Stopping needs no room state, so this branch also serves the forced stop
                    // from the publish button.
                    unsubscribe();
                    AppLogger.getInstance().callApi("Stop Playing Stream:%s", playStreamId);
                    startPlayButton.setText(getResources().getString(R.string.start_playing));
                    isPlay = false;
                }
            }
        });
    }

    private void setHardEncodeDecodeSwitchEvent() {
        hardEncodeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Logging only; the new value is stored below and read at the next joinRoom.
                if (isChecked) {
                    AppLogger.getInstance().callApi("Switch hardware encode/decode:开");
                } else {
                    AppLogger.getInstance().callApi("Switch hardware encode/decode:关");
                }
                isHardwareEncode = isChecked;
            }
        });
    }

    private void setEncodeTypeSpinnerEvent() {
        encodeTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The label at the chosen position picks the value; a label other than H264 or VP8
                // leaves encodeType unchanged.
                String[] encodeTypes = getResources().getStringArray(R.array.encodeType);
                switch (encodeTypes[position]) {
                    case "H264":
                        encodeType = 0;
                        AppLogger.getInstance().callApi("Select codec:H264");
                        break;
                    case "VP8":
                        encodeType = 1;
                        AppLogger.getInstance().callApi("Select codec:VP8");
                        break;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    private void setSimulcastSwitchEvent() {
        simulcastSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    AppLogger.getInstance().callApi("Switch simulcast:开");
                } else {
                    AppLogger.getInstance().callApi("Switch simulcast:关");
                }
                enableSimulcast = isChecked;
                // The engine check covers the stretch after exit, when isPublish may still be true
                // but engine is null.
                if (isPublish && engine != null) {
                    unpublish();
                    stopLocalPreView();
                    startLocalPreView();
                    publish();
                }
            }
        });
    }

    private void setSubscribeTypeSpinnerEvent() {
        subscribeTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The two labels pick the big or small stream; any other label keeps the previous
                // type.
                switch (getResources().getStringArray(R.array.simulcastType)[position]) {
                    case "大流":
                        videoStreamType = BRTCDef.BRTCVideoStreamType.BRTCVideoStreamTypeBig;
                        AppLogger.getInstance().callApi("Select simulcast:大流");
                        break;
                    case "小流":
                        videoStreamType = BRTCDef.BRTCVideoStreamType.BRTCVideoStreamTypeSmall;
                        AppLogger.getInstance().callApi("Select simulcast:小流");
                        break;
                }

                // subscribe always asks for the big stream, so a choice made before playback
                // reaches the engine only if the spinner changes while isPlay is true.
                if (isPlay && engine != null) {
                    engine.setRemoteVideoStreamType(playStreamId, videoStreamType);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /**
     * Starts camera preview into previewCanvas and starts microphone capture; previewCanvas must
     * already exist.
     */
    private void startLocalPreView() {
        engine.startLocalPreview(true, previewCanvas);
        engine.startLocalAudio(BRTCDef.BRTCAudioQuality.BRTCAudioQualityDefault);
    }

    /**
     * Applies the current codec and simulcast settings, then unmutes. Publishing here is a matter
     * of muting: unpublish only mutes again.
     */
    private void publish() {
        JsonObject videoParams = new JsonObject();
        videoParams.addProperty("codec_name", encodeType);
        JsonObject videoConfig = new JsonObject();
        videoConfig.add("brtc.video.params", videoParams);
        engine.callExperimentalAPI(videoConfig.toString());

        // With enableSimulcast false the small stream is turned off; smallVideoEncParam is passed
        // either way.
        engine.enableEncSmallVideoStream(enableSimulcast, smallVideoEncParam);

        engine.muteLocalVideo(false);
        engine.muteLocalAudio(false);
    }

    /**
     * Sending stops by muting, while capture keeps running until stopLocalPreView.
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
     * Unmutes the remote user's audio and video and renders the big stream into playCanvas; isPlay
     * stays false until that user's first video frame arrives.
     */
    private void subscribe() {
        if (engine != null) {
            engine.muteRemoteAudio(playStreamId, false);
            engine.muteRemoteVideoStream(playStreamId, false);
            engine.startRemoteView(playStreamId, BRTCDef.BRTCVideoStreamType.BRTCVideoStreamTypeBig, playCanvas);
        }
    }

    /**
     * Undoes subscribe step for step; it stops the big-stream view, matching what subscribe
     * started.
     */
    private void unsubscribe() {
        if (engine != null) {
            engine.muteRemoteAudio(playStreamId, true);
            engine.muteRemoteVideoStream(playStreamId, true);
            engine.stopRemoteView(playStreamId, BRTCDef.BRTCVideoStreamType.BRTCVideoStreamTypeBig);
        }
    }

    /**
     * Engine callbacks that drive this screen's state; most only log, and the rest start
     * publishing, track remote users or reset the flags.
     */
    private final BRTCListener brtcListener = new BRTCListener() {
        @Override
        public void onEnterRoom(long result) {
            Log.d(TAG, "onEnterRoom, result: " + result);
            startLocalPreView();
            publish();
        }

        @Override
        public void onExitRoom(int reason) {
            Log.d(TAG, "onExitRoom, reason: " + reason);
            // The listener is cleared before the shared instance is destroyed, so no callback
            // reaches this object from the dying engine.
            if (engine != null) {
                engine.setListener(null);
                BRTC.destroySharedInstance();
                engine = null;
            }
            AppLogger.getInstance().callApi("Exit Room:%s", roomID);
            // Both flags and button labels are reset here as well, covering exits that did not
            // come through the button handlers.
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
            // Canvases and the user list are cleared so the next join starts empty and builds new
            // canvases.
            remoteUsers.clear();
        }

        @Override
        public void onRemoteUserEnterRoom(String userId) {
            Log.d(TAG, "onRemoteUserEnterRoom: " + userId);
            // The contains check keeps duplicates out when the same id is reported twice.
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
            // If the user being played leaves, the play state is reset here as if the stop button
            // had been pressed.
            if (isPlay && userId.equals(playStreamId)) {
                unsubscribe();
                startPlayButton.setText(getResources().getString(R.string.start_playing));
                isPlay = false;
            }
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
        public void onUserAudioAvailable(String userId, boolean available) {
            Log.d(TAG, "onUserAudioAvailable, userId: " + userId + ", available: " + available);
        }

        @Override
        public void onError(int errCode, String errMsg, Bundle extraInfo) {
            Log.d(TAG, "onError, errCode: " + errCode + ", errMsg: " + errMsg);
        }

        @Override
        public void onStatistics(BRTCStatistics brtcStatistics) {

        }

        @Override
        public void onFirstVideoFrame(String userId, int streamType, int width, int height) {
            Log.d(TAG, "onFirstVideoFrame: ");
            // Only the user chosen in the play handler sets isPlay; frames from other remote users
            // are ignored.
            if (userId != null && userId.equals(playStreamId)) {
                startPlayButton.setText(getEmojiStringByUnicode(checkEmoji) + getResources().getString(R.string.stop_playing));
                isPlay = true;
            }
        }

        @Override
        public void onSendFirstLocalVideoFrame(int streamType) {
            Log.d(TAG, "onSendFirstLocalVideoFrame: ");
            if (userID.equals(streamType + "")) {
                return;
            }
            // This is the only place isPublish becomes true and the button switches to its stop
            // label.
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
            // new String(data) decodes the bytes with the platform default charset.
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

    /**
     * Character.toChars returns two chars for code points above 0xFFFF, such as 0x1F7E2, and one
     * for smaller ones such as 0x2705.
     */
    private String getEmojiStringByUnicode(int unicode) {
        return new String(Character.toChars(unicode));
    }

    /**
     * Tapping the log area opens a LogView dialog through the support fragment manager.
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
        // Only requests the exit; engine teardown then runs in onExitRoom if the engine still
        // delivers that callback.
        if (engine != null) {
            engine.exitRoom();
        }
        super.onDestroy();
    }
}
