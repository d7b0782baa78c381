/*
 * Runs a one-room call screen that publishes the local camera and microphone, plays one remote
 * user, and sends and lists SEI text messages. A publish click checks the room ID and numeric user
 * ID, creates the shared BRTC engine, fetches a signature from the token service over HTTP, and
 * enters the room only after the signature arrives. The engine's onEnterRoom callback then starts
 * the preview and unmutes local media. The isPublish and isPlay flags turn true only inside engine
 * callbacks that report first frames, not in the click handlers. Remote user IDs collected from
 * enter and leave callbacks feed the play button, and onExitRoom destroys the engine and resets
 * the flags, views and remote user list.
 */
package org.jaltavia.others.ui;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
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
import org.jaltavia.others.R;
import org.jaltavia.sdk.BRTC;
import org.jaltavia.sdk.BRTCDef;
import org.jaltavia.sdk.BRTCListener;
import org.jaltavia.sdk.BRTCVideoView;
import org.jaltavia.sdk.adapter.BRTCAdaptCanvas;
import org.jaltavia.sdk.model.output.BRTCStatistics;
import org.jaltavia.sdk.utils.AsyncHttpURLConnection;

public class SEIActivity extends AppCompatActivity {
    private static final String TAG = SEIActivity.class.getSimpleName();
    /**
     * Null until joinRoom runs, and set back to null in onExitRoom after the shared instance is
     * destroyed. subscribe and unsubscribe check for null, while the other engine calls assume a
     * live room session.
     */
    private BRTC engine;
    private EditText editRoomID;
    private EditText editUserID;
    private Button startPlayButton;
    private Button startPublishButton;
    LinearLayout preview;
    LinearLayout playView;
    private Button sendSeiButton;
    private EditText editSei;
    private ListView receivedSEIList;
    private ArrayAdapter<String> adapter;
    /**
     * Backing list of the adapter built in setLayout. onRecvSEIMsg appends to it, and a room exit
     * does not clear it, so received messages stay listed for the life of the activity.
     */
    private ArrayList<String> receivedSEI = new ArrayList<>();
    BRTCVideoView previewCanvas;
    BRTCVideoView playCanvas;
    /**
     * isPublish becomes true only in onSendFirstLocalVideoFrame, and isPlay only in
     * onFirstVideoFrame for the chosen stream. Both are set back to false by the stop clicks and
     * by onExitRoom.
     */
    private boolean isPublish = false;
    private boolean isPlay = false;
    private String roomID;
    private String userID;
    /**
     * Code points that getEmojiStringByUnicode turns into prefixes for the button labels.
     */
    private int checkEmoji = 0x2705;
    private int crossEmoji = 0x274C;
    private int roomConnectedEmoji = 0x1F7E2;
    private int roomDisconnectedEmoji = 0x1F534;
    /**
     * Remote user IDs in arrival order, each held once. The play click always takes index 0.
     */
    private List<String> remoteUsers = new ArrayList<>();
    /**
     * The remote user chosen by the last play click. onFirstVideoFrame and onRemoteUserLeaveRoom
     * compare incoming IDs against it.
     */
    private String playStreamId = "";
    private ImageView ivBack;
    private TextView tvTitle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The light status bar flag exists only from API 23, so older systems keep the default
        // status bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            View decorView = getWindow().getDecorView();
            int option = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            decorView.setSystemUiVisibility(option);
        }
        setContentView(R.layout.activity_sei);
        // bindView must run before the set*Event methods and setLayout, because they attach
        // listeners and the adapter to the views it assigns.
        bindView();
        requestPermission();
        setStartPublishButtonEvent();
        setStartPlayButtonEvent();
        setSendSeiMessageEvent();
        setLogComponent();
        // Creates the adapter that onRecvSEIMsg notifies. Messages can only arrive after a room is
        // entered by a later click, so the adapter already exists when they do.
        setLayout();
    }

    private void bindView() {
        ivBack = findViewById(R.id.iv_back);
        tvTitle = findViewById(R.id.tv_title);
        tvTitle.setText(R.string.sei);

        editRoomID = findViewById(R.id.editRoomID);
        editUserID = findViewById(R.id.editUserID);
        startPlayButton = findViewById(R.id.startPlayButton);
        startPublishButton = findViewById(R.id.startPublishButton);
        preview = findViewById(R.id.PreviewView);
        playView = findViewById(R.id.PlayView);
        sendSeiButton = findViewById(R.id.seiSendButton);
        editSei = findViewById(R.id.editSei);
        receivedSEIList = findViewById(R.id.receivedSEIList);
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

        // Before API 23 these permissions are granted at install time. A runtime request is made
        // only on newer systems and only when the camera or audio permission is still missing. 101
        // is the request code the result would carry.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED
                    || ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(permissions, 101);
            }
        }
    }

    /**
     * Engine callbacks. Most of them only log; the ones that change state are room entry and exit,
     * first local and remote frames, remote users entering and leaving, and received SEI messages.
     */
    private final BRTCListener brtcListener = new BRTCListener() {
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
        public void onEnterRoom(long result) {
            Log.d(TAG, "onEnterRoom, result: " + result);
            // Starts the preview and unmutes local media whatever value result holds.
            startLocalPreView();
            publish();
        }

        @Override
        public void onExitRoom(int reason) {
            Log.d(TAG, "onExitRoom, reason: " + reason);
            // The listener is cleared before the shared instance is destroyed. engine then becomes
            // null, so the next publish click gets a new instance from sharedInstance.
            if (null != engine) {
                engine.setListener(null);
                BRTC.destroySharedInstance();
                engine = null;
            }
            AppLogger.getInstance().callApi("Exit Room:%s",roomID);

            // A stop click has already set isPublish to false, so this branch only resets the
            // label when the exit came from somewhere else, such as onDestroy.
            if (isPublish) {
                startPublishButton.setText(getString(R.string.start_publishing));
                isPublish = false;
            }

            if (isPlay) {
                startPlayButton.setText(getString(R.string.start_playing));
                isPlay = false;
            }

            // joinRoom adds new canvases on every entry, so without this removal each container
            // would collect one extra canvas per session.
            preview.removeAllViews();
            playView.removeAllViews();
            remoteUsers.clear();
        }

        @Override
        public void onSendFirstLocalAudioFrame() {
            Log.d(TAG, "onSendFirstLocalAudioFrame()");
        }

        @Override
        public void onSendFirstLocalVideoFrame(int streamType) {
            Log.d(TAG, "onSendFirstLocalVideoFrame, type: " +  streamType);
            // Returns early, leaving the label and flag unchanged, when the user ID text equals
            // the stream type number as text, for example user ID "0" with stream type 0.
            if (userID.equals(streamType + "")) {
                return;
            }
            startPublishButton.setText(getEmojiStringByUnicode(checkEmoji) + getString(R.string.stop_publishing));
            isPublish = true;
        }

        @Override
        public void onStatistics(BRTCStatistics statistics) {

        }

        @Override
        public void onUserVoiceVolume(ArrayList<BRTCDef.BRTCVolumeInfo> userVolumes, int totalVolume) {
        }

        @Override
        public void onRemoteUserEnterRoom(String userId) {
            Log.d(TAG, "onRemoteUserEnterRoom: " + userId);
            // The contains check keeps each ID once, even if the same user is reported entering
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
            // If the user who left is the one being played, its audio and view are muted and
            // stopped and the play button goes back to its start label.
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
        public void onFirstVideoFrame(String userId, int streamType, int width, int height) {
            Log.d(TAG, "onFirstVideoFrame, userId: " + userId + ", streamType: " + streamType + ", width: " + width + ", height: " + height);
            // Only the stream chosen by the play click changes the play state. First frames from
            // other users, and calls with a null ID, are only logged.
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
        public void onRecvSEIMsg(final String userId, final byte[] message) {
            // The bytes are decoded with the platform default charset, which matches the
            // getBytes() call on the sending side; on Android that charset is UTF-8.
            Log.d(TAG, "onRecvSEIMsg: " + new String(message));
            receivedSEI.add(new String(message));
            // The list is the adapter's own backing list, so notifying the adapter is enough to
            // show the new row.
            adapter.notifyDataSetChanged();
            AppLogger.getInstance().callApi("Received SeiMessage: %s UserID:%s", new String(message),userId);
        }

        @Override
        public void onRecvCustomCmdMsg(String userId, int cmdID, int seq, byte[] message) {
            Log.d(TAG, "onRecvCustomCmdMsg, userId: " + userId + ", cmdID: " + cmdID + ", seq: " + seq + ", message: " + new String(message));

        }

        @Override
        public void onStreamConnectionChange(String streamId, BRTCDef.BRTCStreamState state) {
            Log.d(TAG, "onStreamConnectionChange, userId: " + streamId + ", state: " + state);

        }

        @Override
        public void onMissCustomCmdMsg(String userId, int cmdID, int errCode, int missed) {
            Log.d(TAG, "onMissCustomCmdMsg, userId: " + userId + ", cmdID: " + cmdID + ", errCode: " + errCode + ", missed: " + missed);

        }
    };

    private void joinRoom() {
        // sharedInstance returns the process-wide engine. It is fully configured here, before the
        // token request, so enterRoom later runs on an engine that is already set up.
        engine = BRTC.sharedInstance(this);
        AppLogger.getInstance().callApi("CreateBRTCEngine");
        initLogConfig();
        engine.setListener(brtcListener);
        JsonObject params = new JsonObject();
        params.addProperty("api_url", DemoConstants.API_URL);
        JsonObject globalConfig = new JsonObject();
        globalConfig.add("brtc.global.config", params);
        // The string passed is {"brtc.global.config":{"api_url":...}} with DemoConstants.API_URL
        // as the value, which is the same base URL the token request uses.
        engine.callExperimentalAPI(globalConfig.toString());
        engine.enableAudioVolumeEvaluation(200);
        engine.setNetworkQosParam(new BRTCDef.BRTCNetworkQosParam(BRTCDef.BRTCVideoQosPreference.BRTCVideoQosPreferenceClear, 1));
        // getToken returns at once, and the room is entered later from this callback. The canvas
        // work is posted with runOnUiThread because it adds views to the layouts.
        getToken(new RequestCallBack<String>() {
            @Override
            public void result(String uSig) {
                // If onExitRoom has already cleared engine before the signature arrives, both room
                // entry and canvas creation are skipped.
                if (engine != null) {
                    BRTCDef.BRTCParams brtcParams = new BRTCDef.BRTCParams("YOUR_SDK_APP_ID", roomID, new BRTCDef.BRTCUser(userID), uSig);
                    engine.enterRoom(brtcParams);
                    SEIActivity.this.runOnUiThread(new Runnable() {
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
            }


        });
        // Logged as soon as the token request has started, before the room is actually entered.
        AppLogger.getInstance().callApi("joinRoom: %s", roomID);
    }

    private void initLogConfig() {
        SharedPreferences sp = getSharedPreferences("brtc_log_config", MODE_PRIVATE);
        // The default of 6 applies when nothing is stored. A stored 2 maps to Info and, since 2 is
        // not 6, also sets a log directory. A stored 5 or any other unlisted value maps to None,
        // but only exactly 6 skips the directory, so 5 still sets a path.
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
            default:
                break;
        }

        engine.setLogLevel(logLevel);

        if (level != 6) {
            // The path sits under the app's external files directory and ends in
            // /bjyLogFile/log/brtc.
            String path = getExternalFilesDir(null).getAbsolutePath() + "/bjyLogFile" + "/log/brtc";
            engine.setLogDirPath(path);

        }
        // Console output stays off unless the preference has been set to true.
        boolean enableConsole = sp.getBoolean("enableConsole", false);
        engine.setConsoleEnabled(enableConsole);
    }

    /**
     * One-method callback that getToken uses to hand the signature string back to joinRoom.
     */
    private interface RequestCallBack<T> {
        public void result(T object);
    }

    /**
     * userID parses as an int: the click handler refuses any other text.
     */
    private void getToken(RequestCallBack<String> callBack) {
        JsonObject params = new JsonObject();
        // Integer.valueOf makes user_id a JSON number. For user "42" and room "r1" the body is
        // {"user_id":42,"app_id":...,"room_id":"r1","duration":14400}.
        params.addProperty("user_id", Integer.valueOf(userID));
        params.addProperty("app_id", KeyCenter.appID);
        params.addProperty("room_id", roomID);
        params.addProperty("duration", 14400);

        Gson gson = new GsonBuilder().disableHtmlEscaping().create();
        String message = gson.toJson(params);
        AsyncHttpURLConnection connection = new AsyncHttpURLConnection(AsyncHttpURLConnection.HTTPMETHOD.POST, DemoConstants.API_URL + "/api/auth/service/token", message, new AsyncHttpURLConnection.AsyncHttpEvents() {

            // HTTP errors are logged and shown. The callback never fires, so the room is not entered.
            @Override
            public void onHttpError(Exception e) {
                Log.d(TAG, "onHttpError(): jsonObject " + e.toString());
                runOnUiThread(() -> Toast.makeText(SEIActivity.this, "token request failed!", Toast.LENGTH_SHORT).show());

            }

            @Override
            public void onHttpComplete(String response) {
                // Gson's parse throws on malformed text. A body that parses but is not a JSON
                // object calls nothing back, so in that case the room is not entered either.
                JsonElement jsonResponse = new JsonParser().parse(response);
                if (jsonResponse != null && jsonResponse.isJsonObject()) {
                    JsonObject jsonObject = jsonResponse.getAsJsonObject();
                    Log.d(TAG, "onHttpComplete(): token response received");
                    JsonObject data = jsonObject.getAsJsonObject("data");
                    if (data != null && data.get("u_sig") != null) {
                        String uSig = data.get("u_sig").getAsString();
                        callBack.result(uSig);
                    } else {
                        // When data or u_sig is missing, the literal text "token is null" is
                        // passed on and used as the signature in enterRoom.
                        callBack.result("token is null");
                    }

                }
            }
        }, 3000);
        connection.setContentType("application/json");
        // Both headers have to be set before send() is called.
        connection.setAuthorization("Bearer " + KeyCenter.appSign);
        connection.send();
    }

    /**
     * Entry point that other activities use to open this screen.
     */
    public static void actionStart(Activity activity) {
        Intent intent = new Intent(activity, SEIActivity.class);
        activity.startActivity(intent);
    }


    private void setStartPublishButtonEvent() {
        startPublishButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both fields are trimmed before they are checked. For example, " 100 " and " 7 "
                // become "100" and "7" and pass, an empty field is rejected, and user "abc" fails
                // the integer check.
                if (!isPublish) {
                    roomID = editRoomID.getText().toString().trim();
                    userID = editUserID.getText().toString().trim();
                    if (TextUtils.isEmpty(roomID) || TextUtils.isEmpty(userID)) {
                        Toast.makeText(SEIActivity.this, "intput is null!", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    if (!EditTextUtils.isIntText(userID)) {
                        Toast.makeText(SEIActivity.this, "userID is not a number!", Toast.LENGTH_SHORT).show();
                        return;
                    }

                    // joinRoom returns before the room is entered. isPublish stays false until the
                    // first local video frame is reported, so the label does not change here.
                    joinRoom();

                    AppLogger.getInstance().callApi("Start Publishing Stream:%s",userID);
                } else {
                    // The order matters here. Local media is muted and stopped first. Playback is
                    // then stopped through performClick while engine is still set. exitRoom comes
                    // last, and its callback destroys the engine. isPublish is already false by
                    // then, so onExitRoom does not reset the publish label a second time.
                    unpublish();
                    stopLocalPreView();
                    AppLogger.getInstance().callApi("Stop Publishing Stream:%s",userID);
                    startPublishButton.setText(getResources().getString(R.string.start_publishing));
                    isPublish = false;
                    if (isPlay) {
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
                if (!isPlay) {
                    // With no remote users the click does nothing. Otherwise the user who arrived
                    // first is played.
                    if (remoteUsers.isEmpty()) {
                        return;
                    }
                    playStreamId = remoteUsers.get(0);
                    // Unmutes the remote audio and video and binds the stream to playCanvas.
                    // isPlay and the label wait for onFirstVideoFrame.
                    subscribe();
                    AppLogger.getInstance().callApi("Start Playing Stream:%s",playStreamId);
                } else {
                    unsubscribe();
                    AppLogger.getInstance().callApi("Stop Playing Stream:%s",playStreamId);
                    startPlayButton.setText(getResources().getString(R.string.start_playing));
                    isPlay = false;
                }
            }
        });
    }

    private void startLocalPreView() {
        // Renders the camera into the canvas that joinRoom created after the signature arrived.
        engine.startLocalPreview(true, previewCanvas);
        engine.startLocalAudio(BRTCDef.BRTCAudioQuality.BRTCAudioQualityDefault);
    }

    /**
     * Publishing here only unmutes. The preview and audio capture keep running across publish and
     * unpublish until stopLocalPreView.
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
     * The null check covers calls made after onExitRoom has cleared engine.
     */
    private void subscribe() {
        if (null != engine) {
            engine.muteRemoteAudio(playStreamId, false);
            engine.muteRemoteVideoStream(playStreamId, false);
            engine.startRemoteView(playStreamId, BRTCDef.BRTCVideoStreamType.BRTCVideoStreamTypeBig, playCanvas);
        }
    }

    private void unsubscribe() {
        if (null != engine) {
            engine.muteRemoteAudio(playStreamId, true);
            engine.muteRemoteVideoStream(playStreamId, true);
            engine.stopRemoteView(playStreamId, BRTCDef.BRTCVideoStreamType.BRTCVideoStreamTypeBig);
        }
    }

    /**
     * Character.toChars returns two UTF-16 chars for code points above 0xFFFF, such as 0x1F7E2,
     * and one char otherwise. It throws IllegalArgumentException for an invalid code point.
     */
    private String getEmojiStringByUnicode(int unicode) {
        return new String(Character.toChars(unicode));
    }


    private void setSendSeiMessageEvent() {
        sendSeiButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String strSeiMessage = editSei.getText().toString().trim();
                if (TextUtils.isEmpty(strSeiMessage)) {
                    Toast.makeText(SEIActivity.this, "input is null!", Toast.LENGTH_SHORT).show();
                } else {
                    // Sending needs isPublish, which only turns true after the first local video
                    // frame has gone out. Until then the click shows a long toast instead. The
                    // trimmed text is sent as default-charset bytes, which the receiving callback
                    // decodes the same way.
                    if (!isPublish) {
                        Toast.makeText(SEIActivity.this, "未进入房间，无法发送消息", Toast.LENGTH_LONG).show();
                    } else {
                        engine.sendSEIMsg(strSeiMessage.getBytes(), 1);
                        AppLogger.getInstance().callApi("Send SeiMessage:%s to all users in the room",strSeiMessage);
                    }

                }
            }
        });
    }

    private void setLogComponent() {
        logLinearLayout logHiddenView = findViewById(R.id.logView);
        // Tapping the log area opens a new LogView through the fragment manager, with no tag.
        logHiddenView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LogView logview = new LogView(getApplicationContext());
                logview.show(getSupportFragmentManager(), null);

            }
        });

    }

    private void setLayout() {
        // The adapter wraps receivedSEI directly, so rows match the list's order and size.
        adapter = new ArrayAdapter<String>(getApplicationContext(), android.R.layout.simple_list_item_1, receivedSEI) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                TextView text = view.findViewById(android.R.id.text1);
                // Applied on every bind, so recycled rows are recolored white as well.
                text.setTextColor(Color.WHITE);
                return view;
            }
        };
        receivedSEIList.setAdapter(adapter);
    }

    @Override
    protected void onDestroy() {
        // Cleanup happens in onExitRoom once the engine reports the exit. With no engine there is
        // no room to leave.
        if (null != engine) {
            engine.exitRoom();
        }
        super.onDestroy();
    }
}
