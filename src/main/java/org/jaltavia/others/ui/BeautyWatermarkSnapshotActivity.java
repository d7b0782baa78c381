/*
 * Runs a single-screen demo that joins a real-time audio/video room, publishes the camera with
 * adjustable beauty and whiteness, can stamp a watermark bitmap, plays one remote user and saves
 * JPEG snapshots of either stream. A publish click validates the inputs, fetches a signature over
 * HTTP, then enters the room and creates both render views; onEnterRoom starts preview and
 * unmutes. isPublish and isPlay are set by first-frame callbacks, not by the clicks, and they gate
 * snapshots, watermark calls and the stop paths. Every exit ends in onExitRoom, which releases the
 * shared engine, empties both view containers and clears the remote user list.
 */
package org.jaltavia.others.ui;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.google.android.material.switchmaterial.SwitchMaterial;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.jaltavia.commontools.AppLogger;
import org.jaltavia.commontools.DemoConstants;
import org.jaltavia.commontools.EditTextUtils;
import org.jaltavia.commontools.FileUtil;
import org.jaltavia.commontools.KeyCenter;
import org.jaltavia.commontools.LogView;
import org.jaltavia.commontools.logLinearLayout;
import org.jaltavia.others.R;
import org.jaltavia.others.utils.ImageFilePath;
import org.jaltavia.sdk.BRTC;
import org.jaltavia.sdk.BRTCDef;
import org.jaltavia.sdk.BRTCListener;
import org.jaltavia.sdk.BRTCVideoFrame;
import org.jaltavia.sdk.BRTCVideoView;
import org.jaltavia.sdk.adapter.BRTCAdaptCanvas;
import org.jaltavia.sdk.model.output.BRTCStatistics;
import org.jaltavia.sdk.utils.AsyncHttpURLConnection;

/**
 * Holds all room state in instance fields shared between the click handlers and the engine
 * callbacks below, so the engine field is null before the first join and again after each exit.
 */
public class BeautyWatermarkSnapshotActivity extends AppCompatActivity {
    private static final String TAG = BeautyWatermarkSnapshotActivity.class.getSimpleName();

    private String roomID;
    private String userID;
    LinearLayout preview;
    private Button startPublishButton;
    LinearLayout playView;
    private Button startPlayButton;
    /**
     * Turns true only in onSendFirstLocalVideoFrame and back to false on the stop click or in
     * onExitRoom; while false, local snapshots are refused and setWatermark does nothing.
     */
    private boolean isPublish = false;
    /**
     * Turns true only when onFirstVideoFrame arrives for playStreamId, so the play button keeps
     * taking its start branch until the remote video actually renders.
     */
    private boolean isPlay = false;
    private BRTC engine;
    /**
     * User IDs of remote users now in the room, kept free of duplicates by onRemoteUserEnterRoom;
     * the play button always picks the one at index 0.
     */
    private List<String> remoteUsers = new ArrayList<>();
    /**
     * ID of the remote user being played; the first-frame and leave callbacks compare against it
     * to tell whether an event concerns the played stream.
     */
    private    String playStreamId = "";

    BRTCVideoView previewCanvas;
    BRTCVideoView playCanvas;

    private EditText editRoomID;
    private EditText editUserID;

    private Button publishSnapshot;
    private Button playSnapshot;
    private SwitchMaterial watermarkSwitch;
    private Button watermarkFile;

    public static final int PICK_IMAGE = 1;
    /**
     * Mirrors the switch; because setWatermark reads this, picking a new image while the switch is
     * off only stores the bitmap.
     */
    private boolean enableWatermark;
    /**
     * Starts as the bundled drawable and is replaced by a 200x200 rescale after a PNG is picked;
     * handed to the engine only when enableWatermark and isPublish are both true.
     */
    private Bitmap watermark;

    private SeekBar beautySeekBar;
    private TextView beautyLevel;
    private SeekBar brightSeekBar;
    private TextView brightLevel;

    private ImageView ivBack;
    private TextView tvTitle;

    private int checkEmoji =  0x2705;  //✅
    private int crossEmoji =  0x274c;  //❌
    private int roomConnectedEmoji =  0x1f7e2; //🟢
    private int roomDisconnectedEmoji =  0x1f534; //🔴

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // 只有黑色字体
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }        setContentView(R.layout.activity_beauty_watermark_snapshot);
        // bindView has to run first: each set...Event call below attaches a listener to a view
        // field it fills, and would hit a null field otherwise.
        bindView();
        requestPermission();
        setStartPublishButtonEvent();
        setStartPlayButtonEvent();
        setPublishSnapshotEvent();
        setPlaySnapshotEvent();
        setWatermarkEvent();
        setWatermarkFile();
        setBeautyLevelEvent();
        setBrightLevelEvent();
        setLogComponent();
    }

    private void bindView() {
        ivBack = findViewById(R.id.iv_back);
        tvTitle = findViewById(R.id.tv_title);
        tvTitle.setText(R.string.beautify_watermark_snapshot);
        editRoomID = findViewById(R.id.editRoomID);
        editUserID = findViewById(R.id.editUserID);
        startPlayButton = findViewById(R.id.startPlayButton);
        startPublishButton = findViewById(R.id.startPublishButton);
        publishSnapshot = findViewById(R.id.snapshotPublisherButton);
        playSnapshot = findViewById(R.id.snapshotPlayerButton);
        preview = findViewById(R.id.PreviewView);
        playView = findViewById(R.id.PlayView);
        watermarkSwitch = findViewById(R.id.watermarkSwitch);
        watermarkFile = findViewById(R.id.watermarkFile);
        beautySeekBar = findViewById(R.id.beautySeekBar);
        beautyLevel = findViewById(R.id.beautyLevel);
        brightSeekBar = findViewById(R.id.brightSeekBar);
        brightLevel = findViewById(R.id.brightLevel);
        // Loading a default watermark here lets the switch work before any file is picked.
        watermark = BitmapFactory.decodeResource(this.getResources(), R.drawable.watermark);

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
                Manifest.permission.RECORD_AUDIO,
        };
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Asks for both permissions if either one is missing; below API 23 the block is
            // skipped entirely.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED
                    || ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(permissions, 101);
            }
        }
    }
    private void joinRoom() {
        // The engine is obtained on each join rather than in onCreate, because onExitRoom destroys
        // the shared instance and nulls this field; the next publish click gets a new one.
        engine = BRTC.sharedInstance(this);
        AppLogger.getInstance().callApi("CreateBRTCEngine");

        // initLogConfig calls methods on the engine field, so it must follow the assignment above.
        initLogConfig();
        engine.setListener(brtcListener);

        // 配置全局 API 地址
        JsonObject api = new JsonObject();
        api.addProperty("api_url", DemoConstants.API_URL);
        // Produces {"brtc.global.config":{"api_url":...}} and passes its string form to the engine
        // before entering the room.
        JsonObject globalConfig = new JsonObject();
        globalConfig.add("brtc.global.config", api);
        engine.callExperimentalAPI(globalConfig.toString());

        engine.enableAudioVolumeEvaluation(200);
        engine.setNetworkQosParam(new BRTCDef.BRTCNetworkQosParam(BRTCDef.BRTCVideoQosPreference.BRTCVideoQosPreferenceClear, 1));
        // Room entry waits for the token request; if the HTTP call fails the callback is never
        // invoked and the room is never entered. The null check skips entry when engine has been
        // cleared by an exit in the meantime.
        getToken(uSig -> {
            if (engine != null) {
                BRTCDef.BRTCParams brtcParams = new BRTCDef.BRTCParams("YOUR_SDK_APP_ID", roomID, new BRTCDef.BRTCUser(userID), uSig);
                engine.enterRoom(brtcParams);
                // View creation is posted to the UI thread, whichever thread runs the HTTP
                // completion; each join adds fresh canvases, and onExitRoom removes them.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        previewCanvas = new BRTCAdaptCanvas(getApplicationContext());
                        // The local preview uses Fit while the remote canvas below uses Fill.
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
        });
        AppLogger.getInstance().callApi("joinRoom: %s", roomID);
    }

    /**
     * 初始化日志
     *
     */
    private void initLogConfig() {
        SharedPreferences sp = getSharedPreferences("brtc_log_config", Context.MODE_PRIVATE);
        // With nothing stored the default 6 applies; 0 to 4 map to Verbose through Error, and 6 or
        // any other value gives None.
        int level = sp.getInt("level", 6);
        BRTCDef.BRTCLogLevel logLevel;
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
            case 6:
                logLevel = BRTCDef.BRTCLogLevel.BRTCLogLevelNone;
                break;
            default:
                logLevel = BRTCDef.BRTCLogLevel.BRTCLogLevelNone;
        }

        engine.setLogLevel(logLevel);
        // The directory is set for every stored level except 6, so an unmapped value such as 5
        // logs at None yet still sets the path.
        if (level != 6) {
            String path = getExternalFilesDir(null).getAbsolutePath() + "/bjyLogFile/log/brtc";
            engine.setLogDirPath(path);
        }
        boolean enableConsole = sp.getBoolean("enableConsole", false);
        engine.setConsoleEnabled(enableConsole);
    }

    /**
     * Posts a JSON body with user, app, room and duration to the token endpoint and passes the
     * data.u_sig field of the reply to callBack.
     */
    private void getToken(RequestCallBack<String> callBack) {
        // 获取服务器 token
        JsonObject params = new JsonObject();
        // userID parses as an int: the click handler refuses any other text.
        params.addProperty("user_id", Integer.valueOf(userID));
        params.addProperty("app_id", KeyCenter.appID);
        params.addProperty("room_id", roomID);
        // 4 * 60 * 60 = 14400, sent as the requested duration.
        params.addProperty("duration", 4 * 60 * 60);
        Gson gson = new GsonBuilder().disableHtmlEscaping().create();
        String message = gson.toJson(params);

        AsyncHttpURLConnection connection = new AsyncHttpURLConnection(AsyncHttpURLConnection.HTTPMETHOD.POST, DemoConstants.API_URL + "/api/auth/service/token", message, new AsyncHttpURLConnection.AsyncHttpEvents() {

            @Override
            public void onHttpError(Exception error) {
                // Only a log line is written; callBack is not called, so joinRoom goes no further.
                Log.d(TAG, "onHttpError(): jsonObject " + error.toString());
            }

            @Override
            public void onHttpComplete(String response) {
                JsonElement jsonResponse = new JsonParser().parse(response);
                // A reply that parses to anything other than a JSON object also ends without
                // calling callBack.
                if (jsonResponse != null && jsonResponse.isJsonObject()) {
                    JsonObject jsonObject = jsonResponse.getAsJsonObject();
                    Log.d(TAG, "onHttpComplete()");
                    JsonObject data = jsonObject.getAsJsonObject("data");
                    if (data != null && data.get("u_sig") != null) {
                        String uSig = data.get("u_sig").getAsString();
                        callBack.result(uSig);
                    } else {
                        // When data or u_sig is absent the callback still fires, with this fixed
                        // text in the signature's place, so enterRoom runs with it.
                        callBack.result("token is null");
                    }
                }
            }
        },  3000);
        connection.setContentType("application/json");
        // Both headers are set before send, which starts the request.
        connection.setAuthorization("Bearer " + KeyCenter.appSign);
        connection.send();
    }

    /**
     * Delivers the signature string from getToken.
     */
    private interface RequestCallBack<T> {
        void result(T uSig);
    }

    /**
     * Opens this screen with no extras, so room and user come only from the edit fields.
     */
    public static void actionStart(Activity activity) {
        Intent intent = new Intent(activity, BeautyWatermarkSnapshotActivity.class);
        activity.startActivity(intent);
    }

    private void setStartPublishButtonEvent() {
        startPublishButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // On start the inputs are checked and joinRoom is called; isPublish is not set
                // here but later in onSendFirstLocalVideoFrame.
                if (!isPublish) {
                    roomID = editRoomID.getText().toString().trim();
                    userID = editUserID.getText().toString().trim();
                    if (TextUtils.isEmpty(roomID) || TextUtils.isEmpty(userID)) {
                        Toast.makeText(BeautyWatermarkSnapshotActivity.this, "intput is null!", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    if (!EditTextUtils.isIntText(userID)) {
                        Toast.makeText(BeautyWatermarkSnapshotActivity.this, "userID is not a number!", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    joinRoom();
                    AppLogger.getInstance().callApi("Start Publishing Stream:%s", userID);
                } else {
                    // Stop order: mute, stop capture, reset the flag, stop playback while isPlay
                    // is still true, then exit last so onExitRoom finds the flags already cleared.
                    unpublish();
                    stopLocalPreView();
                    AppLogger.getInstance().callApi("Stop Publishing Stream:%s", userID);
                    startPublishButton.setText(getResources().getString(R.string.start_publishing));
                    isPublish = false;
                    if (isPlay) {
                        // performClick runs the play handler's stop branch at once, reusing its
                        // unsubscribe and label reset.
                        startPlayButton.performClick();
                    }
                    // onExitRoom then destroys the engine and removes both canvases.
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
                    // With no remote user the click does nothing, without a toast.
                    if (remoteUsers.isEmpty()) {
                        return;
                    }
                    playStreamId = remoteUsers.get(0); // just play the first remote user
                    // isPlay stays false until onFirstVideoFrame reports a frame from this user.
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

    private void setPublishSnapshotEvent() {
        publishSnapshot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Refused until the first local frame has been sent; the bitmap arrives later in
                // the listener, not as a return value.
                if (!isPublish) {
                    Toast.makeText(BeautyWatermarkSnapshotActivity.this, "Please start publishing firstly", Toast.LENGTH_SHORT).show();
                    return;
                }
                // The local stream is addressed by the user's own userID.
                engine.snapShotVideo(userID, BRTCDef.BRTCVideoStreamType.BRTCVideoStreamTypeBig, new BRTCListener.BRTCSnapShotListener() {
                    @Override
                    public void onSnapShotVideo(String userId, Bitmap bitmap) {
                        saveScreenShot(bitmap);
                    }
                });
            }
        });
    }

    private void setPlaySnapshotEvent() {
        playSnapshot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isPlay) {
                    Toast.makeText(BeautyWatermarkSnapshotActivity.this, "Please start playing firstly", Toast.LENGTH_SHORT).show();
                    return;
                }
                // The remote stream is addressed by the played user's ID.
                engine.snapShotVideo(playStreamId, BRTCDef.BRTCVideoStreamType.BRTCVideoStreamTypeBig, new BRTCListener.BRTCSnapShotListener() {
                    @Override
                    public void onSnapShotVideo(String userId, Bitmap bitmap) {
                        saveScreenShot(bitmap);
                    }
                });
            }
        });
    }

    /**
     * Writes the bitmap as JPEG at quality 80 into images/ under the app's external files
     * directory; a null bitmap is ignored.
     */
    private void saveScreenShot(Bitmap bitmap) {
        if (bitmap != null) {
            Date date  = new Date(System.currentTimeMillis());
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
            // The name is a 14-digit year-to-second stamp plus .jpeg, so two snapshots in the same
            // second get the same name and the second write replaces the first.
            String filename = sdf.format(date) + ".jpeg";
            String targetPath = getApplicationContext().getExternalFilesDir(null) + "/images/";
            Log.d(TAG, "Save screenshot path=" + targetPath);
            boolean isExist = FileUtil.fileIsExist(targetPath);
            // If the folder check reports it absent, the snapshot is dropped with only a log line.
            if (!isExist) {
                Log.d(TAG, "Save bitmap targetPath isn't exist");
                return;
            }
            File saveFile = new File(targetPath, filename);
            try {
                // Any IOException while opening, writing, flushing or closing is printed and the
                // success toast is skipped.
                FileOutputStream saveImgOut = new FileOutputStream(saveFile);
                bitmap.compress(Bitmap.CompressFormat.JPEG, 80, saveImgOut);
                saveImgOut.flush();
                saveImgOut.close();
                // The toast is posted with runOnUiThread, since the thread that delivers the
                // snapshot callback is not fixed here.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(BeautyWatermarkSnapshotActivity.this, "截图成功,图片保存路径: " + targetPath,Toast.LENGTH_SHORT).show();
                    }
                });
                Log.d(TAG, "The picture has been saved to your phone!");
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
    }

    private void setWatermarkEvent() {
        watermarkSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                enableWatermark = isChecked;
                if (isChecked) {
                    AppLogger.getInstance().callApi("Switch watermark: 开");
                } else {
                    AppLogger.getInstance().callApi("Switch watermark: 关");
                }
                // Applied at once; toggled before publishing, the state is only stored and takes
                // effect at the next toggle or image pick made while publishing.
                setWatermark();
            }
        });
    }

    private void setWatermark() {
        if (engine != null && isPublish) {
            if (enableWatermark) {
                // 设置水印
                engine.setWatermark(watermark, BRTCDef.BRTCVideoStreamType.BRTCVideoStreamTypeBig.getValue(), 0, 0, 0.30f);
            } else {
                // Disabling passes a null bitmap with all numeric arguments zero.
                engine.setWatermark(null, BRTCDef.BRTCVideoStreamType.BRTCVideoStreamTypeBig.getValue(), 0, 0, 0);
            }
            Log.d(TAG, "setWatermark: ");
        }
    }

    private void setWatermarkFile() {
        watermarkFile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A chooser built on ACTION_GET_CONTENT with the media-store ACTION_PICK added as
                // an initial intent; the choice returns to onActivityResult under PICK_IMAGE.
                Intent getIntent = new Intent(Intent.ACTION_GET_CONTENT);
                getIntent.setType("image/*");

                Intent pickIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                pickIntent.setType("image/*");

                Intent chooserIntent = Intent.createChooser(getIntent, "Select Image");
                chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{pickIntent});

                startActivityForResult(chooserIntent, PICK_IMAGE);
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only requestCode and non-null data are checked; resultCode is not consulted.
        if (requestCode != PICK_IMAGE || data == null) {
            return;
        }

        Uri uri = data.getData();
        // The content Uri is turned into a file path so adjustWatermarkSize can open it with
        // FileInputStream.
        String imgPath = ImageFilePath.getPath(getApplicationContext(), uri);
        Log.d(TAG, "Select image path: " + imgPath);
        // The suffix test is case-sensitive, so a file ending in .PNG is refused.
        if (!imgPath.endsWith(".png")) {
            Toast.makeText(this, "请选择png格式图片", Toast.LENGTH_SHORT).show();
            return;
        }

        adjustWatermarkSize(imgPath);

        // Reapplies the new bitmap, which reaches the engine only if the switch is on and
        // publishing is live.
        setWatermark();
    }

    // 将水印图片缩放为 200x200
    private void adjustWatermarkSize(String imgPath) {
        try {
            FileInputStream fis = new FileInputStream(imgPath);
            Bitmap preBitmap = BitmapFactory.decodeStream(fis);
            // decodeStream gives null for data it cannot decode; the stream is closed and the old
            // watermark kept.
            if (preBitmap == null) {
                fis.close();
                Toast.makeText(this, "请选择png格式图片", Toast.LENGTH_SHORT).show();
                return;
            }
            int width = preBitmap.getWidth();
            int height = preBitmap.getHeight();
            Log.d(TAG, "width:" + width + ", height:" + height);

            float scaleWidth, scaleHeight;
            scaleWidth = scaleHeight = 200f;
            scaleWidth = scaleWidth / width;
            scaleHeight = scaleHeight / height;
            Matrix matrix = new Matrix();
            matrix.postScale(scaleWidth, scaleHeight); // 长和宽放大缩小的比例

            // The true flag asks for filtering while scaling; the field is replaced only after the
            // new bitmap is built.
            watermark = Bitmap.createBitmap(preBitmap, 0, 0, width, height, matrix, true);

            fis.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void setBeautyLevelEvent() {
        beautySeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Before the first join the engine is null, so the release is ignored and the
                // label keeps its old value too.
                if (engine == null) {
                    return;
                }
                beautyLevel.setText(String.valueOf(seekBar.getProgress()));
                // Applied only when the thumb is released, not while dragging; progress 50 becomes
                // 0.5.
                float curProgress = seekBar.getProgress() / 100.0f;
                engine.getBeautyManager().setBeautyLevel(curProgress);
            }
        });
    }

    private void setBrightLevelEvent() {
        brightSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (engine == null) {
                    return;
                }
                brightLevel.setText(String.valueOf(seekBar.getProgress()));
                // Same mapping as beauty, e.g. progress 30 becomes 0.3, passed as the whiteness
                // level.
                float curProgress = seekBar.getProgress() / 100.0f;
                engine.getBeautyManager().setWhitenessLevel(curProgress);
            }
        });
    }

    private void startLocalPreView() {
        // The frame listener is registered before preview starts so it sees frames from the first
        // one.
        engine.setLocalVideoProcessListener(2, 3, brtcVideoFrameListener);
        engine.startLocalPreview(true, previewCanvas);
        engine.startLocalAudio(BRTCDef.BRTCAudioQuality.BRTCAudioQualityDefault);
    }

    private void publish() {
        // Publishing here means unmuting; capture itself was started by startLocalPreView.
        engine.muteLocalVideo(false);
        engine.muteLocalAudio(false);
    }

    private void unpublish() {
        // Mutes rather than stops, so capture keeps running until stopLocalPreView.
        engine.muteLocalVideo(true);
        engine.muteLocalAudio(true);
    }

    private void stopLocalPreView() {
        engine.stopLocalPreview();
        engine.stopLocalAudio();
    }

    private void subscribe() {
        // Unmutes the remote user's audio and video and renders its big stream into playCanvas;
        // with no engine nothing happens.
        if (engine != null) {
            engine.muteRemoteAudio(playStreamId, false);
            engine.muteRemoteVideoStream(playStreamId, false);
            engine.startRemoteView(playStreamId, BRTCDef.BRTCVideoStreamType.BRTCVideoStreamTypeBig, playCanvas);
        }
    }

    private void unsubscribe() {
        if (engine != null) {
            engine.muteRemoteAudio(playStreamId, true);
            engine.muteRemoteVideoStream(playStreamId, true);
            engine.stopRemoteView(playStreamId, BRTCDef.BRTCVideoStreamType.BRTCVideoStreamTypeBig);
        }
    }

    /**
     * Registered in joinRoom and detached in onExitRoom.
     */
    private final BRTCListener brtcListener = new BRTCListener() {

        @Override
        public void onEnterRoom(long result) {
            Log.d(TAG, "onEnterRoom, result: " + result);
            // 进房后开始预览并推流
            startLocalPreView();
            // The result is only logged, so preview and unmute run whatever its value.
            publish();
        }

        @Override
        public void onExitRoom(int reason) {
            Log.d(TAG, "onExitRoom, reason: " + reason);
            // Detaches the listener, destroys the shared instance and nulls the field, so the next
            // publish click builds a new engine.
            if (engine != null) {
                engine.setListener(null);
                BRTC.destroySharedInstance();
                engine = null;
            }
            AppLogger.getInstance().callApi("Exit Room:%s", roomID);

            // After the stop click these flags are already false; this resets them for exits
            // started elsewhere, such as onDestroy.
            if (isPublish) {
                startPublishButton.setText(getString(R.string.start_publishing));
                isPublish = false;
            }
            if (isPlay) {
                startPlayButton.setText(getString(R.string.start_playing));
                isPlay = false;
            }
            // Removes the canvases joinRoom added, so the next join does not stack new views on
            // old ones.
            preview.removeAllViews();
            playView.removeAllViews();

            remoteUsers.clear();
        }

        // 远端用户进房
        @Override
        public void onRemoteUserEnterRoom(String userId) {
            Log.d(TAG, "onRemoteUserEnterRoom: " + userId);
            // Skips users already listed, so a repeated enter event adds no duplicate.
            if (!remoteUsers.contains(userId)) {
                remoteUsers.add(userId);
            }
        }

        // 远端存在用户退出房间
        @Override
        public void onRemoteUserLeaveRoom(String userId, int reason) {
            Log.d(TAG, "onRemoteUserLeaveRoom, userId: " + userId + ", reason: " + reason);
            if (remoteUsers.contains(userId)) {
                remoteUsers.remove(userId);
            }
            if (isPlay) {
                // Playback stops only when the leaving user is the one being played.
                if (userId.equals(playStreamId)) {
                    unsubscribe();
                    startPlayButton.setText(getResources().getString(R.string.start_playing));
                    isPlay = false;
                }
            }
        }

        //网络质量统计数据回调
        @Override
        public void onStatistics(BRTCStatistics statics) {
        }

        @Override
        public void onUserVoiceVolume(ArrayList<BRTCDef.BRTCVolumeInfo> userVolumes, int totalVolume) {
        }

        @Override
        public void onFirstVideoFrame(String userId, int streamType, int width, int height) {
            Log.d(TAG, "onFirstVideoFrame, userId: " + userId + ", streamType: " + streamType + ", width: " + width + ", height: " + height);
            if (userId != null) {
                // Only the played user's first frame flips isPlay and relabels the button.
                if (userId.equals(playStreamId)) {
                    startPlayButton.setText(getEmojiStringByUnicode(checkEmoji) + getResources().getString(R.string.stop_playing));
                    isPlay = true;
                }
            }
        }

        @Override
        public void onSendFirstLocalVideoFrame(int type) {
            Log.d(TAG, "onSendFirstLocalVideoFrame, type: " + type);
            if (userID.equals(type+"")) {
                return;
            }
            // The label gains the check mark and isPublish turns true, unlocking local snapshots
            // and watermark calls.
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
        // 屏幕分享开始回调
        @Override
        public void onScreenCaptureStarted() {
            Log.d(TAG, "onScreenCaptureStarted()");
        }
        // 屏幕分享暂停回调
        @Override
        public void onScreenCapturePaused() {
            Log.d(TAG, "onScreenCapturePaused()");
        }
        // 屏幕分享恢复回调
        @Override
        public void onScreenCaptureResumed() {
            Log.d(TAG, "onScreenCaptureResumed()");
        }
        // 屏幕分享停止回调
        @Override
        public void onScreenCaptureStoped(int reason) {
            Log.d(TAG, "onScreenCaptureStoped, reason: " + reason);
        }
        // 播放端收到 sei 信息回调
        @Override
        public void onRecvSEIMsg(String userId, byte[] data) {
            // new String(data) decodes with the platform default charset, which is UTF-8 on
            // Android.
            Log.d(TAG, "onRecvSEIMsg, userId: " + userId + ", data: " + new String(data));
        }
        // 播放端收到自定义消息回调
        @Override
        public void onRecvCustomCmdMsg(String userId, int cmdID, int seq, byte[] message) {
            Log.d(TAG, "onRecvCustomCmdMsg, userId: " + userId + ", cmdID: " + cmdID + ", seq: " + seq + ", message: " + new String(message));
        }
        // 播放端的视频连接状态发生变化的回调
        @Override
        public void onStreamConnectionChange(String userId, BRTCDef.BRTCStreamState state) {
            Log.d(TAG, "onStreamConnectionChange, userId: " + userId + ", state: " + state);
        }
        // 自定义消息丢失回调
        @Override
        public void onMissCustomCmdMsg(String userId, int cmdID, int errCode, int missed) {
            Log.d(TAG, "onMissCustomCmdMsg, userId: " + userId + ", cmdID: " + cmdID + ", errCode: " + errCode + ", missed: " + missed);
        }
    };

    /**
     * Pass-through processor: the output frame reuses the input texture id unchanged.
     */
    private BRTCListener.BRTCVideoFrameListener brtcVideoFrameListener = new BRTCListener.BRTCVideoFrameListener() {
        @Override
        public void onGLContextCreated() {
        }

        @Override
        public int onProcessVideoFrame(BRTCVideoFrame srcFrame, BRTCVideoFrame dstFrame) {
            //不做处理，直接把源纹理id作为输出纹理
            dstFrame.texture.textureId = srcFrame.texture.textureId;
            return 0;
        }

        @Override
        public void onGLContextDestroy() {
        }
    };

    private String getEmojiStringByUnicode(int unicode){
        // Character.toChars yields one char for 0x2705 and a surrogate pair of two chars for
        // 0x1f7e2.
        return new String(Character.toChars(unicode));
    }

    private void setLogComponent() {
        logLinearLayout logHiddenView = findViewById(R.id.logView);
        logHiddenView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap builds and shows a new log dialog.
                LogView logview = new LogView(getApplicationContext());
                logview.show(getSupportFragmentManager(), null);
            }
        });
    }


    @Override
    protected void onDestroy() {
        // Exiting here routes cleanup through onExitRoom; if no room was ever joined, engine is
        // null and nothing runs.
        if (engine != null) {
            engine.exitRoom();
        }
        super.onDestroy();
    }
}
