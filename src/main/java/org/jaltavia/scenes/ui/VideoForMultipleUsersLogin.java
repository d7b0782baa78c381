/*
 * Collects a room ID, user ID, user name, frame rate, resolution and bitrate for a multi-user
 * video call, then joins the room and opens the call screen. The spinner listeners write the
 * chosen resolution and bitrate into one shared encoder-parameter object. The login button checks
 * the text fields, adds the frame rate, calls joinRoom and then applies those parameters to the
 * engine. joinRoom configures the shared BRTC engine and asks getToken for a signature. The reply
 * callback enters the room with that signature and starts VideoForMultipleUsersActivity, passing
 * the IDs and name as extras.
 */
package org.jaltavia.scenes.ui;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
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

import org.jaltavia.commontools.AppLogger;
import org.jaltavia.commontools.DemoConstants;
import org.jaltavia.commontools.EditTextUtils;
import org.jaltavia.commontools.KeyCenter;
import org.jaltavia.scenes.R;
import org.jaltavia.sdk.BRTC;
import org.jaltavia.sdk.BRTCDef;
import org.jaltavia.sdk.utils.AsyncHttpURLConnection;

public class VideoForMultipleUsersLogin extends AppCompatActivity {

    private static final String TAG = VideoForMultipleUsersLogin.class.getSimpleName();

    /**
     * Assigned only in joinRoom, so it stays null until the first successful login click.
     */
    private BRTC engine;

    private ImageView ivBack;
    private TextView  tvTitle;

    private EditText roomIDEdit;
    private EditText userIDEdit;
    private EditText userNameEdit;
    private EditText fpsEdit;

    private AppCompatSpinner resolutionSpinner;
    private AppCompatSpinner bitrateSpinner;

    /**
     * These fields are set by the login click and read later by the token reply callback. The
     * callback therefore sees whatever the most recent click stored, not a copy taken when its
     * request was sent.
     */
    String roomID;
    String userID;
    String userName;

    private Button loginRoomButton;

    /**
     * Shared, mutable encoder settings. The resolution and bitrate listeners fill it as the user
     * picks, the login click adds fps, and the whole object is handed to the engine. Fields no
     * spinner case has touched keep the values from the default constructor.
     */
    private BRTCDef.BRTCVideoEncParam videoEncParams = new BRTCDef.BRTCVideoEncParam();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }
        setContentView(R.layout.activity_video_for_multiple_users_login);
        // bindView must run first because every later step dereferences the view fields it
        // assigns.
        bindView();
        setDefaultValue();
        // Only starts the system prompt; onCreate goes on wiring listeners without waiting for the
        // user's answer.
        requestPermission();

        setEncodeResolutionSpinnerEvent();
        setBitrateSpinnerEvent();
        setLoginRoomButtonEvent();
    }

    /**
     * 设置默认值
     */
    public void setDefaultValue() {
        tvTitle.setText(R.string.video_for_multiple_users);
        // Spaces become underscores, so a model string "AB 12" gives "Android_AB_12". The field is
        // overwritten by whatever the edit box holds when login is clicked.
        userName = ("Android_" + Build.MODEL).replaceAll(" ", "_");
        userNameEdit.setText(userName);
        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void bindView() {
        ivBack = findViewById(R.id.iv_back);
        tvTitle = findViewById(R.id.tv_title);
        roomIDEdit = findViewById(R.id.editRoomID);
        userIDEdit = findViewById(R.id.editUserID);
        userNameEdit = findViewById(R.id.editUserName);
        resolutionSpinner = findViewById(R.id.encodeResolutionSpinner);
        fpsEdit = findViewById(R.id.editFps);
        bitrateSpinner = findViewById(R.id.bitrateSpinner);
        loginRoomButton = findViewById(R.id.loginRoomButton);
    }



    /**
     * 分辨率选择事件
     */
    private void setEncodeResolutionSpinnerEvent() {
        resolutionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                String[] resolutions = getResources().getStringArray(R.array.resolution);
                // The position indexes the same string array the spinner shows, so the case labels
                // must match the array entries exactly. An entry with no matching case leaves
                // width and height unchanged.
                String selectedItem = resolutions[position];
                // For example, picking "640 x 480" sets width 640 and height 480, then logs the
                // change.
                switch (selectedItem) {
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
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
    }

    /**
     * 码率选择事件
     */
    private void setBitrateSpinnerEvent() {
        bitrateSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                String[] bitrate = getResources().getStringArray(R.array.bitrate);
                // As with resolution, the text must equal a case label for bandWidth to change;
                // "1500kbps" stores 1500.
                String selectedItem = bitrate[position];
                switch (selectedItem) {
                    case "3000kbps":
                        videoEncParams.bandWidth = 3000;
                        AppLogger.getInstance().callApi("Change video bitrate: 3000kbps");
                        break;
                    case "1500kbps":
                        videoEncParams.bandWidth = 1500;
                        AppLogger.getInstance().callApi("Change video bitrate: 1500kbps");
                        break;
                    case "1200kbps":
                        videoEncParams.bandWidth = 1200;
                        AppLogger.getInstance().callApi("Change video bitrate: 1200kbps");
                        break;
                    case "600kbps":
                        videoEncParams.bandWidth = 600;
                        AppLogger.getInstance().callApi("Change video bitrate: 600kbps");
                        break;
                    case "400kbps":
                        videoEncParams.bandWidth = 400;
                        AppLogger.getInstance().callApi("Change video bitrate: 400kbps");
                        break;
                    case "300kbps":
                        videoEncParams.bandWidth = 300;
                        AppLogger.getInstance().callApi("Change video bitrate: 300kbps");
                        break;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
    }

    private void setLoginRoomButtonEvent() {
        loginRoomButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                roomID = roomIDEdit.getText().toString().trim();
                userID = userIDEdit.getText().toString().trim();
                userName = userNameEdit.getText().toString().trim();
                // Values are trimmed first, so input made only of spaces counts as empty and stops
                // the join.
                if (TextUtils.isEmpty(roomID) || TextUtils.isEmpty(userID) || TextUtils.isEmpty(userName)) {
                    Toast.makeText(VideoForMultipleUsersLogin.this, "intput is null!", Toast.LENGTH_SHORT).show();
                    return;
                }
                if (!EditTextUtils.isIntText(userID)) {
                    Toast.makeText(VideoForMultipleUsersLogin.this, "userID is not a number!", Toast.LENGTH_SHORT).show();
                    return;
                }

                // Unlike the other fields this text is not trimmed, so surrounding spaces make
                // parseInt throw and end up in the catch below.
                String fpsStr = fpsEdit.getText().toString();

                if (fpsStr.equals("")) {
                    Toast.makeText(getApplicationContext(), "FPS cannot be Empty", Toast.LENGTH_SHORT).show();
                    return;
                }
                try {
                    // Any NumberFormatException, whether from non-digits or a value beyond int
                    // range, shows the toast and returns before joinRoom.
                    videoEncParams.fps = Integer.parseInt(fpsEdit
                            .getText()
                            .toString());
                } catch (NumberFormatException e) {
                    Toast.makeText(getApplicationContext(), "FPS is too large", Toast.LENGTH_SHORT).show();
                    return;
                }

                // joinRoom assigns engine, so setVideoEncoderParam has to follow it or the first
                // click would dereference null. The room itself is entered later, inside the token
                // callback.
                joinRoom();
                engine.setVideoEncoderParam(videoEncParams);
            }
        });

    }

    /**
     * 加入视频通话房间
     */
    private void joinRoom() {
        // Takes the SDK's shared engine instance, so repeated logins reuse the same object rather
        // than creating another.
        engine = BRTC.sharedInstance(this);
        AppLogger.getInstance().callApi("CreateBRTCEngine");

        // 配置文件 API 接口地址
        JsonObject jsonObjectApi = new JsonObject();
        jsonObjectApi.addProperty("api_url", DemoConstants.API_URL);
        // 配置文件内容
        JsonObject jsonObjectFunc = new JsonObject();
        // Builds {"brtc.global.config":{"api_url":API_URL}} and passes its text to
        // callExperimentalAPI, pointing the engine at the same server the token request uses.
        jsonObjectFunc.add("brtc.global.config", jsonObjectApi);
        engine.callExperimentalAPI(jsonObjectFunc.toString());

        engine.enableAudioVolumeEvaluation(200);

        // Sets the Clear preference and passes 1 as the second constructor argument.
        engine.setNetworkQosParam(new BRTCDef.BRTCNetworkQosParam(BRTCDef.BRTCVideoQosPreference.BRTCVideoQosPreferenceClear, 1));

        // Everything inside runs only when getToken invokes the callback. On an HTTP error, or a
        // reply that is not a JSON object, the room is never entered and the call screen never
        // opens.
        getToken(uSig -> {

            if (engine != null) {
                final BRTCDef.BRTCParams brtcParams = new BRTCDef.BRTCParams(
                        String.valueOf(1400424275),
                        roomID,
                        new BRTCDef.BRTCUser(userID),
                        uSig
                );

                engine.enterRoom(brtcParams);
                AppLogger.getInstance().callApi("joinRoom:%s", roomID);
                // Posted to the UI thread so the activity launch happens there, whichever thread
                // delivers the HTTP reply.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent(VideoForMultipleUsersLogin.this, VideoForMultipleUsersActivity.class);
                        intent.putExtra("roomID", roomID);
                        intent.putExtra("userID", userID);
                        intent.putExtra("userName", userName);
                        startActivity(intent);
                    }
                });
            }
        });
    }

    /**
     * getToken passes the reply's u_sig (or "token is null") to joinRoom's callback.
     */
    private interface RequestCallBack<T> {
        /**
         * Receives either the u_sig string or the literal "token is null".
         */
        public void result(T token);
    }

    private void getToken(RequestCallBack<String> callBack) {
        JsonObject jsonObject = new JsonObject();

        // The user ID parses as a decimal int: the login handler rejects any other text before
        // joinRoom.
        jsonObject.addProperty("user_id", Integer.valueOf(userID));
        jsonObject.addProperty("app_id", KeyCenter.appID);
        jsonObject.addProperty("room_id", roomID);
        // Sends 14400 as the duration, twice 7200.
        jsonObject.addProperty("duration", 7200 * 2);

        // HTML escaping is off, so characters like '<' or '=' in the room ID are sent as written
        // rather than as unicode escapes.
        Gson gson = new GsonBuilder().disableHtmlEscaping().create();
        String message = gson.toJson(jsonObject);

        AsyncHttpURLConnection connection = new AsyncHttpURLConnection(AsyncHttpURLConnection.HTTPMETHOD.POST, DemoConstants.API_URL + "/api/auth/service/token", message, new AsyncHttpURLConnection.AsyncHttpEvents() {

            @Override
            public void onHttpError(Exception e) {
                // Only logs; the callback is not invoked, so the join stops here without any
                // message to the user.
                Log.d(TAG, "onHttpError(): jsonObject " + e.toString());
            }

            @Override
            public void onHttpComplete(String response) {
                JsonElement jsonElement = new JsonParser().parse(response);
                // A reply that parses to something other than a JSON object ends processing
                // silently, again without invoking the callback.
                if (jsonElement == null || !jsonElement.isJsonObject()) {
                    return;
                }
                JsonObject jsonObject = jsonElement.getAsJsonObject();
                Log.d(TAG, "onHttpComplete(): response received");

                JsonObject data = jsonObject.getAsJsonObject("data");

                String userSig;
                JsonElement element;
                // Looks for data.u_sig; if either level is missing, element stays null and the
                // else branch runs.
                element = data == null ? null : data.get("u_sig");
                if (element != null) {
                    userSig = element.getAsString();
                    callBack.result(userSig);
                } else {
                    // When data or u_sig is absent, this literal text is still passed on as the
                    // signature, and enterRoom proceeds with it.
                    callBack.result("token is null");
                }
            }
        }, 3000);
        connection.setContentType("application/json");
        // The service is authorised with a bearer header built from KeyCenter.appSign. The content
        // type and authorisation are set before send so they go out with the request.
        connection.setAuthorization("Bearer " + KeyCenter.appSign);
        connection.send();
    }

    /**
     * Helper for other screens: launches this login screen from the given activity.
     */
    public static void actionStart(Activity activity) {
        Intent intent = new Intent(activity, VideoForMultipleUsersLogin.class);
        activity.startActivity(intent);
    }

    private void requestPermission() {
        final String[] permissions = {
                Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO,
        };

        //检测是否有相机和录音权限
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int camera = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
            int audio = ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO);
            // Asks when either permission is missing, and always requests both together with
            // request code 101.
            if (camera != PackageManager.PERMISSION_GRANTED || audio != PackageManager.PERMISSION_GRANTED) {
                // 缺少权限时去申请，会弹出对话框
                requestPermissions(permissions, 101);
            }
        }
    }
}
