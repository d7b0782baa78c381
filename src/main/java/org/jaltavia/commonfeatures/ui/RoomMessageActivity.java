/*
 * Runs a single screen that joins a real-time audio/video room, publishes the local camera and
 * microphone, plays one remote user, and sends and shows custom command messages. The publish
 * button drives the whole session: it checks the room and user IDs, builds the engine, fetches a
 * signature over HTTP, and enters the room. The listener's onEnterRoom then starts preview and
 * unmutes. Shared flags isPublish and isPlay, the remoteUsers list and playStreamId are changed by
 * both the click handlers and the engine callbacks. onExitRoom destroys the engine and resets the
 * screen, so the publish button must leave the room before the next join.
 */
package org.jaltavia.commonfeatures.ui;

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
 * Launched through actionStart; it keeps no saved state, so a recreated activity starts with no
 * engine and both flags false.
 */
public class RoomMessageActivity extends AppCompatActivity {
    private static final String TAG = RoomMessageActivity.class.getSimpleName();
    /**
     * Shows the last received custom command as "userId:message"; each new message replaces the
     * one before.
     */
    private TextView customCommandMessage;

    private EditText editCustomCommand;
    private EditText editRoomID;
    private EditText editUserID;
    private EditText editCustomCommandID;
    private Button commandSendButton;
    private Button startPublishButton;

    private ImageView ivBack;
    private TextView tvTitle;
    /**
     * Null until joinRoom runs, and set back to null in onExitRoom; subscribe, unsubscribe and
     * onDestroy check for null, but the other engine helpers do not.
     */
    private BRTC engine;

    //本地预览对象
    BRTCVideoView previewCanvas;
    //播放显示对象
    BRTCVideoView playCanvas;

    private String roomID;
    private String userID;
    // 是否开始发布音视频
    private boolean isPublish = false;
    LinearLayout preview;
    LinearLayout playView;
    private Button startPlayButton;
    // 是否开始播放音视频
    private boolean isPlay = false;
    /**
     * Unicode code points turned into text by getEmojiStringByUnicode and put in front of button
     * labels.
     */
    private int checkEmoji = 0x2705;
    private int crossEmoji = 0x274C;
    private int roomConnectedEmoji = 0x1F7E2;
    private int roomDisconnectedEmoji = 0x1F534;

    /**
     * Remote user IDs in the order they joined, with no duplicates; the play button always picks
     * index 0, so the earliest user still present is the one played.
     */
    private List<String> remoteUsers = new ArrayList<>();
    /**
     * User ID of the remote stream being played; it is only replaced on the next play click, so it
     * keeps the last value after playback stops.
     */
    private String playStreamId = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The light status bar flag exists only from API 23, so older versions keep the default
        // bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            View decorView = getWindow().getDecorView();
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }
        setContentView(R.layout.activity_room_message);
        bindView();
        // Permission is only requested here and the result is not waited for, so joinRoom can run
        // before the user answers.
        requestPermission();
        setStartPublishButtonEvent();
        setStartPlayButtonEvent();
        setSendCustomCommandMessageEvent();
        setLogComponent();
    }

    /**
     * Must run before the set...Event methods, because they attach listeners to the views found
     * here.
     */
    private void bindView() {
        ivBack = findViewById(R.id.iv_back);
        tvTitle = findViewById(R.id.tv_title);
        tvTitle.setText(R.string.room_message);

        editRoomID = findViewById(R.id.editRoomID);
        editUserID = findViewById(R.id.editUserID);
        startPlayButton = findViewById(R.id.startPlayButton);
        startPublishButton = findViewById(R.id.startPublishButton);
        preview = findViewById(R.id.PreviewView);
        playView = findViewById(R.id.PlayView);
        commandSendButton = findViewById(R.id.commandSendButton);
        customCommandMessage = findViewById(R.id.customCommandReceived);
        editCustomCommand = findViewById(R.id.editCommandMessage);
        editCustomCommandID = findViewById(R.id.editCommandID);

        // The back arrow only finishes the activity; onDestroy then leaves the room if an engine
        // exists.
        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * 请求权限
     */
    private void requestPermission() {
        // Asks for both permissions in one request when either is missing; 101 is only the request
        // code passed back with the result.
        String[] permissions = {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO};
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Runtime permissions exist only from API 23; on older versions the manifest grant is
            // enough, so nothing is requested.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED ||
                    ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(permissions, 101);
            }
        }
    }


    // 进入房间
    private void joinRoom() {

        // Gets the process-wide shared engine, which onExitRoom later destroys through
        // destroySharedInstance.
        engine = BRTC.sharedInstance(this);
        AppLogger.getInstance().callApi("CreateBRTCEngine");


        // Log settings are applied before any other engine call, so setup and room entry are
        // logged at the chosen level.
        initLogConfig();
        // The listener must be in place before enterRoom, or onEnterRoom would not start preview
        // and publishing.
        engine.setListener(brtcListener);

        // 设置服务端接口地址
        JsonObject config = new JsonObject();
        // Builds {"brtc.global.config":{"api_url":...}} and hands it to the engine as a JSON
        // string, so it talks to the same server that issues tokens.
        JsonObject global = new JsonObject();
        global.addProperty("api_url", DemoConstants.API_URL);
        config.add("brtc.global.config", global);
        engine.callExperimentalAPI(config.toString());

        engine.enableAudioVolumeEvaluation(200);

        BRTCDef.BRTCNetworkQosParam qos = new BRTCDef.BRTCNetworkQosParam(BRTCDef.BRTCVideoQosPreference.BRTCVideoQosPreferenceClear,
                1);
        engine.setNetworkQosParam(qos);
        //设置进房参数
        getToken(new RequestCallBack<String>() {
            @Override
            public void result(String uSig) {
                // The HTTP reply arrives later, so the user may have left by then and onExitRoom
                // may have nulled the engine; in that case the room is not entered.
                if (engine == null) {
                    return;
                }
                // The sig from getToken is passed with roomID and userID, which the publish click
                // read from the input fields before joinRoom.
                BRTCDef.BRTCParams brtcParams = new BRTCDef.BRTCParams(
                        "YOUR_SDK_APP_ID",
                        roomID,
                        new BRTCDef.BRTCUser(userID), uSig);
                engine.enterRoom(brtcParams);

                // Views may only be touched on the main thread, and this callback runs on the HTTP
                // thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Both canvases are created anew on each join; onExitRoom removes their
                        // views from the layouts, so repeated joins do not stack them.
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

        // Logged as soon as the token request starts, before the room is actually entered.
        AppLogger.getInstance().callApi("joinRoom: %s", roomID);
    }

    /**
     * Reads the log level saved under "brtc_log_config" and maps it to the engine enum; the engine
     * must exist when this is called.
     */
    private void initLogConfig() {
        SharedPreferences logConfig = getSharedPreferences("brtc_log_config", Activity.MODE_PRIVATE);
        // 6 is the default, so with nothing saved the level stays None and no log folder is set.
        int level = logConfig.getInt("level", 6);

        // Starts at None, so any stored value outside 0 to 4 (5, 6 or any other) also leaves
        // logging off.
        BRTCDef.BRTCLogLevel curLevel = BRTCDef.BRTCLogLevel.BRTCLogLevelNone;
        switch (level) {
            case 0:
                curLevel = BRTCDef.BRTCLogLevel.BRTCLogLevelVerbose;
                break;
            case 1:
                curLevel = BRTCDef.BRTCLogLevel.BRTCLogLevelDebug;
                break;
            case 2:
                curLevel = BRTCDef.BRTCLogLevel.BRTCLogLevelInfo;
                break;
            case 3:
                curLevel = BRTCDef.BRTCLogLevel.BRTCLogLevelWarn;
                break;
            case 4:
                curLevel = BRTCDef.BRTCLogLevel.BRTCLogLevelError;
                break;
        }
        // Example: a stored level of 3 gives Warn and a log folder, while 6 gives None and no
        // folder.
        engine.setLogLevel(curLevel);
        // 6 表示关闭日志，不写日志文件
        if (level != 6) {

            // Log files go under the app's external files folder.
            String logPath = getExternalFilesDir(null).getAbsolutePath() + "/bjyLogFile/log/brtc";
            engine.setLogDirPath(logPath);
        }
        // Console output is a separate switch with a default of off, applied whatever the level.
        boolean isConsoleEnabled = logConfig.getBoolean("enableConsole", false);
        engine.setConsoleEnabled(isConsoleEnabled);
    }


    /**
     * One-method callback used to hand the async HTTP result back to joinRoom.
     */
    private interface RequestCallBack<T> {
        void result(T t);
    }

    /**
     * The click handler lets only a user ID that parses as an int through. On an HTTP
     * error the callback is never called, so the room is not entered.
     */
    private void getToken(final RequestCallBack<String> callBack) {
        // Builds the token request body with user_id, app_id, room_id and duration.
        JsonObject jsonObject = new JsonObject();
        // user_id is sent as a JSON number, so Integer.valueOf throws on text; the publish click
        // lets only int text through.
        jsonObject.addProperty("user_id", Integer.valueOf(userID));
        jsonObject.addProperty("app_id", KeyCenter.appID);
        jsonObject.addProperty("room_id", roomID);
        jsonObject.addProperty("duration", 14400);
        Gson gson = new GsonBuilder().disableHtmlEscaping().create();
        String message = gson.toJson(jsonObject);

        // The last argument, 3000, is given to the connection with the URL, body and handlers.
        AsyncHttpURLConnection httpConnection = new AsyncHttpURLConnection(AsyncHttpURLConnection.HTTPMETHOD.POST,
                DemoConstants.API_URL + "/api/auth/service/token", message, new AsyncHttpURLConnection.AsyncHttpEvents() {
            @Override
            public void onHttpError(Exception e) {
                Log.d(TAG, "onHttpError(): jsonObject " + e.toString());
            }

            @Override
            public void onHttpComplete(String response) {
                // A reply that is not a JSON object falls through both branches, so the callback
                // is not called and no room is entered.
                JsonElement root = new JsonParser().parse(response);
                if (root != null && root.isJsonObject()) {
                    JsonObject rootObject = root.getAsJsonObject();
                    Log.d(TAG, "onHttpComplete(): jsonObject " + rootObject.toString());
                    JsonObject data = rootObject.getAsJsonObject("data");
                    String uSig;
                    // When data or data.u_sig is missing, the literal text "token is null" is
                    // passed on as the sig and enterRoom still runs with it.
                    if (data != null && data.get("u_sig") != null) {
                        uSig = data.get("u_sig").getAsString();
                        callBack.result(uSig);
                    } else {
                        callBack.result("token is null");
                    }
                }
            }
        }, 3000);

        // Headers are set after the connection is built but before send, which starts the request.
        httpConnection.setContentType("application/json");
        httpConnection.setAuthorization("Bearer " + KeyCenter.appSign);
        httpConnection.send();
    }

    /**
     * Static entry point so other screens can open this activity without building the Intent
     * themselves.
     */
    public static void actionStart(Activity activity) {
        Intent intent = new Intent(activity, RoomMessageActivity.class);
        activity.startActivity(intent);
    }

    /**
     * Engine callbacks that drive the session; they change the same flags and views as the click
     * handlers.
     */
    private final BRTCListener brtcListener = new BRTCListener() {

        // Entering the room is what starts local capture and unmutes, so publishing begins only
        // after the server accepts the join.
        @Override
        public void onEnterRoom(long elapsed) {
            Log.d(TAG, "onEnterRoom, result: " + elapsed);

            // Preview must start before publish, since publish only unmutes tracks that
            // startLocalPreView opened.
            startLocalPreView();
            publish();
        }

        // Final teardown step of a session, reached after engine.exitRoom from the stop click or
        // from onDestroy.
        @Override
        public void onExitRoom(int reason) {
            Log.d(TAG, "onExitRoom, reason: " + reason);
            // Clearing the listener before destroying the shared engine stops more callbacks
            // reaching this activity; nulling the field makes the next publish click build a fresh
            // engine.
            if (engine != null) {
                engine.setListener(null);
                engine.destroySharedInstance();
                engine = null;
            }
            AppLogger.getInstance().callApi("Exit Room:" + "%s", roomID);

            // Labels are reset only when a flag is set, and both flags end false so the buttons
            // match the empty room.
            if (isPublish) {
                startPublishButton.setText(getString(R.string.start_publishing));
                isPublish = false;
            }
            if (isPlay) {
                startPlayButton.setText(getString(R.string.start_playing));
                isPlay = false;
            }
            // Drops both canvases' views; joinRoom adds new ones on the next entry.
            preview.removeAllViews();
            playView.removeAllViews();
            remoteUsers.clear();
        }

        // Stores each remote user once, so a repeated enter event does not add a second entry.
        @Override
        public void onRemoteUserEnterRoom(String userId) {
            Log.d(TAG, "onRemoteUserEnterRoom: " + userId);
            // The contains check keeps the list free of duplicates.
            if (!remoteUsers.contains(userId)) {
                remoteUsers.add(userId);
            }
        }

        // Removes the user from the play choices and stops playback if that user was the one being
        // played.
        @Override
        public void onRemoteUserLeaveRoom(String userId, int reason) {
            Log.d(TAG, "onRemoteUserLeaveRoom, userId: " + userId + ", reason: " + reason);
            if (remoteUsers.contains(userId)) {
                remoteUsers.remove(userId);
            }

            // Stopping here resets the button and flag without a click, so the next play click
            // picks the next user in the list.
            if (isPlay && userId.equals(playStreamId)) {
                unsubscribe();
                startPlayButton.setText(getResources().getString(R.string.start_playing));
                isPlay = false;
            }
        }

        @Override
        public void onUserVideoAvailable(String userId, boolean isVideoAvailable) {
            Log.d(TAG, "onUserVideoAvailable, userId: " + userId + ", available: " + isVideoAvailable);

        }

        @Override
        public void onUserSubStreamAvailable(String userId, boolean available) {
            Log.d(TAG, "onUserSubStreamAvailable, userId: " + userId + ", available: " + available);
        }

        // Playback counts as started only once a first frame from the chosen user arrives.
        @Override
        public void onFirstVideoFrame(String userId, int streamType, int width, int height) {
            Log.d(TAG, "onFirstVideoFrame, userId: " + userId + ", streamType: " + streamType +
                    ", width: " + width + ", height: " + height);
            // Frames from other users are ignored, and the null check guards equals against a null
            // userId.
            if (userId != null && userId.equals(playStreamId)) {
                startPlayButton.setText(getEmojiStringByUnicode(checkEmoji) + getResources().getString(R.string.stop_playing));
                isPlay = true;
            }
        }

        @Override
        public void onSendFirstLocalVideoFrame(int type) {
            Log.d(TAG, "onSendFirstLocalVideoFrame, type: " + type);
            if (userID.equals(type + "")) {
                return;
            }

            // isPublish becomes true only here, after the first local video frame is sent; until
            // then the send-command click refuses and the publish button still acts as start.
            startPublishButton.setText(getEmojiStringByUnicode(checkEmoji) + getString(R.string.stop_publishing));
            isPublish = true;

        }

        @Override
        public void onSendFirstLocalAudioFrame() {
            Log.d(TAG, "onSendFirstLocalAudioFrame()");
        }

        @Override
        public void onUserAudioAvailable(String userId, boolean isAudioAvailable) {
            Log.d(TAG, "onUserAudioAvailable, userId: " + userId + ", available: " + isAudioAvailable);
        }

        @Override
        public void onFirstAudioFrame(String userId) {
            Log.d(TAG, "onFirstAudioFrame, userId: " + userId);
        }


        @Override
        public void onError(int code, String errMsg, Bundle extraInfo) {
            Log.d(TAG, "onError, errCode: " + code + ", errMsg: " + errMsg);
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
            // new String(data) decodes the bytes with the platform default charset.
            Log.d(TAG, "onRecvSEIMsg, userId: " + userId + ", data: " + new String(data));
        }

        // Shows and logs each received command; the command ID and sequence number are only
        // written to the debug log.
        @Override
        public void onRecvCustomCmdMsg(String userId, int cmdID, int seq, byte[] message) {
            Log.d(TAG, "onRecvCustomCmdMsg, userId: " + userId + ", cmdID: " + cmdID + ", seq: " + seq +
                    ", message: " + new String(message));

            // Decodes with the default charset, matching getBytes() on the sending side.
            customCommandMessage.setText(userId + ":" + new String(message));

            AppLogger.getInstance().callApi("Received CustomCommand: %s UserID:%s", new String(message), userId);
        }

        @Override
        public void onStreamConnectionChange(String userId, BRTCDef.BRTCStreamState state) {
            Log.d(TAG, "onStreamConnectionChange, userId: " + userId + ", state: " + state);

        }

        @Override
        public void onMissCustomCmdMsg(String userId, int cmdID, int errCode, int missed) {
            Log.d(TAG, "onMissCustomCmdMsg, userId: " + userId + ", cmdID: " + cmdID + ", errCode: " + errCode +
                    ", missed: " + missed);
        }
    };

    /**
     * One button toggles the whole session: join and publish when isPublish is false, stop and
     * leave when it is true.
     */
    private void setStartPublishButtonEvent() {
        startPublishButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isPublish) {
                    // roomID and userID are read only here and kept in fields, so getToken and
                    // enterRoom use these values even if the inputs change later.
                    roomID = editRoomID.getText().toString().trim();
                    userID = editUserID.getText().toString().trim();

                    // Trimmed input, so all-space text counts as empty and is refused.
                    if (TextUtils.isEmpty(roomID) || TextUtils.isEmpty(userID)) {
                        Toast.makeText(RoomMessageActivity.this, "intput is null!", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // Required because getToken sends the ID as an int; for example "12a" is
                    // refused here instead of throwing later.
                    if (!EditTextUtils.isIntText(userID)) {
                        Toast.makeText(RoomMessageActivity.this, "userID is not a number!", Toast.LENGTH_SHORT).show();
                        return;
                    }

                    // Only starts an async join; publishing begins later in onEnterRoom, and
                    // isPublish flips in onSendFirstLocalVideoFrame.
                    joinRoom();

                    AppLogger.getInstance().callApi("Start Publishing Stream:%s", userID);

                } else {
                    // Mutes before stopping capture, so nothing more is sent while the preview is
                    // torn down.
                    unpublish();
                    stopLocalPreView();

                    AppLogger.getInstance().callApi("Stop Publishing Stream:%s", userID);

                    startPublishButton.setText(getResources().getString(R.string.start_publishing));
                    isPublish = false;

                    // performClick runs the play handler's stop branch so the remote stream is
                    // unsubscribed before leaving.
                    if (isPlay) {
                        startPlayButton.performClick();
                    }

                    // Leaving is async; the engine is destroyed and the views cleared in
                    // onExitRoom.
                    engine.exitRoom();//离开房间
                }
            }
        });
    }

    /**
     * Toggles playback of one remote user; isPlay decides which branch runs.
     */
    private void setStartPlayButtonEvent() {
        startPlayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isPlay) {
                    // With nobody else in the room the click does nothing and gives no message.
                    if (remoteUsers.isEmpty()) {
                        return;
                    }

                    // Always the earliest user still in the room, for example the first of two
                    // joined users.
                    playStreamId = remoteUsers.get(0);
                    subscribe();

                    AppLogger.getInstance().callApi("Start Playing Stream:%s", playStreamId);

                    // The label changes right away, but isPlay stays false until
                    // onFirstVideoFrame, so a second click before the first frame subscribes
                    // again.
                    startPlayButton.setText(getEmojiStringByUnicode(checkEmoji) + getResources().getString(R.string.stop_playing));
                } else {
                    // Uses the current playStreamId, which still names the user being played.
                    unsubscribe();

                    AppLogger.getInstance().callApi("Stop Playing Stream:%s", playStreamId);

                    startPlayButton.setText(getResources().getString(R.string.start_playing));
                    isPlay = false;

                }
            }
        });
    }

    /**
     * Opens camera preview on previewCanvas and starts the microphone; called from onEnterRoom, so
     * the canvas must already exist.
     */
    private void startLocalPreView() {
        engine.startLocalPreview(true,previewCanvas);
        engine.startLocalAudio(BRTCDef.BRTCAudioQuality.BRTCAudioQualityDefault);
    }

    /**
     * Unmutes both local tracks; paired with unpublish, which mutes them.
     */
    private void publish() {
        engine.muteLocalVideo(false);
        engine.muteLocalAudio(false);
    }

    /**
     * Mutes rather than stops, so capture keeps running until stopLocalPreView.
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
     * Unmutes the chosen user's audio and video and renders their main stream on playCanvas.
     */
    private void subscribe() {
        // Play can be clicked before any join or after onExitRoom nulled the engine; then nothing
        // happens.
        if (engine == null) {
            return;
        }

        engine.muteRemoteAudio(playStreamId, false);
        engine.muteRemoteVideoStream(playStreamId, false);
        // Uses the big stream type; unsubscribe stops the same type.
        engine.startRemoteView(playStreamId, BRTCDef.BRTCVideoStreamType.BRTCVideoStreamTypeBig, playCanvas);
    }

    /**
     * Reverses subscribe for playStreamId; the null check covers the call from
     * onRemoteUserLeaveRoom.
     */
    private void unsubscribe() {
        if (engine == null) {
            return;
        }

        engine.muteRemoteAudio(playStreamId, true);
        engine.muteRemoteVideoStream(playStreamId, true);
        engine.stopRemoteView(playStreamId, BRTCDef.BRTCVideoStreamType.BRTCVideoStreamTypeBig);
    }

    /**
     * Character.toChars gives one char for a code point up to 0xFFFF, such as 0x2705, and a
     * surrogate pair for larger ones, such as 0x1F7E2.
     */
    private String getEmojiStringByUnicode(int unicode) {
        return new String(Character.toChars(unicode));
    }

    /**
     * Sends the typed text as a custom command to the room after checking the inputs and that
     * publishing has started.
     */
    private void setSendCustomCommandMessageEvent() {
        commandSendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String strCommandMessage = editCustomCommand.getText().toString().trim();
                String strCommandId = editCustomCommandID.getText().toString().trim();

                // Both the message and the ID must be non-empty after trimming.
                if (TextUtils.isEmpty(strCommandMessage) || (TextUtils.isEmpty(strCommandId))) {
                    Toast.makeText(RoomMessageActivity.this, "input is null!", Toast.LENGTH_SHORT).show();
                    return;
                }

                // An ID that isn't an int counts as 0, which the range check below refuses.
                int commandId = EditTextUtils.isIntText(strCommandId) ? Integer.parseInt(strCommandId) : 0;

                // Only IDs 1 to 10 inclusive pass; for example "11" and "0" are refused.
                if (commandId > 10 || commandId < 1) {
                    Toast.makeText(RoomMessageActivity.this, "输入无效", Toast.LENGTH_SHORT).show();
                    return;
                }

                // Gates on isPublish, not on the engine, so commands wait until the first local
                // video frame was sent.
                if (!isPublish) {
                    Toast.makeText(RoomMessageActivity.this, "未进入房间，无法发送消息", Toast.LENGTH_SHORT).show();
                    return;
                }

                // The message goes out as bytes in the default charset; the boolean result only
                // picks which toast is shown.
                boolean isSend = engine.sendCustomCmdMsg(commandId, strCommandMessage.getBytes(), false, false);

                if (isSend) {
                    Toast.makeText(RoomMessageActivity.this, "消息发送成功", Toast.LENGTH_SHORT).show();

                    AppLogger.getInstance().callApi("Send CustomCommandMessage:%s to all users in the room", strCommandMessage);

                } else {
                    Toast.makeText(RoomMessageActivity.this, "消息发送失败", Toast.LENGTH_SHORT).show();
                }

            }
        });
    }

    /**
     * Opens a new log dialog each time the hidden log area is tapped.
     */
    private void setLogComponent() {
        logLinearLayout logHiddenView = findViewById(R.id.logView);

        logHiddenView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Shown through the support fragment manager, so it follows this activity's
                // lifecycle.
                LogView logview = new LogView(getApplicationContext());
                logview.show(getSupportFragmentManager(), null);

            }
        });
    }


    /**
     * Starts leaving the room if a session exists; the engine teardown itself happens in
     * onExitRoom.
     */
    @Override
    protected void onDestroy() {
        // engine is null when no join was made or the room was already left, so exitRoom is not
        // called twice.
        if (engine != null) {
            engine.exitRoom();
        }
        super.onDestroy();
    }
}
