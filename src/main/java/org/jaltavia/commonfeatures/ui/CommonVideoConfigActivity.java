/*
 * Builds an Android screen for trying video settings against a single BRTC room: one button joins
 * the room and publishes the camera, another plays one remote user's stream. A publish click
 * checks the text fields and stores fps and bitrate in videoEncParams. joinRoom then creates the
 * engine and posts a token request through getToken, and its callback enters the room and adds the
 * two canvases. The listener's onEnterRoom starts the preview and calls publish(), and the
 * first-frame callbacks set isPublish and isPlay. Spinner and text-field handlers always update
 * the shared render and encoder fields, but they push them to the engine only while those flags
 * are set. onExitRoom destroys the engine and resets all of this state.
 */
package org.jaltavia.commonfeatures.ui;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.core.content.ContextCompat;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;

import org.jaltavia.commonfeatures.R;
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
 * Two flags, isPublish and isPlay, drive the screen, and the SDK callbacks set them rather than
 * the buttons. Settings changed before the first frame are only stored, and publish() or
 * subscribe() applies them later.
 */
public class CommonVideoConfigActivity extends AppCompatActivity {
    private static final String TAG = CommonVideoConfigActivity.class.getSimpleName();
    private AppCompatSpinner encodeResolution, mirrorModeSpinner;
    private AppCompatSpinner publishRotationModeSpinner, publishViewModeSpinner;
    private AppCompatSpinner subscribeRotationModeSpinner, subscribeViewModeSpinner;
    private EditText editRoomID, editUserID;
    private EditText fps, bitrate;
    private Button startPublishButton;
    private Button startPlayButton;
    private ImageView ivBack;
    private TextView tvTitle;
    /**
     * Host layouts for the local and remote canvases; joinRoom adds a canvas view to each and
     * onExitRoom empties both.
     */
    LinearLayout preview;
    LinearLayout playView;
    BRTCVideoView playCanvas;
    /**
     * Shared engine instance, created in joinRoom and set back to null in onExitRoom after the
     * shared instance is destroyed; the null checks throughout rely on this.
     */
    private BRTC engine;
    private String roomID;
    private String userID;

    /**
     * Set true only in onSendFirstLocalVideoFrame, so a click that has joined the room is not yet
     * "publishing" until the SDK reports a sent frame.
     */
    private boolean isPublish = false;
    /**
     * Set true only when onFirstVideoFrame reports a frame from playStreamId; cleared on stop, on
     * that user leaving and on room exit.
     */
    private boolean isPlay = false;

    /**
     * Code point that getEmojiStringByUnicode turns into a prefix for the button text once a first
     * frame arrives.
     */
    private int checkEmoji = 0x2705;
    private int crossEmoji = 0x274C;
    private int roomConnectedEmoji = 0x1F7E2;
    private int roomDisconnectedEmoji = 0x1F534;

    /**
     * Encoder settings shared by the resolution spinner, the fps and bitrate fields and publish();
     * handlers write it at any time, and it reaches the engine only while publishing or when
     * publish() runs.
     */
    private BRTCDef.BRTCVideoEncParam videoEncParams = new BRTCDef.BRTCVideoEncParam();
    /**
     * Local fill mode and rotation; the rotation value also feeds setVideoEncoderRotation, so
     * preview rotation and sent rotation stay the same.
     */
    private BRTCDef.BRTCRenderParams localRenderParams = new BRTCDef.BRTCRenderParams();
    private BRTCDef.BRTCRenderParams remoteRenderParams = new BRTCDef.BRTCRenderParams();
    /**
     * Remote users currently in the room, without duplicates, kept in join order; the play button
     * always picks index 0.
     */
    private List<String> remoteUsers = new ArrayList<>();
    /**
     * User whose stream is played; starts empty and keeps its last value after playing stops, so
     * later calls that pass it need isPlay to be checked first.
     */
    private String playStreamId = "";

    /**
     * Local mirroring starts on and encoder mirroring off, the same pair the "OnlyPreview" mirror
     * choice sets.
     */
    private boolean isLocalMirror = true;
    private boolean isPublishMirror = false;
    BRTCVideoView previewCanvas;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The light status bar flag exists only from API 23, hence the version guard.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }
        setContentView(R.layout.activity_common_video_config);
        // Views must be bound first because every set*Event call below attaches a listener to a
        // field that bindView fills.
        bindView();
        requestPermission();
        // Defaults are stored before the listeners are attached, so any spinner callback
        // overwrites only the fields for its own choice.
        initParams();
        setEncodeResolutionEvent();
        setMirrorModeEvent();
        setPreViewModeEvent();
        setPlayViewModeEvent();
        setPreViewRotationEvent();
        setPlayViewRotationEvent();
        setStartPublishButtonEvent();
        setStartPlayButtonEvent();
        setLogComponent();
        addEditListener();
    }

    /**
     * Plain launcher for this screen from another activity; it passes no extras, and room and user
     * come from the text fields.
     */
    public static void actionStart(Activity activity) {
        Intent intent = new Intent(activity, CommonVideoConfigActivity.class);
        activity.startActivity(intent);
    }

    /**
     * Looks up every widget once and wires the back arrow to finish(), which in turn reaches
     * onDestroy and exits the room if an engine exists.
     */
    private void bindView() {
        ivBack = findViewById(R.id.iv_back);
        tvTitle = findViewById(R.id.tv_title);
        tvTitle.setText(R.string.common_video_config);
        encodeResolution = findViewById(R.id.encodeResolution);
        mirrorModeSpinner = findViewById(R.id.mirrorSpinner);
        publishViewModeSpinner = findViewById(R.id.publishViewMode);
        publishRotationModeSpinner = findViewById(R.id.publishRotationMode);
        subscribeViewModeSpinner = findViewById(R.id.subscribeViewMode);
        subscribeRotationModeSpinner = findViewById(R.id.subscribeRotationMode);
        editRoomID = findViewById(R.id.editRoomID);
        editUserID = findViewById(R.id.editUserID);
        fps = findViewById(R.id.videoFps);
        bitrate = findViewById(R.id.videoBitrate);
        startPlayButton = findViewById(R.id.startPlayButton);
        startPublishButton = findViewById(R.id.startPublishButton);
        preview = findViewById(R.id.PreviewView);
        playView = findViewById(R.id.PlayView);

        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Asks for camera and microphone together when either one is not granted; below API 23 runtime
     * requests don't apply, so nothing is asked.
     */
    private void requestPermission() {
        String[] permissions = {
                Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO
        };
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(this, permissions[0]) != PackageManager.PERMISSION_GRANTED
                    || ContextCompat.checkSelfPermission(this, permissions[1]) != PackageManager.PERMISSION_GRANTED
            ) {
                // 101 is just the request code passed to requestPermissions.
                requestPermissions(permissions, 101);
            }
        }

    }


    /**
     * Starting encoder and render values: 1280x720, bandwidth 800, 15 fps, Fit mode and no
     * rotation for both local and remote; publish() uses them unless a spinner or field has
     * changed them.
     */
    private void initParams() {
        videoEncParams.width = 1280;
        videoEncParams.height = 720;
        videoEncParams.bandWidth = 800;
        videoEncParams.fps = 15;

        localRenderParams.fillMode = BRTCDef.BRTCVideoFillMode.BRTCVideoFillMode_Fit;
        localRenderParams.rotation = BRTCDef.BRTCVideoRotation.BRTCVideoRotation_0;

        remoteRenderParams.fillMode = BRTCDef.BRTCVideoFillMode.BRTCVideoFillMode_Fit;
        remoteRenderParams.rotation = BRTCDef.BRTCVideoRotation.BRTCVideoRotation_0;
    }

    // Room, user and stream event callbacks
    private final BRTCListener brtcListener = new BRTCListener() {
        @Override
        public void onEnterRoom(long result) {
            Log.d(TAG, "onEnterRoom, result: "+ result);
            // The preview must start before publish() so the local canvas and audio are running
            // when local video and audio are unmuted.
            startLocalPreView();
            publish();
        }

        @Override
        public void onExitRoom(int reason) {
            Log.d(TAG, "onExitRoom, reason: "+ reason);
            // The listener is removed before the shared instance is destroyed, so no further
            // callbacks reach this activity; setting engine to null makes every later guard skip
            // engine calls.
            if (engine != null) {
                engine.setListener(null);
                BRTC.destroySharedInstance();
                engine = null;
            }
            AppLogger.getInstance().callApi("Exit Room:%s",roomID);
            // Both buttons go back to their start labels only if they were in the active state,
            // then canvases and the user list are cleared so the next join starts fresh.
            if (isPublish) {
                startPublishButton.setText(getString(R.string.start_publishing));
                isPublish = false;
            }
            if (isPlay) {
                startPlayButton.setText(getString(R.string.start_playing));
                isPlay = false;
            }
            // joinRoom adds new canvas views on each join, so removing them here keeps views from
            // piling up across sessions.
            preview.removeAllViews();
            playView.removeAllViews();
            remoteUsers.clear();
        }

        @Override
        public void onRemoteUserEnterRoom(String userId) {
            Log.d(TAG, "onRemoteUserEnterRoom: "+ userId);
            // The contains check keeps one entry per user even if the SDK reports the same user
            // entering twice.
            if (!remoteUsers.contains(userId)) {
                remoteUsers.add(userId);
            }
        }

        @Override
        public void onRemoteUserLeaveRoom(String userId, int reason) {
            Log.d(TAG, "onRemoteUserLeaveRoom, userId: "+ userId+ ", reason: "+reason);
            if (remoteUsers.contains(userId)) {
                remoteUsers.remove(userId);
            }
            // When the user being played leaves, playback is torn down here, because no further
            // frames will come from it; other users leaving change only the list.
            if (isPlay && userId.equals(playStreamId)) {
                unsubscribe();
                startPlayButton.setText(getResources().getString(R.string.start_playing));
                isPlay = false;
            }
        }

        @Override
        public void onFirstVideoFrame(String userId, int streamType, int width, int height) {
            Log.d(TAG, "onFirstVideoFrame, userId: "+ userId + ", streamType: " + streamType + ", width: " + width + ", height: "+ height);
            // Only a frame from the chosen user flips the play button; frames from other remote
            // users are just logged.
            if (userId != null && userId.equals(playStreamId)) {
                startPlayButton.setText(getEmojiStringByUnicode(checkEmoji) + getResources().getString(R.string.stop_playing));
                isPlay = true;
            }
        }

        @Override
        public void onSendFirstLocalVideoFrame(int type) {
            Log.d(TAG, "onSendFirstLocalVideoFrame, type: "+ type);
            if(userID.equals(""+type)) return;
            // The publish button switches to its stop label with the check mark prefix only now,
            // when the SDK has actually sent a frame.
            startPublishButton.setText(getEmojiStringByUnicode(checkEmoji) + getString(R.string.stop_publishing));
            isPublish = true;
        }

        @Override
        public void onSendFirstLocalAudioFrame() {
            Log.d(TAG, "onSendFirstLocalAudioFrame()");
        }

        @Override
        public void onFirstAudioFrame(String userId) {
            Log.d(TAG, "onFirstAudioFrame, userId: "+ userId);
        }

        @Override
        public void onUserVoiceVolume(ArrayList<BRTCDef.BRTCVolumeInfo> userVolumes, int totalVolume) {

        }

        @Override
        public void onUserAudioAvailable(String userId, boolean available) {
            Log.d(TAG, "onUserAudioAvailable, userId: "+ userId+ ", available: "+ available);
        }

        @Override
        public void onUserVideoAvailable(String userId, boolean available) {
            Log.d(TAG, "onUserVideoAvailable, userId: "+ userId+ ", available: "+ available);
        }

        @Override
        public void onUserSubStreamAvailable(String userId, boolean available) {
            Log.d(TAG, "onUserSubStreamAvailable, userId: "+ userId+ ", available: "+ available);
        }

        @Override
        public void onError(int errCode, String errMsg, Bundle extraInfo) {
            Log.d(TAG, "onError, errCode: "+ errCode + ", errMsg: "+ errMsg);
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
            Log.d(TAG, "onScreenCaptureStoped, reason: "+ reason);
        }


        @Override
        public void onRecvSEIMsg(String userId, byte[] data) {
            // The SEI bytes are turned into text with the platform default charset for logging
            // only.
            Log.d(TAG, "onRecvSEIMsg, userId: "+ userId + ", data: "+ new String(data));
        }

        @Override
        public void onRecvCustomCmdMsg(String userId, int cmdID, int seq, byte[] message) {
            Log.d(TAG, "onRecvCustomCmdMsg, userId: "+ userId + ", cmdID: "+ cmdID + ", seq: "+ seq + ", message: "+ new String(message));
        }

        @Override
        public void onStreamConnectionChange(String userId, BRTCDef.BRTCStreamState state) {
            Log.d(TAG, "onStreamConnectionChange, userId: "+ userId+ ", state: "+ state);
        }

        @Override
        public void onMissCustomCmdMsg(String userId, int cmdID, int errCode, int missed) {
            Log.d(TAG, "onMissCustomCmdMsg, userId: "+ userId+ ", cmdID: "+ cmdID + ", errCode: "+ errCode + ", missed: "+ missed);

        }
    };

    /**
     * One-result callback: getToken hands the signature to the lambda in joinRoom.
     */
    private interface RequestCallBack<T> {
        void result(T s);
    }

    private void joinRoom() {
        // Create BRTC instance
        engine = BRTC.sharedInstance(this);
        // Logs through AppLogger, which the log view opened by setLogComponent shows, besides
        // logcat.
        AppLogger.getInstance().callApi("CreateBRTCEngine");
        // Logging is configured right after the instance is created and before the listener and
        // room entry, so setup steps are logged at the chosen level.
        initLogConfig();

        engine.setListener(brtcListener);
        // Builds {"brtc.global.config":{"api_url":...}} and hands it to the experimental API, so
        // the SDK uses the same base URL that getToken posts to.
        JsonObject apiUrl = new JsonObject();
        apiUrl.addProperty("api_url", DemoConstants.API_URL);
        JsonObject globalConfig = new JsonObject();
        globalConfig.add("brtc.global.config", apiUrl);
        engine.callExperimentalAPI(globalConfig.toString());
        //开启语音音量大小回调，时间间隔
        int interval = 200;
        engine.enableAudioVolumeEvaluation(interval);
        // The QoS preference is set before entering the room, so it applies from the start of the
        // session.
        engine.setNetworkQosParam(new BRTCDef.BRTCNetworkQosParam(BRTCDef.BRTCVideoQosPreference.BRTCVideoQosPreferenceClear, 1));
        // The lambda runs only when getToken gets a JSON object back; on an HTTP error or a
        // non-object body it never runs, and the room is not entered.
        getToken(uSig -> {
            // The token arrives later, so the engine may already have been destroyed by
            // onExitRoom; the check avoids entering a room with a null engine.
            if (engine != null) {
                // User ID is wrapped in a BRTCUser and the signature from the token response is
                // passed as the last argument.
                BRTCDef.BRTCParams brtcParams = new BRTCDef.BRTCParams("YOUR_APP_ID", roomID, new BRTCDef.BRTCUser(userID), uSig);

                // Join BRTC RTCRoom
                engine.enterRoom(brtcParams);

                // Add preview and play views
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Canvases are created on the UI thread because they are views added to
                        // the layouts; both use Fill mode on the canvas itself, apart from the
                        // spinner-driven render params.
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
        // Logged when the token request is sent, before the room is actually entered.
        AppLogger.getInstance().callApi("joinRoom: %s", roomID);
    }



    /**
     * Reads the stored log level and maps it to the SDK enum. Example: no stored value gives 6,
     * which falls to default and keeps None; a stored 2 gives Info.
     */
    private void initLogConfig() {
        SharedPreferences sp = getSharedPreferences("brtc_log_config", Context.MODE_PRIVATE);

        int defaultLevel = 6;
        int level = sp.getInt("level", defaultLevel);
        BRTCDef.BRTCLogLevel logLevel = BRTCDef.BRTCLogLevel.BRTCLogLevelNone;
        // Values 0 to 4 map from Verbose to Error; any other number, including the default 6,
        // leaves logLevel at None.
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
            default:
        }
        engine.setLogLevel(logLevel);

        // A log directory is set only when the stored level differs from the default. With level
        // 3, files go under the app's external files dir in bjyLogFile/log/brtc; with level 6, no
        // path is set.
        if (defaultLevel != level) {
            String logDirPath = getExternalFilesDir(null).getAbsolutePath() + "/bjyLogFile/log/brtc";
            engine.setLogDirPath(logDirPath);
        }

        // Console output stays off unless "enableConsole" has been saved as true in the same
        // preferences file.
        boolean isConsoleEnable = sp.getBoolean("enableConsole", false);
        engine.setConsoleEnabled(isConsoleEnable);
    }

    /**
     * Posts a JSON token request and reports the "u_sig" field of the response's "data" object
     * through callBack; joinRoom's lambda is the only caller shown.
     */
    private void getToken(final RequestCallBack<String> callBack) {

        JsonObject bodyParams = new JsonObject();
        // userID parses as an int: the click handler refuses any other text.
        bodyParams.addProperty("user_id", Integer.valueOf(userID));
        bodyParams.addProperty("app_id", KeyCenter.appID);
        bodyParams.addProperty("room_id", roomID);
        // The duration value is sent as a fixed number in the request body.
        bodyParams.addProperty("duration", 14400);
        Gson gson = new GsonBuilder().disableHtmlEscaping().create();
        String message = gson.toJson(bodyParams);
        AsyncHttpURLConnection connection = new AsyncHttpURLConnection(AsyncHttpURLConnection.HTTPMETHOD.POST,
                DemoConstants.API_URL + "/api/auth/service/token",
                message, new AsyncHttpURLConnection.AsyncHttpEvents() {
            @Override
            public void onHttpError(Exception e) {
                // On a failed request only a log line is written; callBack is not called, so the
                // join stops here without any message on screen.
                Log.d(TAG, "onHttpError(): jsonObject " + e.toString());
            }

            @Override
            public void onHttpComplete(String responseBody) {
                JsonElement rootElem = new JsonParser().parse(responseBody);
                // Only an object root is handled; any other valid JSON root makes this method
                // return without calling callBack.
                if (rootElem != null && rootElem.isJsonObject()) {
                    JsonObject root = rootElem.getAsJsonObject();
                    Log.d(TAG, "onHttpComplete(): response received");
                    JsonObject data = root.getAsJsonObject("data");
                    // Both the "data" object and its "u_sig" member must be present to pass a real
                    // signature.
                    if (data != null && data.get("u_sig") != null) {
                        String uSig = data.get("u_sig").getAsString();
                        callBack.result(uSig);
                    } else {
                        // Without a signature the callback still fires, but with this fixed text,
                        // so joinRoom goes on to enterRoom with it as the signature.
                        callBack.result("token is null");
                    }
                }
            }
        }, 3000);
        // Content type and bearer header must be set before send(), which starts the request.
        connection.setContentType("application/json");
        connection.setAuthorization("Bearer " + KeyCenter.appSign);
        connection.send();
    }

    /**
     * Maps the chosen resolution label to width and height. Example: "640 x 480" sets 640 and 480,
     * and if a frame has already been published it is pushed to the encoder at once.
     */
    private void setEncodeResolutionEvent() {
        encodeResolution.setOnItemSelectedListener(new AppCompatSpinner.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                String[] resolution_mode = getResources().getStringArray(R.array.resolution);
                // Matching is by the label text in R.array.resolution; a label not listed here
                // leaves the earlier size in place.
                switch (resolution_mode[position]) {
                    case "1280 x 720":
                        videoEncParams.width = 1280;
                        videoEncParams.height = 720;
                        AppLogger.getInstance().callApi("Change video resolution: 1280 x 720");
                        break;
                    case "640 x 480":
                        videoEncParams.width = 640;
                        videoEncParams.height = 480;
                        AppLogger.getInstance().callApi("Change video resolution: 640 x 480");
                        break;
                    case "480 x 360":
                        videoEncParams.width = 480;
                        videoEncParams.height = 360;
                        AppLogger.getInstance().callApi("Change video resolution: 480 x 360");
                        break;
                    case "320 x 240":
                        videoEncParams.width = 320;
                        videoEncParams.height = 240;
                        AppLogger.getInstance().callApi("Change video resolution: 320 x 240");
                        break;
                }
                // When not publishing, the new size is only stored and publish() applies it after
                // the next room entry.
                if (isPublish && engine != null) {
                    engine.setVideoEncoderParam(videoEncParams);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    /**
     * Turns the mirror choice into two flags: local_mirror for the preview and encoder mirror for
     * the sent stream. Example: "OnlyPublish" gives local false and encoder true.
     */
    private void setMirrorModeEvent() {
        mirrorModeSpinner.setOnItemSelectedListener(new AppCompatSpinner.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                String[] mirror_mode = getResources().getStringArray(R.array.mirrorMode);
                switch (mirror_mode[position]) {
                    case "None":
                        isLocalMirror = false;
                        isPublishMirror = false;
                        AppLogger.getInstance().callApi("Change mirror mode: None");
                        break;
                    case "OnlyPreview":
                        isLocalMirror = true;
                        isPublishMirror = false;
                        AppLogger.getInstance().callApi("Change mirror mode: OnlyPreview");
                        break;
                    case "Both":
                        isLocalMirror = true;
                        isPublishMirror = true;
                        AppLogger.getInstance().callApi("Change mirror mode: Both");
                        break;
                    case "OnlyPublish":
                        isLocalMirror = false;
                        isPublishMirror = true;
                        AppLogger.getInstance().callApi("Change mirror mode: OnlyPublish");
                        break;
                }
                if (isPublish && engine != null) {
                    // Local mirroring has no direct setter in this code; it goes through the
                    // experimental JSON {"brtc.video.params":{"local_mirror":0 or 1}}, the same
                    // form startLocalPreView sends.
                    engine.callExperimentalAPI("{"
                            + "\"brtc.video.params\":{"
                            + "\"local_mirror\":"+(isLocalMirror ? 1 : 0)
                            + "}"
                            +"}");
                    engine.setVideoEncoderMirror(isPublishMirror);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    private void setPreViewModeEvent() {
        publishViewModeSpinner.setOnItemSelectedListener(new AppCompatSpinner.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // While publishing, the preview is stopped first and started again below, so the
                // new fill mode is used by a fresh preview.
                String[] view_mode = getResources().getStringArray(R.array.viewMode);
                if(isPublish) {
                    engine.stopLocalPreview();
                }
                switch (view_mode[position]) {
                    case "AspectFit":
                        localRenderParams.fillMode = BRTCDef.BRTCVideoFillMode.BRTCVideoFillMode_Fit;
                        AppLogger.getInstance().callApi("Change preview mode: AspectFit");
                        break;
                    case "AspectFill":
                        localRenderParams.fillMode = BRTCDef.BRTCVideoFillMode.BRTCVideoFillMode_Fill;
                        AppLogger.getInstance().callApi("Change preview mode: AspectFill");
                        break;
                }
                if (isPublish && engine != null) {
                    engine.setLocalRenderParams(localRenderParams);
                    // The restart keeps the current camera by asking the device manager which
                    // camera is active, instead of the front camera that startLocalPreView always
                    // uses.
                    engine.startLocalPreview(engine.getDeviceManager().isFrontCamera(), previewCanvas);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    private void setPlayViewModeEvent() {
        subscribeViewModeSpinner.setOnItemSelectedListener(new AppCompatSpinner.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                String[] view_mode = getResources().getStringArray(R.array.viewMode);
                // Same stop, set and restart order as the preview handler, applied to the played
                // user's main stream.
                if(isPlay) {
                    engine.stopRemoteView(playStreamId, BRTCDef.BRTCVideoStreamType.BRTCVideoStreamTypeBig);
                }
                switch (view_mode[position]) {
                    case "AspectFit":
                        remoteRenderParams.fillMode = BRTCDef.BRTCVideoFillMode.BRTCVideoFillMode_Fit;
                        AppLogger.getInstance().callApi("Change playview mode: AspectFit");
                        break;
                    case "AspectFill":
                        remoteRenderParams.fillMode = BRTCDef.BRTCVideoFillMode.BRTCVideoFillMode_Fill;
                        AppLogger.getInstance().callApi("Change playview mode: AspectFill");
                        break;
                }
                if (isPlay && engine != null) {
                    engine.setRemoteRenderParams(playStreamId, BRTCDef.BRTCVideoStreamType.BRTCVideoStreamTypeBig, remoteRenderParams);
                    // The remote view is restarted on the same playCanvas created in joinRoom.
                    engine.startRemoteView(playStreamId, BRTCDef.BRTCVideoStreamType.BRTCVideoStreamTypeBig, playCanvas);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    /**
     * Maps the rotation label to the enum. Example: "90度" sets BRTCVideoRotation_90; while
     * publishing, both the preview render and the encoder get it, so viewers see the same turn.
     */
    private void setPreViewRotationEvent() {
        publishRotationModeSpinner.setOnItemSelectedListener(new AppCompatSpinner.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                String[] rotation_mode = getResources().getStringArray(R.array.rotation);
                switch (rotation_mode[position]) {
                    case "0度":
                        localRenderParams.rotation = BRTCDef.BRTCVideoRotation.BRTCVideoRotation_0;
                        AppLogger.getInstance().callApi("Change preview rotation: 0度");
                        break;
                    case "90度":
                        localRenderParams.rotation = BRTCDef.BRTCVideoRotation.BRTCVideoRotation_90;
                        AppLogger.getInstance().callApi("Change preview rotation: 90度");
                        break;
                    case "180度":
                        localRenderParams.rotation = BRTCDef.BRTCVideoRotation.BRTCVideoRotation_180;
                        AppLogger.getInstance().callApi("Change preview rotation: 180度");
                        break;
                    case "270度":
                        localRenderParams.rotation = BRTCDef.BRTCVideoRotation.BRTCVideoRotation_270;
                        AppLogger.getInstance().callApi("Change preview rotation: 270度");
                        break;
                }
                if (isPublish && engine != null) {
                    engine.setLocalRenderParams(localRenderParams);
                    engine.setVideoEncoderRotation(localRenderParams.rotation);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    /**
     * Remote rotation changes only the render params of the played stream; unlike the view mode
     * handler, it does not restart the view.
     */
    private void setPlayViewRotationEvent() {
        subscribeRotationModeSpinner.setOnItemSelectedListener((new AppCompatSpinner.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                String[] rotation_mode = getResources().getStringArray(R.array.rotation);
                switch (rotation_mode[position]) {
                    case "0度":
                        remoteRenderParams.rotation = BRTCDef.BRTCVideoRotation.BRTCVideoRotation_0;
                        AppLogger.getInstance().callApi("Change playview rotation: 0度");
                        break;
                    case "90度":
                        remoteRenderParams.rotation = BRTCDef.BRTCVideoRotation.BRTCVideoRotation_90;
                        AppLogger.getInstance().callApi("Change playview rotation: 90度");
                        break;
                    case "180度":
                        remoteRenderParams.rotation = BRTCDef.BRTCVideoRotation.BRTCVideoRotation_180;
                        AppLogger.getInstance().callApi("Change playview rotation: 180度");
                        break;
                    case "270度":
                        remoteRenderParams.rotation = BRTCDef.BRTCVideoRotation.BRTCVideoRotation_270;
                        AppLogger.getInstance().callApi("Change playview rotation: 270度");
                        break;
                }
                if (isPlay && engine != null) {
                    engine.setRemoteRenderParams(playStreamId, BRTCDef.BRTCVideoStreamType.BRTCVideoStreamTypeBig, remoteRenderParams);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        }));
    }

    /**
     * Toggles publishing: when idle it checks the inputs and joins; when publishing it stops local
     * media, stops playback if active and leaves the room.
     */
    private void setStartPublishButtonEvent() {
        startPublishButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isPublish) {
                    // Room and user are read only at start time; edits made while publishing don't
                    // change the session's IDs.
                    roomID = editRoomID.getText().toString().trim();
                    userID = editUserID.getText().toString().trim();
                    // Empty or blank room or user fields stop the click here; trim() makes a field
                    // of only spaces count as empty.
                    if (TextUtils.isEmpty(roomID) || TextUtils.isEmpty(userID)) {
                        Toast.makeText(CommonVideoConfigActivity.this, "intput is null!", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    if (!EditTextUtils.isIntText(userID)) {
                        Toast.makeText(CommonVideoConfigActivity.this, "userID is not a number!", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // Check the FPS editText
                    if (fps.getText().toString().equals("")) {
                        Toast.makeText(getApplicationContext(), "FPS cannot be Empty", Toast.LENGTH_SHORT).show();
                        return;
                    } else {
                        try {
                            // parseInt throws for any text it can't take, such as a value past
                            // Integer.MAX_VALUE, and the click then stops with a toast and keeps
                            // the earlier fps.
                            videoEncParams.fps = Integer.parseInt(fps.getText().toString());
                        } catch (NumberFormatException e) {
                            Toast.makeText(getApplicationContext(), "FPS is too large", Toast.LENGTH_SHORT).show();
                            return;
                        }
                    }
                    // Check the Bitrate editText
                    if (bitrate.getText().toString().equals("")) {
                        Toast.makeText(getApplicationContext(), "Bitrate cannot be Empty", Toast.LENGTH_SHORT).show();
                        return;
                    } else {
                        try {
                            // Same check for bitrate: "1200" sets bandWidth 1200, and text
                            // parseInt rejects returns with bandWidth unchanged.
                            videoEncParams.bandWidth = Integer.parseInt(bitrate.getText().toString());
                        } catch (NumberFormatException e) {
                            Toast.makeText(getApplicationContext(), "Bitrate is too large", Toast.LENGTH_SHORT).show();
                            return;
                        }
                    }
                    // isPublish stays false after this until the first sent frame, so the button
                    // label changes only then.
                    joinRoom();
                    AppLogger.getInstance().callApi("Start Publishing Stream:%s", userID);
                } else {
                    // Local media is muted and stopped before the room is left; isPublish is
                    // cleared here right away rather than waiting for onExitRoom.
                    unpublish();
                    stopLocalPreView();
                    AppLogger.getInstance().callApi("Stop Publishing Stream:%s", userID);
                    startPublishButton.setText(getResources().getString(R.string.start_publishing));
                    isPublish = false;
                    if (isPlay) {
                        // performClick runs the play handler while isPlay is still true, so it
                        // takes the stop branch and unsubscribes before exitRoom.
                        startPlayButton.performClick();
                    }
                    // exitRoom leads to onExitRoom, which destroys the engine and clears both
                    // views and the user list.
                    engine.exitRoom();
                }
            }
        });
    }

    /**
     * Toggles playback of one remote user; starting needs at least one user in the room and picks
     * the first one in remoteUsers.
     */
    private void setStartPlayButtonEvent() {
        startPlayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isPlay) {
                    // With no remote user yet the click is ignored silently, and no state changes.
                    if(remoteUsers.isEmpty()){
                        return;
                    }else {
                        playStreamId = remoteUsers.get(0);
                    }
                    // isPlay is not set here; onFirstVideoFrame sets it when a frame from
                    // playStreamId arrives.
                    subscribe();
                    AppLogger.getInstance().callApi("Start Playing Stream:%s", playStreamId);
                } else {
                    // Stopping clears isPlay right away, and the label resets without waiting for
                    // any SDK callback.
                    unsubscribe();
                    AppLogger.getInstance().callApi("Stop Playing Stream:%s", playStreamId);
                    startPlayButton.setText(getResources().getString(R.string.start_playing));
                    isPlay = false;
                }
            }
        });
    }

    /**
     * Keeps fps and bitrate live: onTextChanged parses the text into videoEncParams and
     * afterTextChanged pushes it to the encoder while publishing.
     */
    private void addEditListener() {
        fps.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Each keystroke is parsed. Typing "2" then "25" sets fps to 2 and then 25;
                // clearing the field shows a toast and keeps the last value.
                if (fps.getText().toString().equals("")) {
                    Toast.makeText(getApplicationContext(), "FPS cannot be Empty", Toast.LENGTH_SHORT).show();
                    return;
                } else {
                    try {
                        videoEncParams.fps = Integer.parseInt(fps.getText().toString());
                    } catch (NumberFormatException e) {
                        Toast.makeText(getApplicationContext(), "FPS is too large", Toast.LENGTH_SHORT).show();
                        return;
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
                Log.d(TAG, "afterTextChanged: "+videoEncParams.fps);
                // afterTextChanged runs even when parsing failed, so the encoder then gets the
                // previous, still valid values.
                if (engine != null && isPublish) {
                    engine.setVideoEncoderParam(videoEncParams);
                }
                AppLogger.getInstance().callApi("Change FPS");
            }
        });

        bitrate.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Same rules as the fps watcher, applied to bandWidth.
                if (bitrate.getText().toString().equals("")) {
                    Toast.makeText(getApplicationContext(), "Bitrate cannot be Empty", Toast.LENGTH_SHORT).show();
                    return;
                } else {
                    try {
                        videoEncParams.bandWidth = Integer.parseInt(bitrate.getText().toString());
                    } catch (NumberFormatException e) {
                        Toast.makeText(getApplicationContext(), "Bitrate is too large", Toast.LENGTH_SHORT).show();
                        return;
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
                Log.d(TAG, "afterTextChanged: "+videoEncParams.bandWidth);
                if (engine != null && isPublish) {
                    engine.setVideoEncoderParam(videoEncParams);
                }
                AppLogger.getInstance().callApi("Change bitrate");
            }
        });

    }

    /**
     * Starts the front camera on previewCanvas and the microphone, then applies the current local
     * mirror flag through the same experimental JSON the mirror spinner uses.
     */
    private void startLocalPreView() {
        engine.startLocalPreview(true, previewCanvas);
        engine.startLocalAudio(BRTCDef.BRTCAudioQuality.BRTCAudioQualityDefault);
        engine.callExperimentalAPI("{"
                + "\"brtc.video.params\":{"
                + "\"local_mirror\":" + (isLocalMirror ? 1 : 0)
                + "}}");
    }

    /**
     * Applies every stored local setting before unmuting, so the first frames already use the
     * chosen render mode, mirror, rotation and encoder values.
     */
    private void publish() {
        engine.setLocalRenderParams(localRenderParams);
        engine.setVideoEncoderMirror(isPublishMirror);
        engine.setVideoEncoderRotation(localRenderParams.rotation);
        engine.setVideoEncoderParam(videoEncParams);
        engine.muteLocalVideo(false);
        engine.muteLocalAudio(false);
    }

    /**
     * Stops sending by muting local video and audio; capture itself is stopped separately by
     * stopLocalPreView.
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
     * Unmutes the chosen user's audio and video, then sets render params before starting the view,
     * so the first rendered frame uses the current fill mode and rotation.
     */
    private void subscribe() {
        if(engine != null){
            engine.muteRemoteAudio(playStreamId, false);
            engine.muteRemoteVideoStream(playStreamId, false);
            engine.setRemoteRenderParams(playStreamId, BRTCDef.BRTCVideoStreamType.BRTCVideoStreamTypeBig, remoteRenderParams);
            engine.startRemoteView(playStreamId, BRTCDef.BRTCVideoStreamType.BRTCVideoStreamTypeBig, playCanvas);
        }
    }

    /**
     * Mirrors subscribe: mutes both media of playStreamId and stops its main-stream view; with a
     * null engine it does nothing.
     */
    private void unsubscribe() {
        if(engine != null){
            engine.muteRemoteAudio(playStreamId, true);
            engine.muteRemoteVideoStream(playStreamId, true);
            engine.stopRemoteView(playStreamId, BRTCDef.BRTCVideoStreamType.BRTCVideoStreamTypeBig);
        }
    }

    /**
     * Character.toChars handles code points above 0xFFFF by returning a surrogate pair, so the
     * result is one or two chars; for example 0x2705 gives one char and 0x1F7E2 gives two.
     */
    private String getEmojiStringByUnicode(int unicode) {
        return new String(Character.toChars(unicode));
    }

    /**
     * Tapping the log strip opens a LogView dialog; each tap builds a new one.
     */
    private void setLogComponent() {
        logLinearLayout logHiddenView = findViewById(R.id.logView);
        logHiddenView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LogView logview = new LogView(CommonVideoConfigActivity.this.getApplicationContext());
                logview.show(getSupportFragmentManager(), null);
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Leaving the room here lets onExitRoom destroy the shared engine instance when the screen
        // closes.
        if (engine != null) {
            engine.exitRoom();
        }
        super.onDestroy();
    }
}
