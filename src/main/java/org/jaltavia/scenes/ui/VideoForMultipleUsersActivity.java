/*
 * Runs the screen of a multi-user video room: a two-column grid of tiles backed by a
 * VideoViewAdapter, plus buttons that open user and stream lists. onCreate builds the adapter,
 * reads userID, roomID and userName from the launching intent, takes the shared BRTC engine,
 * registers brtcListener and adds the local user as the first list entry. The listener's callbacks
 * then keep the adapter's userList and streams lists, and the userCount and streamCount counters
 * shown on the buttons, in step with room events. Statistics callbacks copy quality figures into
 * the adapter on the UI thread. onDestroy asks the engine to exit the room, and onExitRoom
 * releases the shared instance.
 */
package org.jaltavia.scenes.ui;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import org.jaltavia.commontools.AppLogger;
import org.jaltavia.commontools.LogView;
import org.jaltavia.commontools.logLinearLayout;
import org.jaltavia.scenes.R;
import org.jaltavia.scenes.bean.BRTCPlayerState;
import org.jaltavia.scenes.bean.BRTCStatistic;
import org.jaltavia.scenes.bean.BRTCStream;
import org.jaltavia.scenes.bean.BRTCUser;
import org.jaltavia.scenes.view.ListDialog;
import org.jaltavia.scenes.view.VideoViewAdapter;
import org.jaltavia.sdk.BRTC;
import org.jaltavia.sdk.BRTCDef;
import org.jaltavia.sdk.BRTCListener;
import org.jaltavia.sdk.model.output.BRTCStatistics;

public class VideoForMultipleUsersActivity extends AppCompatActivity {

    private static final String TAG = VideoForMultipleUsersActivity.class.getSimpleName();
    /**
     * Holds the shared engine. onExitRoom destroys the shared instance and sets this to null,
     * which also keeps onDestroy from calling exitRoom a second time.
     */
    private BRTC engine;

    private String userID;
    private String roomID;
    private String userName;
    /**
     * The local user. It is the first entry of the adapter's userList, and it is passed to the
     * stream list dialog as the user's own stream.
     */
    private BRTCUser user;

    private ImageView ivBack;
    private TextView tvTitle;
    private RecyclerView playView;
    private GridLayoutManager layoutManager;
    private VideoViewAdapter videoViewAdapter;
    private TextView roomIDText;
    private TextView userIDText;
    private TextView userNameText;
    private Button streamListButton;
    private Button userListButton;
    /**
     * Mirrors the size of the adapter's userList and is shown on the user list button. It starts
     * at 0 and reaches 1 when initEngineAndUser adds the local user.
     */
    private int userCount = 0;
    /**
     * Number of streams shown on the stream list button. It counts remote streams in the adapter
     * plus the local one, which is added on the first sent local video frame and removed when the
     * local video becomes unavailable.
     */
    private int streamCount = 0;
    /**
     * True from the first sent local video frame until the local video becomes unavailable or the
     * room is exited. It decides whether local statistics are copied and is passed to the stream
     * list dialog.
     */
    private boolean isPublish;
    private int roomConnectedEmoji = 0x1F7E2;
    private int roomDisconnectedEmoji = 0x1F534;

    @SuppressLint("StringFormatInvalid")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // The light status bar flag exists only from API 23 (M), hence the version check.
            this.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }

        setContentView(R.layout.activity_video_for_multiple_users_main);

        // The order matters. initUI creates the adapter that getUserSettings and initEngineAndUser
        // write to. The initTextView inside initUI runs before the intent values are read, so
        // those texts are still null then. bindView and initTextView therefore run again at the
        // end to show the real values.
        this.requestPermission();
        this.setLogComponent();
        this.initUI();
        this.getUserSettings();
        this.initEngineAndUser();
        this.bindView();
        this.initTextView();
        this.setUserListButtonClickEvent();
        this.setStreamListButtonClickEvent();
    }

    // 申请权限
    public void requestPermission() {
        String[] permissions = {
                Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO
        };
        // Runtime permissions exist only from API 23. Below that, the manifest grants them at
        // install time.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if ((ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
                    || (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED)) {
                // Both permissions are asked for together when either one is missing. The request
                // is asynchronous, so onCreate goes on before the user answers.
                requestPermissions(permissions, 101);
            }
        }
    }

    public void setLogComponent() {
        logLinearLayout logHiddenView = this.findViewById(R.id.logView);
        // Tapping the log area builds a new LogView each time and shows it through the support
        // fragment manager with no tag.
        logHiddenView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LogView logview = new LogView(getApplicationContext());
                logview.show(getSupportFragmentManager(), null);
            }
        });
    }

    // 获取上一个页面的配置参数
    public void getUserSettings() {
        userID = getIntent().getStringExtra("userID");
        roomID = getIntent().getStringExtra("roomID");
        userName = getIntent().getStringExtra("userName");
        // The local stream is identified by the user ID, the same way remote streams use their
        // user ID as streamID in the availability callbacks.
        videoViewAdapter.myStreamID = userID;
    }

    public void initEngineAndUser() {
        // sharedInstance hands back the process-wide engine. It is released only in onExitRoom,
        // through BRTC.destroySharedInstance.
        engine = BRTC.sharedInstance(VideoForMultipleUsersActivity.this);
        // 设置 BRTCListener
        engine.setListener(brtcListener);
        // 创建 BRTCUser
        user = new BRTCUser(userID, userName);
        // Added first, so the local user sits at position 0. The publisher-state and
        // local-statistics updates redraw that position with notifyItemChanged(0).
        videoViewAdapter.userList.add(user);
        userCount += 1;
        videoViewAdapter.notifyDataSetChanged();
    }

    public void initUI() {
        this.bindView();
        this.initTextView();
        this.setLayout();
    }

    public void bindView() {
        ivBack = this.findViewById(R.id.iv_back);
        tvTitle = this.findViewById(R.id.tv_title);
        playView = this.findViewById(R.id.allVideo);
        roomIDText = this.findViewById(R.id.roomID);
        userIDText = this.findViewById(R.id.userID);
        userNameText = this.findViewById(R.id.userName);
        userListButton = this.findViewById(R.id.userListButton);
        streamListButton = this.findViewById(R.id.streamListButton);
    }

    public void initTextView() {
        tvTitle.setText(R.string.video_for_multiple_users);
        roomIDText.setText(roomID);
        userNameText.setText(userName);
        userIDText.setText(userID);
        userListButton.setText("Userlist" + "(" + userCount + ")");
        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                VideoForMultipleUsersActivity.this.finish();
            }
        });
    }

    public void setLayout() {
        // Two tiles per row.
        layoutManager = new GridLayoutManager(this, 2);
        videoViewAdapter = new VideoViewAdapter(getApplicationContext());
        playView.setLayoutManager(layoutManager);
        playView.setAdapter(videoViewAdapter);
        // With no item animator, the frequent notifyItemChanged calls, one per statistics
        // callback, redraw tiles without a change animation.
        playView.setItemAnimator(null);
    }

    public void setUserListButtonClickEvent() {
        userListButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //创建对话框创建器（上下文）
                ListDialog.Builder builder = new ListDialog.Builder(VideoForMultipleUsersActivity.this);
                builder.setTitle("UserList");
                //给对话框设置文本列表（重要：用户列表的列表信息就在这里设置）
                builder.setUserListString(videoViewAdapter.userList);
                //创建列表对话框
                ListDialog dialog = builder.create();
                // The refresh button passes the adapter's current userList in again and asks the
                // builder to redraw. Users who joined or left while the dialog was open show up
                // this way.
                builder.refresh.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        builder.setUserListString(videoViewAdapter.userList);
                        builder.refresh();
                    }
                });
                dialog.show();
            }
        });
    }

    public void setStreamListButtonClickEvent() {
        streamListButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //创建对话框创建器（上下文）
                ListDialog.Builder builder = new ListDialog.Builder(VideoForMultipleUsersActivity.this);
                builder.setTitle("StreamList");
                //给对话框设置文本列表（重要：用户流列表的列表信息就在这里设置）
                builder.setMyStream(user, userID);
                // isPublish goes along with the remote streams, so the dialog can tell whether the
                // local stream is live.
                builder.setStreamListString(videoViewAdapter.streams, isPublish);
                //创建列表对话框
                ListDialog dialog = builder.create();
                builder.refresh.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Same as when the dialog opens: the current streams and the current
                        // isPublish value are read again on each refresh.
                        builder.setStreamListString(videoViewAdapter.streams, isPublish);
                        builder.refresh();
                    }
                });
                dialog.show();
            }
        });
    }

    // 返回流所属用户在用户列表中的 index
    private int getStreamIndex(String streamID, ArrayList<BRTCStream> streamList) {
        // Finds the stream with this ID, then returns the position of its owner in userList rather
        // than in streamList. Example: with userList [local, B] and streams [{streamID "B", user
        // B}], the call for "B" returns 1. It returns -1 if the stream is missing or its owner is
        // not in userList.
        for (BRTCStream stream : streamList) {
            if (streamID.equals(stream.streamID)) {
                for (int i = 0; i < videoViewAdapter.userList.size(); i++) {
                    if (videoViewAdapter.userList.get(i).userID.equals(stream.user.userID)){
                        return i;
                    }
                }
            }
        }
        return -1;
    }

    // 返回流在流列表中的位置
    private int getStreamPosition(String streamID) {
        // Position inside streams, which can differ from the userList slot given by
        // getStreamIndex, because the local user takes userList slot 0 but has no entry in
        // streams. Returns -1 when the ID is absent.
        for (int i = 0; i < videoViewAdapter.streams.size(); i++) {
            if (streamID.equals(videoViewAdapter.streams.get(i).streamID)) {
                return i;
            }
        }
        return -1;
    }

    private String getEmojiStringByUnicode(int unicode){
        // Character.toChars yields a surrogate pair for code points above 0xFFFF, so the resulting
        // String can be two chars long for a single symbol.
        return new String(Character.toChars(unicode));
    }

    @Override
    protected void onDestroy() {
        Log.d(TAG, "onDestroy: ");
        // Only the exit is requested here. The engine is torn down later, in onExitRoom.
        if(engine != null)
            engine.exitRoom();
        super.onDestroy();
    }
    private boolean isContainRemoteStream(String streamId) {
        // Remote streams use the owner's user ID as streamID, so the callbacks pass a user ID into
        // this search.
        for (BRTCStream stream : videoViewAdapter.streams) {
            if (stream.streamID.equals(streamId)) {
                return true;
            }
        }
        return false;
    }
    private BRTCUser getRemoteUser(String userId) {
        // Returns null when onRemoteUserEnterRoom has not added this user yet. The null is then
        // stored as the new stream's owner.
        for (BRTCUser user : videoViewAdapter.userList) {
            if (user.userID.equals(userId)) {
                return user;
            }
        }
        return null;
    }
    private final BRTCListener brtcListener = new BRTCListener() {

        @SuppressLint("ResourceAsColor")
        @Override
        public void onEnterRoom(long result) {
            Log.d(TAG, "onEnterRoom: ");
        }

        @Override
        public void onExitRoom(int reason) {
            Log.d(TAG, "onExitRoom: ");
            // 销毁 SDK 实例
            if (engine != null) {
                // The listener is cleared before the instance is destroyed, so no later callback
                // reaches this activity.
                engine.setListener(null);
                BRTC.destroySharedInstance();
                // Setting engine to null makes onDestroy skip its exitRoom call.
                engine = null;
            }
            // API日志
            AppLogger.getInstance().callApi("Exit Room:%s", roomID);
            isPublish = false;
        }

        // 远端用户进入房间
        @SuppressLint({"StringFormatInvalid", "StringFormatMatches"})
        @Override
        public void onRemoteUserEnterRoom(String userId) {
            Log.d(TAG, "onRemoteUserEnterRoom: " + userId);
            // A user already in the list is ignored, so a repeated enter event neither adds a
            // second tile nor raises userCount.
            for (int i = 0; i < videoViewAdapter.userList.size(); i++) {
                if (videoViewAdapter.userList.get(i).userID.equals(userId)) {
                    return;
                }
            }
            // A remote user is created without a name. Only the ID is known at this point.
            BRTCUser user = new BRTCUser(userId, null);
            videoViewAdapter.userList.add(user);
            // The new user is appended, so the inserted position is the last index.
            videoViewAdapter.notifyItemInserted(videoViewAdapter.userList.size() - 1);
            userCount += 1;
            userListButton.setText("Userlist" + "(" + userCount + ")");
        }

        // 远端用户离开房间
        @Override
        public void onRemoteUserLeaveRoom(String userId, int reason) {
            Log.d(TAG, "onRemoteUserLeaveRoom, userId: " + userId + ", reason: " + reason);
            // Only userList changes here. Entries in streams are added and removed only by the
            // audio and video availability callbacks.
            for (int i = 0; i < videoViewAdapter.userList.size(); i++) {
                if (videoViewAdapter.userList.get(i).userID.equals(userId)) {
                    videoViewAdapter.userList.remove(i);
                    // Removal shifts the later entries down, so the loop stops after the first
                    // match and notifies that same index.
                    videoViewAdapter.notifyItemRemoved(i);
                    userCount -= 1;
                    userListButton.setText("Userlist" + "(" + userCount + ")");
                    break;
                }
            }
        }

        @Override
        public void onFirstVideoFrame(String userId, int streamType, int width, int height) {
            Log.d(TAG, "onFirstVideoFrame, userId: " + userId + ", streamType: " + streamType);
            // The player is marked as playing only when a stream keyed by this user ID already
            // exists. The redraw targets the owner's slot in userList.
            if (isContainRemoteStream(userId)) {
                videoViewAdapter.setPlayerState(userId, BRTCPlayerState.PLAYING, 0);
                videoViewAdapter.notifyItemChanged(getStreamIndex(userId, videoViewAdapter.streams));
            }
        }

        @Override
        public void onSendFirstLocalVideoFrame(int streamType) {
            Log.d(TAG, "onSendFirstLocalVideoFrame: " + streamType);
            // The user ID is compared with the stream type as text. Example: streamType 0 becomes
            // "0", so the branch runs unless the user ID is "0". The branch sets publisher state 2
            // on tile 0, counts the local stream and sets isPublish.
            if (!userID.equals(streamType + "")) {
                videoViewAdapter.setPublisherState(2);
                videoViewAdapter.notifyItemChanged(0);
                streamCount += 1;
                isPublish = true;
                streamListButton.setText("StreamList" + "(" + streamCount + ")");
            }
        }

        @Override
        public void onSendFirstLocalAudioFrame() {
            Log.d(TAG, "onSendFirstLocalAudioFrame: ");
            // Audio alone updates the local tile's state but neither counts a stream nor sets
            // isPublish. That is done only when video is sent.
            videoViewAdapter.setPublisherState(2);
            videoViewAdapter.notifyItemChanged(0);
        }

        @Override
        public void onFirstAudioFrame(String userId) {
            Log.d(TAG, "onFirstAudioFrame, userId: " + userId);
            // Mirrors onFirstVideoFrame: a stream keyed by this user ID must already exist before
            // its player is marked as playing.
            if (isContainRemoteStream(userId)) {
                videoViewAdapter.setPlayerState(userId, BRTCPlayerState.PLAYING, 0);
                videoViewAdapter.notifyItemChanged(getStreamIndex(userId, videoViewAdapter.streams));
            }
        }

        @Override
        public void onUserAudioAvailable(String userId, boolean available) {
            Log.d(TAG, "onUserAudioAvailable, userId: " + userId + ", available: " + available);
            // A new stream entry is made only when audio becomes available for a user without one.
            // An unavailable report for an unknown stream changes nothing.
            if (!isContainRemoteStream(userId)) {
                if (available) {
                    BRTCStream brtcStream = new BRTCStream();
                    brtcStream.user = getRemoteUser(userId);
                    brtcStream.streamID = userId;
                    brtcStream.enableAudio = available;
                    videoViewAdapter.streams.add(brtcStream);
                    int index = getStreamIndex(brtcStream.streamID, videoViewAdapter.streams);
                    // The redraw targets the owner's userList slot. When no slot is found, the
                    // whole grid is refreshed instead.
                    if (index != -1) {
                        videoViewAdapter.notifyItemChanged(index);
                    } else {
                        videoViewAdapter.notifyDataSetChanged();
                    }
                    streamCount += 1;
                }
            } else {
                int index = getStreamIndex(userId, videoViewAdapter.streams);
                if (index == -1) {
                    return;
                }
                // getStreamIndex returns a slot in userList, not in streams; the entry in streams
                // is looked up by its own position.
                int position = getStreamPosition(userId);
                BRTCStream brtcStream = videoViewAdapter.streams.get(position);
                // The entry is dropped only when both audio and video are off. Example: with
                // enableVideo false, available false removes the stream and lowers streamCount by
                // 1. With enableVideo true, only enableAudio is cleared.
                if (!available && !brtcStream.enableVideo) {
                    // isPlay and playerState are keyed by user ID and are cleared together with
                    // the stream. The slot is redrawn before the removal, which is safe because
                    // index points into userList, and userList does not change here.
                    videoViewAdapter.isPlay.remove(userId);
                    videoViewAdapter.playerState.remove(userId);
                    videoViewAdapter.notifyItemChanged(index);
                    videoViewAdapter.streams.remove(position);
                    streamCount -= 1;
                } else {
                    brtcStream.enableAudio = available;
                    videoViewAdapter.streams.set(position, brtcStream);
                }
            }
            // The label is rewritten on every call, even when nothing was counted.
            streamListButton.setText("StreamList" + "(" + streamCount + ")");
        }

        @Override
        public void onUserVideoAvailable(String userId, boolean available) {
            Log.d(TAG, "onUserVideoAvailable, userId: " + userId + ", available: " + available);
            // When the local user's video goes away, the local stream is uncounted, isPublish is
            // cleared and tile 0 returns to publisher state 0. The remote-stream handling below
            // still runs with this ID.
            if (userID.equals(userId) && !available) {
                streamCount -= 1;
                isPublish = false;
                streamListButton.setText("StreamList" + "(" + streamCount + ")");
                videoViewAdapter.setPublisherState(0);
                videoViewAdapter.notifyItemChanged(0);
            }
            if (!isContainRemoteStream(userId)) {
                if (available) {
                    BRTCStream brtcStream = new BRTCStream();
                    brtcStream.user = getRemoteUser(userId);
                    brtcStream.streamID = userId;
                    brtcStream.enableVideo = available;
                    videoViewAdapter.streams.add(brtcStream);
                    int index = getStreamIndex(brtcStream.streamID, videoViewAdapter.streams);
                    if (index != -1) {
                        videoViewAdapter.notifyItemChanged(index);
                    } else {
                        videoViewAdapter.notifyDataSetChanged();
                    }
                    streamCount += 1;
                }
            } else {
                int index = getStreamIndex(userId, videoViewAdapter.streams);
                if (index == -1) {
                    return;
                }
                int position = getStreamPosition(userId);
                BRTCStream brtcStream = videoViewAdapter.streams.get(position);
                // Same rule as for audio, with the roles swapped: the stream is removed only when
                // video turns off while audio is already off.
                if (!available && !brtcStream.enableAudio) {
                    videoViewAdapter.isPlay.remove(userId);
                    videoViewAdapter.playerState.remove(userId);
                    videoViewAdapter.notifyItemChanged(index);
                    videoViewAdapter.streams.remove(position);
                    streamCount -= 1;
                } else {
                    brtcStream.enableVideo = available;
                    videoViewAdapter.streams.set(position, brtcStream);
                }
            }
            streamListButton.setText("StreamList" + "(" + streamCount + ")");
        }

        @Override
        public void onUserSubStreamAvailable(String userId, boolean available) {
            // Sub-streams are only logged and never enter the streams list.
            Log.d(TAG, "onUserSubStreamAvailable: ");
        }

        @Override
        public void onError(int errCode, String errMsg, Bundle extraInfo) {
            Log.d(TAG, "onError: " + errMsg + ", extraInfo: " + extraInfo);
        }
        @Override
        public void onConnectionLost() {
            Log.d(TAG, "onConnectionLost: ");
        }
        @Override
        public void onTryToReconnect() {
            Log.d(TAG, "onTryToReconnect: ");
        }
        @Override
        public void onConnectionRecovery() {
            Log.d(TAG, "onConnectionRecovery: ");
        }

        // Per-stream connection states are not shown on this screen.
        @Override
        public void onStreamConnectionChange(String streamId, BRTCDef.BRTCStreamState state) {

        }

        @Override
        public void onUserVoiceVolume(ArrayList<BRTCDef.BRTCVolumeInfo> userVolumes, int totalVolume) {

        }

        @Override
        public void onStatistics(BRTCStatistics statics) {
            // Logs on the calling thread, then posts the adapter changes to the UI thread, because
            // a RecyclerView adapter must be changed and notified from the main thread.
            Log.d(TAG, "onStatistics: " + statics.toString());
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (isPublish) {
                        ArrayList<BRTCStatistics.BRTCLocalStatistics> statistics = statics.localArray;
                        if (statistics != null && !statistics.isEmpty()) {
                            // Only the first local entry is used. Width, height, frame rate and
                            // bitrate come from it, while rtt and upLoss come from the top-level
                            // statistics.
                            BRTCStatistics.BRTCLocalStatistics localStatistics = statistics.get(0);
                            videoViewAdapter.publishQuality.width = localStatistics.width;
                            videoViewAdapter.publishQuality.height = localStatistics.height;
                            videoViewAdapter.publishQuality.frameRate = localStatistics.frameRate;
                            videoViewAdapter.publishQuality.videoBitrate = localStatistics.videoBitrate;
                            videoViewAdapter.publishQuality.rtt = statics.rtt;
                            videoViewAdapter.publishQuality.upLoss = statics.upLoss;
                            videoViewAdapter.notifyItemChanged(0);
                        }
                    }
                    ArrayList<BRTCStatistics.BRTCRemoteStatistics> brtcRemoteStatistics = statics.remoteArray;
                    if (brtcRemoteStatistics != null && !brtcRemoteStatistics.isEmpty()) {
                        for (BRTCStatistics.BRTCRemoteStatistics remoteStatistics : brtcRemoteStatistics) {
                            // A new BRTCStatistic is built for each remote entry. rtt and downLoss
                            // are shared room-wide figures copied into every one of them.
                            BRTCStatistic brtcStatistic = new BRTCStatistic();
                            brtcStatistic.width = remoteStatistics.width;
                            brtcStatistic.height = remoteStatistics.height;
                            brtcStatistic.frameRate = remoteStatistics.frameRate;
                            brtcStatistic.videoBitrate = remoteStatistics.videoBitrate;
                            brtcStatistic.jitterBufferDelay = remoteStatistics.jitterBufferDelay;
                            brtcStatistic.rtt = statics.rtt;
                            brtcStatistic.downLoss = statics.downLoss;
                            if (videoViewAdapter.streamQuality.containsKey(remoteStatistics.userId)) {
                                // Map.replace is a default method available from API 24. Below
                                // that, an existing entry for this user keeps its earlier figures.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                    videoViewAdapter.streamQuality.replace(remoteStatistics.userId, brtcStatistic);
                                }
                            } else {
                                videoViewAdapter.streamQuality.put(remoteStatistics.userId ,brtcStatistic);
                            }
                            // Redraws the owner's userList slot, found through the stream whose ID
                            // equals the remote user ID.
                            videoViewAdapter.notifyItemChanged(getStreamIndex(remoteStatistics.userId, videoViewAdapter.streams));
                        }
                    }
                }
            });
        }
        @Override
        public void onRecvSEIMsg(String userId, byte[] data) {

        }

        @Override
        public void onRecvCustomCmdMsg(String userId, int cmdID, int seq, byte[] message) {

        }

        @Override
        public void onMissCustomCmdMsg(String userId, int cmdID, int errCode, int missed) {

        }

        @Override
        public void onScreenCaptureStarted() {
            // Screen capture events are only logged, or ignored entirely.
            Log.d(TAG, "onScreenCaptureStarted: ");
        }
        @Override
        public void onScreenCapturePaused() {
            Log.d(TAG, "onScreenCapturePaused: ");
        }
        @Override
        public void onScreenCaptureResumed() {

        }
        @Override
        public void onScreenCaptureStoped(int reason) {

        }
    };
}
