/*
 * Runs a demo screen for a real-time room: the publish button fetches a user signature over HTTP,
 * enters the room with the shared BRTC engine and starts the camera preview, the play button shows
 * the first remote user, and the sharing button captures the screen while publishing. Button
 * handlers only start actions; the flags isPublish, isPlay and isShareScreen are set by callbacks
 * in brtcListener when the first local frame, first remote frame or capture start arrives. The
 * calls run in this order: token request, enterRoom, then onEnterRoom starting preview and
 * unmuting, and after that play or share. Leaving goes through exitRoom, whose onExitRoom callback
 * destroys the shared engine, nulls it and resets the publish and play flags, the views and the
 * remote user list.
 */
package org.jaltavia.others.ui;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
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

import com.blankj.utilcode.util.PermissionUtils;
import com.blankj.utilcode.util.ToastUtils;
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
import org.jaltavia.sdk.model.input.BRTCSendVideoConfig;
import org.jaltavia.sdk.model.output.BRTCStatistics;
import org.jaltavia.sdk.utils.AsyncHttpURLConnection;

public class ScreenSharingActivity extends AppCompatActivity {
    private static final String TAG = ScreenSharingActivity.class.getSimpleName();
    /**
     * Request code matched in onActivityResult for the result of the overlay permission screen.
     */
    private static final int OVERLAY_PERMISSION_REQ_CODE = 1234;

    private ImageView ivBack;
    private TextView tvTitle;
    private BRTC engine;

    private EditText editRoomID;
    private EditText editUserID;

    /**
     * True only after onSendFirstLocalVideoFrame; the publish button reads it to choose between
     * joining and leaving, and the sharing button refuses to act while it is false.
     */
    private boolean isPublish = false;
    /**
     * Set only by onFirstVideoFrame for playStreamId, so a play click that never gets a frame
     * leaves the button in its start state, and another click subscribes again.
     */
    private boolean isPlay = false;
    // 保存每次获取的远端用户 user id
    private List<String> remoteUsers = new ArrayList<>();
    // startPlayButton 订阅的 stream id
    private String playStreamId = "";

    private Button startSharingButton;
    private Button startPlayButton;
    private Button startPublishButton;

    /**
     * Unicode code points turned into text by getEmojiStringByUnicode; checkEmoji prefixes a
     * button label while its action is running.
     */
    private int checkEmoji = 0x2705;
    private int crossEmoji = 0x274c;
    private int roomConnectedEmoji = 0x1f7e2;
    private int roomDisconnectedEmoji = 0x1f534;

    private String roomID;
    private String userID;

    /**
     * Mirrors the engine's capture state: set in onScreenCaptureStarted, cleared in
     * onScreenCaptureStoped, and read by the sharing button to pick start or stop.
     */
    private boolean isShareScreen;

    LinearLayout preview;
    LinearLayout playView;
    /**
     * Both canvases are built inside the token callback, so they stay null until a signature has
     * come back.
     */
    BRTCVideoView previewCanvas;
    BRTCVideoView playCanvas;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }
        setContentView(R.layout.activity_screen_sharing);

        // Views must be bound first, because the handler methods below call setOnClickListener on
        // these fields.
        bindView();
        requestPermission();
        startSharingButtonEvent();
        setStartPublishButtonEvent();
        setStartPlayButtonEvent();
        setLogComponent();
    }

    private void bindView() {
        ivBack = findViewById(R.id.iv_back);
        tvTitle = findViewById(R.id.tv_title);
        tvTitle.setText(R.string.screen_share);

        editRoomID = findViewById(R.id.editRoomID);
        editUserID = findViewById(R.id.editUserID);

        startSharingButton = findViewById(R.id.startSharingButton);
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

    private void requestPermission() {

       final String[] permissions = {
                Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO
        };

        // Below Marshmallow there are no runtime permissions, so nothing is requested; from
        // Marshmallow on, both are asked for together when either one is missing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if(ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED
                    || ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED){
                requestPermissions(permissions, 101 );
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == OVERLAY_PERMISSION_REQ_CODE) {
            // Only above N is the overlay grant checked again; if the user came back without
            // granting it, a toast asks them to enable it in settings.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N) {
                if (!Settings.canDrawOverlays(this)) {
                    Toast.makeText(getApplicationContext(), "请在设置-权限设置里打开悬浮窗权限", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    private void joinRoom() {
        // The engine is a process-wide shared instance; onExitRoom destroys it and nulls this
        // field, so each later join asks for it again.
        engine = BRTC.sharedInstance(this);
        AppLogger.getInstance().callApi("CreateBRTCEngine");
        engine.setListener(brtcListener);
        // Wraps the API base url as {"brtc.global.config": {"api_url": ...}} and passes that JSON
        // string through the experimental API before entering the room.
        JsonObject api = new JsonObject();
        api.addProperty("api_url", DemoConstants.API_URL);
        JsonObject globalConfig = new JsonObject();
        globalConfig.add("brtc.global.config", api);
        engine.callExperimentalAPI(globalConfig.toString());
        engine.enableAudioVolumeEvaluation(200);
        engine.setNetworkQosParam(new BRTCDef.BRTCNetworkQosParam(BRTCDef.BRTCVideoQosPreference.BRTCVideoQosPreferenceClear, 1));
        // Entering the room waits for the signature; if the HTTP call fails or the reply is not a
        // JSON object, this callback never runs and the room is not entered.
        getToken(uSig -> {
            // An exit while the request was in flight has already nulled engine, in which case the
            // reply is dropped.
            if (engine != null) {
                BRTCDef.BRTCParams brtcParams = new BRTCDef.BRTCParams("YOUR_SDK_APP_ID", roomID, new BRTCDef.BRTCUser(userID), uSig);
                engine.enterRoom(brtcParams);
                // The HTTP callback is not assumed to be on the main thread, so creating the
                // canvases and adding their views is posted to it.
                ScreenSharingActivity.this.runOnUiThread(new Runnable() {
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
        // Logged as soon as the token request is sent, before the room is actually entered.
        AppLogger.getInstance().callApi("joinRoom: %s", roomID);
    }

    /**
     * One-method callback so the token result can be handed back through a lambda.
     */
    private interface RequestCallBack<T> {
        void result(T value);
    }

    /**
     * Posts a JSON body with the user, app and room ids and a duration to the token endpoint,
     * authorised with the app sign as a bearer token, and hands data.u_sig from the reply to the
     * callback.
     */
    private void getToken(RequestCallBack<String> callBack) {
        JsonObject params = new JsonObject();
        // userID parses as an int: the click handler refuses any other text.
        params.addProperty("user_id", Integer.valueOf(userID));
        params.addProperty("app_id", KeyCenter.appID);
        params.addProperty("room_id", roomID);
        // 4 * 60 * 60 = 14400, the lifetime value sent to the token service.
        params.addProperty("duration", 4 * 60 * 60);

        Gson gson = new GsonBuilder().disableHtmlEscaping().create();
        String message = gson.toJson(params);
        AsyncHttpURLConnection connection = new AsyncHttpURLConnection(AsyncHttpURLConnection.HTTPMETHOD.POST, DemoConstants.API_URL + "/api/auth/service/token", message, new AsyncHttpURLConnection.AsyncHttpEvents() {
            @Override
            public void onHttpError(Exception error) {
                // Errors are only logged; the callback is not invoked, so the join stops here.
                Log.d(TAG, "onHttpError(): jsonObject " + error.toString());
            }

            @Override
            public void onHttpComplete(String response) {
                JsonElement jsonResponse = new JsonParser().parse(response);

                // A reply that is not a JSON object is ignored, which also leaves the join
                // unfinished.
                if (jsonResponse != null && jsonResponse.isJsonObject()) {
                    JsonObject jsonObject = jsonResponse.getAsJsonObject();
                    // the response carries the user signature, so its body is not logged
                    Log.d(TAG, "onHttpComplete()");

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
        connection.setContentType("application/json");
        connection.setAuthorization("Bearer " + KeyCenter.appSign);
        connection.send();
    }

    /**
     * Entry point other screens use to open this activity.
     */
    public static void actionStart(Activity activity) {
        Intent intent = new Intent(activity, ScreenSharingActivity.class);
        activity.startActivity(intent);
    }

    private void setStartPublishButtonEvent(){
        startPublishButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Not yet publishing: validate the input and join. The button text and isPublish
                // change only later, in onSendFirstLocalVideoFrame.
                if (!isPublish) {
                    roomID = editRoomID.getText().toString().trim();
                    userID = editUserID.getText().toString().trim();
                    if (TextUtils.isEmpty(roomID) || TextUtils.isEmpty(userID)) {
                        Toast.makeText(ScreenSharingActivity.this, "intput is null!", Toast.LENGTH_SHORT).show();
                    } else if (!EditTextUtils.isIntText(userID)) {
                        Toast.makeText(ScreenSharingActivity.this, "userID is not a number!", Toast.LENGTH_SHORT).show();
                    } else {
                        joinRoom();
                        AppLogger.getInstance().callApi("Start Publishing Stream:%s", userID);

                    }
                } else {
                    // The stop path mutes and stops local media, then stops playback, then exits
                    // the room; exitRoom has to come last because onExitRoom destroys the engine
                    // the earlier calls use.
                    unpublish();
                    stopLocalPreView();
                    AppLogger.getInstance().callApi("Stop Publishing Stream:%s", userID);
                    startPublishButton.setText(getResources().getString(R.string.start_publishing));
                    isPublish = false;
                    if (isPlay) {
                        // performClick runs the play handler while isPlay is still true, so it
                        // takes the unsubscribe branch and resets the play button.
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
                // Starting play needs at least one known remote user; with an empty list the click
                // does nothing.
                if (!isPlay) {
                    if (remoteUsers.isEmpty()) {
                        return;
                    }
                    // Plays the earliest remote user still in the list; for example, if users "12"
                    // and then "34" joined, it picks "12".
                    playStreamId = remoteUsers.get(0);
                    subscribe();
                    AppLogger.getInstance().callApi("Start Playing Stream:%s", playStreamId);
                } else {
                    unsubscribe();
                    AppLogger.getInstance().callApi("Stop Playing Stream:%s", playStreamId);
                    startPlayButton.setText(getResources().getString(R.string.start_playing));
                    isPlay = false;
                }
            }
        });
    }

    /**
     * Unmutes the remote audio and video of playStreamId and renders its big stream into
     * playCanvas; with no engine it does nothing.
     */
    private void subscribe(){
        if (engine != null) {
            engine.muteRemoteAudio(playStreamId, false);
            engine.muteRemoteVideoStream(playStreamId, false);
            engine.startRemoteView(playStreamId, BRTCDef.BRTCVideoStreamType.BRTCVideoStreamTypeBig, playCanvas);
        }
    }

    /**
     * Reverses subscribe: mutes both tracks and stops rendering the big stream.
     */
    private void unsubscribe(){
        if (engine != null) {
            engine.muteRemoteAudio(playStreamId, true);
            engine.muteRemoteVideoStream(playStreamId, true);
            engine.stopRemoteView(playStreamId, BRTCDef.BRTCVideoStreamType.BRTCVideoStreamTypeBig);
        }
    }

    private void startSharingButtonEvent() {
        startSharingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sharing needs an established publish, because capture goes through the engine
                // that the join created.
                if (!isPublish) {
                    Toast.makeText(ScreenSharingActivity.this, "未进入房间，无法共享屏幕", Toast.LENGTH_SHORT).show();
                } else {
                    // Stopping only asks the engine; the button and isShareScreen change when
                    // onScreenCaptureStoped arrives.
                    if(!isShareScreen) {
                        startScreenCapture();
                    } else {
                        engine.stopScreenCapture();
                    }
                }
            }
        });
    }

    /**
     * From Marshmallow on, capture starts only once the draw-over-other-apps permission is held,
     * and the permission is requested first when it is missing; older versions start capture
     * directly.
     */
    private void startScreenCapture() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!PermissionUtils.isGrantedDrawOverlays()) {
                ToastUtils.showLong("需要打开悬浮窗权限");
                PermissionUtils.requestDrawOverlays(new PermissionUtils.SimpleCallback() {
                    @Override
                    public void onGranted() {
                        screenCapture();
                    }

                    @Override
                    public void onDenied() {
                        ToastUtils.showLong("需要打开悬浮窗权限");
                    }
                });
            } else {
                screenCapture();
            }
        } else {
            screenCapture();
        }
    }

    /**
     * Encodes the capture at the 1280x720 preset in portrait mode at 10 fps with a bandwidth value
     * of 1200, using default share parameters.
     */
    private void screenCapture() {
        BRTCDef.BRTCVideoEncParam sendConfig = new BRTCDef.BRTCVideoEncParam();
        sendConfig.width = BRTCSendVideoConfig.BRTC_VS_1280_720.width;
        sendConfig.height = BRTCSendVideoConfig.BRTC_VS_1280_720.height;
        sendConfig.bandWidth = 1200;
        sendConfig.resolutionMode = BRTCDef.BRTCVideoResolutionMode.BRTCVideoResolutionModePortrait;
        sendConfig.fps = 10;
        BRTCDef.BRTCScreenShareParams shareConfig = new BRTCDef.BRTCScreenShareParams();
        engine.startScreenCapture(sendConfig, shareConfig);
    }

    /**
     * Starts the camera preview into previewCanvas and local audio capture at default quality.
     */
    private void startLocalPreView(){
        engine.startLocalPreview(true, previewCanvas);
        engine.startLocalAudio(BRTCDef.BRTCAudioQuality.BRTCAudioQualityDefault);
    }

    /**
     * publish and unpublish only toggle mute on local audio and video; capture keeps running until
     * stopLocalPreView ends it.
     */
    private void publish(){
        engine.muteLocalVideo(false);
        engine.muteLocalAudio(false);
    }

    private void unpublish(){
        engine.muteLocalVideo(true);
        engine.muteLocalAudio(true);
    }

    private void stopLocalPreView(){
        engine.stopLocalPreview();
        engine.stopLocalAudio();
    }
    /**
     * Engine callbacks that drive the activity's flags and buttons; most other events are only
     * logged.
     */
    private final BRTCListener brtcListener = new BRTCListener() {
        @Override
        public void onEnterRoom(long result) {
            Log.d(TAG, "onEnterRoom, result: " + result);

            // Local capture and unmuting begin only after the room has been entered.
            startLocalPreView();
            publish();
        }

        @Override
        public void onExitRoom(int reason) {
            Log.d(TAG, "onExitRoom, reason: " + reason);
            // Screen capture is stopped first, while the engine still exists, before it is torn
            // down below.
            if (isShareScreen) {
                engine.stopScreenCapture();
            }
            // Detaches the listener before destroying the shared instance so no further callbacks
            // reach this activity, then nulls engine so the null checks elsewhere skip engine
            // calls.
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
            if(isPlay){
                startPlayButton.setText(getString(R.string.start_playing));
                isPlay = false;
            }
            // Empties both containers; joinRoom adds new canvases on the next join.
            preview.removeAllViews();
            playView.removeAllViews();
            // Remote user ids belong to the room just left, so they are cleared.
            remoteUsers.clear();
        }

        @Override
        public void onRemoteUserEnterRoom(String userId) {
            Log.d(TAG, "onRemoteUserEnterRoom: " + userId);
            // A repeated enter for the same id is ignored, so the list holds no duplicates.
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

            // If the user being played leaves, playback is stopped and the play button is reset,
            // as a stop click would do.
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
            // The play button switches to its stop state only on a frame from playStreamId, which
            // confirms that the subscription delivers video.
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
        public void onSendFirstLocalVideoFrame(int type) {
            Log.d(TAG, "onSendFirstLocalVideoFrame, type: " + type);
            if (userID.equals(type + "")) {
                return;
            }
            // Marks publishing as live; from here the publish button leaves the room and sharing
            // is allowed.
            startPublishButton.setText(getEmojiStringByUnicode(checkEmoji) + getString(R.string.stop_publishing));
            isPublish = true;
        }

        @Override
        public void onSendFirstLocalAudioFrame() {
            Log.d(TAG, "onSendFirstLocalAudioFrame()");
        }

        @Override
        public void onUserVoiceVolume(ArrayList<BRTCDef.BRTCVolumeInfo> userVolumes, int totalVolume) {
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
        public void onStatistics(BRTCStatistics statics) {
        }

        @Override
        public void onScreenCaptureStarted() {
            // Posted to the UI thread because it changes a button's text.
            ScreenSharingActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    startSharingButton.setText(getEmojiStringByUnicode(checkEmoji) + getResources().getString(R.string.stop_share));
                    AppLogger.getInstance().callApi("Start share screen.");
                    isShareScreen = true;
                }
            });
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
            // Also posted to the UI thread; clearing isShareScreen makes the next click on the
            // sharing button start capture again.
            ScreenSharingActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    startSharingButton.setText(getResources().getString(R.string.start_share));
                    AppLogger.getInstance().callApi("Stop share screen:%s", reason);
                    isShareScreen = false;
                }
            });
        }

        @Override
        public void onRecvSEIMsg(String userId, byte[] data) {
            Log.d(TAG, "onRecvSEIMsg, userId: " + userId + ", data: " + new String(data));
        }

        @Override
        public void onStreamConnectionChange(String userId, BRTCDef.BRTCStreamState state) {
            Log.d(TAG, "onStreamConnectionChange, userId: " + userId + ", state: " + state);
        }

        @Override
        public void onRecvCustomCmdMsg(String userId, int cmdID, int seq, final byte[] message) {
            Log.d(TAG, "onRecvCustomCmdMsg, userId: " + userId + ", cmdID: " + cmdID + ", seq: " + seq + ", message: " + new String(message));
        }

        @Override
        public void onMissCustomCmdMsg(String userId, int cmdID, int errCode, int missed) {
            Log.d(TAG, "onMissCustomCmdMsg, userId: " + userId + ", cmdID: " + cmdID + ", errCode: " + errCode + ", missed: " + missed);
        }
    };

    /**
     * Character.toChars handles code points above 0xFFFF: 0x2705 gives one char, while 0x1f7e2
     * becomes a surrogate pair of two chars.
     */
    private String getEmojiStringByUnicode(int unicode) {
        return new String(Character.toChars(unicode));
    }


    /**
     * Tapping the log area shows a new LogView through the support fragment manager.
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
        // Leaving the room on destroy lets onExitRoom release the shared engine; if the user never
        // joined, there is nothing to leave.
        if (engine != null) {
            engine.exitRoom();
        }
        super.onDestroy();
    }
}
