/*
 * Drives a RecyclerView of conference participants: row 0 is the local user's preview-and-publish
 * panel, and every later row is a remote user's playback panel. Each bind finds the row's stream
 * in streams, wires button and spinner listeners that call the shared BRTC engine, and redraws
 * labels from state kept in this adapter. Per-stream play state lives in the isPlay and
 * playerState maps keyed by streamID, and publish state lives in publisherState. Callers can fill
 * the public lists and maps and call setPlayerState or setPublisherState; a rebind through
 * notifyItemChanged then makes updatePlayerState or updatePublisherState repaint the row. Clicks
 * change engine state first and then rebind the row, so the displayed state catches up.
 */
package org.jaltavia.scenes.view;

import static org.jaltavia.sdk.BRTCDef.BRTCVideoStreamType.BRTCVideoStreamTypeBig;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.switchmaterial.SwitchMaterial;

import java.util.ArrayList;
import java.util.HashMap;

import org.jaltavia.commontools.AppLogger;
import org.jaltavia.scenes.R;
import org.jaltavia.scenes.bean.BRTCPlayerState;
import org.jaltavia.scenes.bean.BRTCStatistic;
import org.jaltavia.scenes.bean.BRTCStream;
import org.jaltavia.scenes.bean.BRTCUser;
import org.jaltavia.sdk.BRTC;
import org.jaltavia.sdk.BRTCDef;
import org.jaltavia.sdk.BRTCVideoView;
import org.jaltavia.sdk.adapter.BRTCAdaptCanvas;

/**
 * Uses the raw RecyclerView.Adapter type, so onBindViewHolder dispatches on the holder's runtime
 * class rather than on a generic parameter.
 */
public class VideoViewAdapter extends RecyclerView.Adapter {

    // 参会用户列表
    public ArrayList<BRTCUser> userList = new ArrayList<>();
    // 流信息列表
    public ArrayList<BRTCStream> streams = new ArrayList<>();
    // 流质量
    public HashMap<String, BRTCStatistic> streamQuality = new HashMap<>();
    /**
     * Local stream ID; in this class it only appears in the log messages for starting and stopping
     * publishing.
     */
    public String myStreamID = "";
    /**
     * Latest statistics for the local published stream, shown by setPublishQuality and by the
     * start-publish click; it starts as an empty statistic so the first bind has values to print.
     */
    public BRTCStatistic publishQuality = new BRTCStatistic();
    /**
     * Whether this device is playing each remote stream, keyed by streamID; a missing key is
     * filled with false on first bind, and the play button click flips it.
     */
    public HashMap<String, Boolean> isPlay = new HashMap<>();
    /**
     * Local copy of whether publishing is on. Only updatePublisherState writes it, from
     * publisherState 0 or 2, so it lags a state change until row 0 is rebound.
     */
    private boolean isPublish = false;
    // 0-1-2 推流状态
    public int publisherState = 0;
    // 界面按钮状态
    private boolean isLocalMirror = true;
    /**
     * isLocalMirror feeds the experimental local_mirror parameter and isPublishMirror feeds
     * setVideoEncoderMirror; both are set by the mirror spinner.
     */
    private boolean isPublishMirror = false;
    /**
     * Camera and microphone switch states; they are kept while not publishing and applied as mute
     * flags at the next publish start.
     */
    private boolean isCameraOpen = true;
    private boolean isCameraFront = true;
    private boolean isMicOn = true;

    /**
     * Code points turned into strings by getEmojiStringByUnicode and put before the stop labels:
     * checkEmoji for state 2 and crossEmoji for state 1.
     */
    private int checkEmoji = 0x2705;
    private int crossEmoji = 0x274C;



    /**
     * Display state per streamID: 0 means not playing, 1 means playing was requested but the
     * player reported NO_PLAY with a non-zero reason, and 2 means playing. setPlayerState chooses
     * the value and updatePlayerState renders it.
     */
    public HashMap<String, Integer> playerState = new HashMap<>();
    private Context context;
    private BRTC engine;

    /**
     * Keeps the context for resources, toasts and new canvases, and takes the shared engine
     * instance that every row calls.
     */
    public VideoViewAdapter(Context context){
        this.context = context;
        engine = BRTC.sharedInstance(this.context);
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // getItemViewType returns 1 only for position 0, so a non-empty list has exactly one
        // preview row.
        if (viewType == 1) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.preview, null);
            return new VideoViewAdapter.PreviewViewHolder(view);
        }
        // Inflating with a null parent means the root's layout_ attributes are not applied, which
        // the lint suppression acknowledges.
        @SuppressLint("InflateParams") View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.video_view, null);
        return new VideoViewAdapter.PlayViewHolder(view);
    }

    @Override
    public int getItemViewType(int position) {
        if (position == 0){
            return 1;
        }
        return 0;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Dispatching on the holder class, not the position, keeps the bind in step with whatever
        // onCreateViewHolder built for this view type.
        if (holder instanceof PlayViewHolder) {
            setPlayingView((VideoViewAdapter.PlayViewHolder) holder, position);
        } else {
            setPreview((VideoViewAdapter.PreviewViewHolder) holder, position);
        }
    }

    @Override
    public int getItemCount() {
        // One row per user, and row 0 is bound as the preview, so the first entry of userList is
        // treated as the local user.
        return userList.size();
    }

    /**
     * Returns the streamID of the first stream whose owner has the same userID, or an empty string
     * when the user has none yet. setPlayingView then uses that empty string as a real map key,
     * and the play click refuses to start with it.
     */
    public String getStream(BRTCUser user, ArrayList<BRTCStream> streams){
        String streamID = "";
        for (BRTCStream item : streams) {
            if (item.user.userID.equals(user.userID)) {
                streamID = item.streamID;
                break;
            }
        }
        return streamID;
    }
    public void setPlayingView(PlayViewHolder playHolder, int position){
        BRTCUser user = userList.get(position);
        // A fresh canvas is made on every bind and captured by the play and view mode listeners,
        // so a rebind gives later clicks a new canvas. Fit keeps the whole remote frame inside the
        // view.
        BRTCVideoView playCanvas = new BRTCAdaptCanvas(context);
        playCanvas.setRenderMode(BRTCDef.BRTCVideoFillMode.BRTCVideoFillMode_Fit);
        playCanvas.setZOrderMediaOverlay(true);

        String streamID = getStream(user, streams);

        // Defaults are put only when absent, so a rebind keeps an existing play state; users
        // without a stream all share the empty-string key.
        if (!isPlay.containsKey(streamID)){
            isPlay.put(streamID, false);
        }
        if (!playerState.containsKey(streamID)) {
            playerState.put(streamID, 0);
        }
        // Listeners are wired before updatePlayerState runs, so a reused holder ends up showing
        // this stream's state.
        initPlayerText(playHolder, user.userID, streamID);
        setPlayButtonEvent(playHolder, streamID, playCanvas);
        setPlayingAudioButtonEvent(playHolder, streamID);
        setPlayingVideoButtonEvent(playHolder, streamID);
        setViewModeButtonEvent(playHolder, streamID, playCanvas);
        setPlayerQuality(playHolder, streamID);
        updatePlayerState(playHolder, streamID);
    }

    public void initPlayerText(PlayViewHolder holder, String userID, String streamID){
        holder.userID.setText("UserID: " + userID);
        holder.streamID.setText("StreamID: " + streamID);
    }

    /**
     * 拉流按钮
     * @param holder PlayViewHolder
     * @param streamID streamID
     * @param playCanvas BRTCVideoView
     */
    public void setPlayButtonEvent(PlayViewHolder holder, String streamID, BRTCVideoView playCanvas){
        holder.playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Stopping path: mute, stop the remote view, record false, then recompute
                // playerState, which comes out as 0 because isPlay is now false. The rebind runs
                // updatePlayerState, and that removes the canvas from playView.
                if (isPlay.get(streamID)) {
                    engine.muteRemoteAudio(streamID, true);
                    engine.muteRemoteVideoStream(streamID, true);

                    engine.stopRemoteView(streamID,  BRTCVideoStreamTypeBig);
                    holder.playButton.setText(context.getResources().getString(R.string.start_playing));
                    holder.qualityLayout.setVisibility(View.INVISIBLE);

                    isPlay.put(streamID, false);
                    setPlayerState(streamID, BRTCPlayerState.NO_PLAY, 0);
                    // getStreamIndex maps the stream back to its row through streams and userList;
                    // for example, stream "s2" owned by the user at userList index 3 rebinds row
                    // 3.
                    notifyItemChanged(getStreamIndex(streamID));
                    AppLogger.getInstance().callApi("Stop Playing Stream:%s", streamID);
                }else{
                    // An empty streamID means getStream found no stream for this user, so there is
                    // nothing to start.
                    if (!streamID.equals("")){
                        engine.muteRemoteAudio(streamID, false);
                        engine.muteRemoteVideoStream(streamID, false);

                        // The big stream type, Fit render params and the canvas are all set before
                        // startRemoteView; the canvas view is added to playView first so the video
                        // has somewhere to draw.
                        engine.setRemoteVideoStreamType(streamID, BRTCVideoStreamTypeBig);
                        BRTCDef.BRTCRenderParams remoteRenderParams = new BRTCDef.BRTCRenderParams();
                        remoteRenderParams.fillMode = BRTCDef.BRTCVideoFillMode.BRTCVideoFillMode_Fit;
                        engine.setRemoteRenderParams(streamID, BRTCVideoStreamTypeBig, remoteRenderParams);
                        holder.playView.addView(playCanvas.getView());
                        engine.startRemoteView(streamID, BRTCVideoStreamTypeBig, playCanvas);

                        // No rebind happens here, so playerState keeps its value until
                        // setPlayerState is called and the row is rebound; that rebind then shows
                        // the label for state 1 or 2.
                        isPlay.put(streamID, true);
                        AppLogger.getInstance().callApi("Start Playing Stream:%s", streamID);
                    }else{
                        Toast.makeText(context, "The publisher has not started publishing.", Toast.LENGTH_LONG).show();
                    }
                }
            }
        });

    }

    public void setPlayingAudioButtonEvent(PlayViewHolder holder, String streamID){
        holder.audioButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // Mutes or unmutes this stream's remote audio directly through the engine; the
                // adapter does not store the switch state.
                if (isChecked){
                    engine.muteRemoteAudio(streamID, false);
                    AppLogger.getInstance().callApi("Enable Audio");
                }else {
                    engine.muteRemoteAudio(streamID, true);
                    AppLogger.getInstance().callApi("Disable Audio");
                }
            }
        });
    }

    public void setPlayingVideoButtonEvent(PlayViewHolder holder, String streamID){
        holder.videoButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // Mutes or unmutes this stream's remote video directly through the engine; like
                // the audio switch, its state is not stored in the adapter.
                if (isChecked){
                    engine.muteRemoteVideoStream(streamID, false);
                    AppLogger.getInstance().callApi("Enable Video");
                }else{
                    engine.muteRemoteVideoStream(streamID, true);
                    AppLogger.getInstance().callApi("Disable Video");
                }
            }
        });
    }

    public void setViewModeButtonEvent(PlayViewHolder holder, String streamID, BRTCVideoView playCanvas){
        holder.viewModeButton.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                // position indexes the viewMode array, so the spinner's entries must be in the
                // same order, and the labels are matched below as literal strings.
                String[] options = context.getResources().getStringArray(R.array.viewMode);

                //1. Remove the old view first
                if (!streamID.equals("") && isPlay.get(streamID)) {
                    // Only a playing stream has a view attached; it is stopped and cleared here so
                    // step 3 can re-add the canvas with the new params.
                    engine.stopRemoteView(streamID,BRTCVideoStreamTypeBig);
                    holder.playView.removeAllViews();
                }

                //2. Change view mode
                BRTCDef.BRTCRenderParams remoteRenderParams = new BRTCDef.BRTCRenderParams();
                // A label other than these two leaves fillMode untouched by this switch.
                switch (options[position]){
                    case "AspectFit":
                        remoteRenderParams.fillMode = BRTCDef.BRTCVideoFillMode.BRTCVideoFillMode_Fit;
                        AppLogger.getInstance().callApi("Change View Mode: AspectFit");
                        break;
                    case "AspectFill":
                        remoteRenderParams.fillMode = BRTCDef.BRTCVideoFillMode.BRTCVideoFillMode_Fill;
                        AppLogger.getInstance().callApi("Change View Mode: AspectFill");
                        break;
                }
                //3. Add the new view
                if (!streamID.equals("") && isPlay.get(streamID)) {
                    // The canvas captured at bind time is re-added and restarted with the chosen
                    // fill mode. For a stopped stream the choice is not stored, and the next play
                    // click applies Fit again.
                    engine.setRemoteRenderParams(streamID, BRTCVideoStreamTypeBig, remoteRenderParams);
                    holder.playView.addView(playCanvas.getView());
                    engine.startRemoteView(streamID, BRTCVideoStreamTypeBig, playCanvas);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
    }

    public void setPlayerQuality(PlayViewHolder holder, String streamID){
        // Fields are filled only when statistics exist for this streamID; otherwise the text views
        // keep whatever they showed before. Play rows show downstream loss and jitter buffer
        // delay.
        if (streamQuality.get(streamID) != null) {
            BRTCStatistic quality = streamQuality.get(streamID);
            holder.resolution.setText(quality.width + "x" + quality.height);
            holder.videoSendBitrate.setText(quality.videoBitrate + "kbps");
            holder.videoFPS.setText(quality.frameRate + "f/s");
            holder.rtt.setText(quality.rtt + "ms");
            holder.delay.setText(quality.jitterBufferDelay + "ms");
            holder.packetLoss.setText(quality.downLoss + "%");
        }
    }

    public void updatePlayerState(PlayViewHolder holder, String streamID){
        // Repaints the play row from playerState, whose entry setPlayingView ensures before this
        // runs. State 0 also detaches any canvas from playView.
        switch (playerState.get(streamID)) {
            case 0:
                holder.qualityLayout.setVisibility(View.INVISIBLE);
                holder.playView.removeAllViews();
                holder.playButton.setText(context.getResources().getString(R.string.start_playing));
                break;
            case 2:
                holder.qualityLayout.setVisibility(View.VISIBLE);
                holder.playButton.setText(getEmojiStringByUnicode(checkEmoji) + context.getResources().getString(R.string.stop_playing));
                break;
            // State 1 changes only the button label and leaves the quality layout and the video as
            // they are.
            case 1:
                holder.playButton.setText(getEmojiStringByUnicode(crossEmoji) + context.getResources().getString(R.string.stop_playing));
                break;
        }
    }
    /**
     * Streams never bound by setPlayingView are ignored, because that is where both maps first
     * gain their keys.
     */
    public void setPlayerState(String streamID, BRTCPlayerState state, int reason) {
        if (!playerState.containsKey(streamID)) {
            return;
        }
        if (!isPlay.containsKey(streamID)) {
            return;
        }
        // Examples: with isPlay true, NO_PLAY with reason 3 gives 1, while NO_PLAY with reason 0
        // or any other state gives 2; with isPlay false the result is always 0.
        if (reason != 0 && state.equals(BRTCPlayerState.NO_PLAY)) {
            if (isPlay.get(streamID)) {
                playerState.put(streamID, 1);
            } else {
                playerState.put(streamID, 0);
            }
        } else {
            if (isPlay.get(streamID)) {
                playerState.put(streamID, 2);
            } else {
                playerState.put(streamID, 0);
            }
        }
    }

    /**
     * 本地预览与推流
     * @param previewHolder PreviewViewHolder
     * @param position position in adapter
     */
    public void setPreview(PreviewViewHolder previewHolder, int position){
        // The entry of userList at this position supplies the name, shown after the Me string.
        BRTCUser user = userList.get(position);

        BRTCVideoView preViewCanvas = new BRTCAdaptCanvas(context);
        preViewCanvas.setRenderMode(BRTCDef.BRTCVideoFillMode.BRTCVideoFillMode_Fill);  // 绘制模式选择铺满

        String myName = context.getResources().getString(R.string.Me);
        previewHolder.myName.setText(myName + user.userName);
        // GONE is only the starting value: updatePublisherState replaces it with INVISIBLE for
        // state 0 or VISIBLE for state 2, and state 1 keeps it GONE.
        previewHolder.qualityLayout.setVisibility(View.GONE);

        // As with play rows, listeners are wired before updatePublisherState repaints from
        // publisherState.
        setStartPublishButtonEvent(previewHolder, preViewCanvas);
        setEnableCameraButtonEvent(previewHolder);
        setEnableMicrophoneButtonEvent(previewHolder);
        setMirrorButtonEvent(previewHolder);
        setCameraSwitchButtonEvent(previewHolder);
        setPublishQuality(previewHolder);
        updatePublisherState(previewHolder);
    }

    /**
     * Repaints row 0 from publisherState and is the only place isPublish changes. State 0 clears
     * the preview canvas and sets it false, state 2 sets it true, and state 1 or an unknown value
     * leaves it alone.
     */
    public void updatePublisherState(PreviewViewHolder holder){
        switch (publisherState){
            case 0:
                holder.qualityLayout.setVisibility(View.INVISIBLE);
                holder.preView.removeAllViews();
                isPublish = false;
                holder.startPublishButton.setText(context.getResources().getString(R.string.start_publishing));
                break;
            case 1:
                holder.startPublishButton.setText(getEmojiStringByUnicode(crossEmoji) + context.getResources().getString(R.string.stop_publishing));
                break;
            case 2:
                holder.qualityLayout.setVisibility(View.VISIBLE);
                isPublish = true;
                holder.startPublishButton.setText(getEmojiStringByUnicode(checkEmoji) + context.getResources().getString(R.string.stop_publishing));
                break;
            default:
                break;
        }
    }

    /**
     * Stores the state without repainting; rebinding row 0 with notifyItemChanged(0) makes
     * updatePublisherState apply it.
     */
    public void setPublisherState(int state){
        publisherState = state;
    }
    public void setStartPublishButtonEvent(PreviewViewHolder holder, BRTCVideoView preViewCanvas){
        holder.startPublishButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // isPublish is refreshed only when row 0 is rebound. Each branch therefore ends
                // with notifyItemChanged(0) to keep the toggle in step.
                if (!isPublish) {

                    // Publishing needs at least one source; with both switches off, the click
                    // shows a toast and leaves every state unchanged.
                    if (!isCameraOpen && !isMicOn) {
                        Toast.makeText(context, "请打开摄像头或麦克风！", Toast.LENGTH_SHORT).show();
                        return;
                    }

                    //开启视频采集与预览
                    holder.preView.addView(preViewCanvas.getView());
                    engine.startLocalPreview(true, preViewCanvas);

                    // Example: with mirror mode Both, isLocalMirror is true, so the string becomes
                    // {"brtc.video.params":{"local_mirror":1}}, and the encoder mirror is set to
                    // true.
                    String params = "{\"brtc.video.params\":{\"local_mirror\":"+ (isLocalMirror ? 1 : 0) +"}}";
                    engine.callExperimentalAPI(params);
                    engine.setVideoEncoderMirror(isPublishMirror == true);
                    // Audio capture is started again, as stopping ends it; the microphone switch
                    // then only mutes or unmutes it. Apply the switch states that may have changed
                    // while not publishing.
                    engine.startLocalAudio(BRTCDef.BRTCAudioQuality.BRTCAudioQualityDefault);
                    engine.muteLocalVideo(!isCameraOpen);
                    engine.muteLocalAudio(!isMicOn);

                    // setPublisherState(2) followed by a rebind makes updatePublisherState set
                    // isPublish to true and show the quality layout.
                    setPublisherState(2);
                    notifyItemChanged(0);
                    // Shows the last known publish resolution at once; the rebind requested above
                    // repaints the other fields through setPublishQuality.
                    holder.resolution.setText(publishQuality.width + "x" + publishQuality.height);

                    AppLogger.getInstance().callApi("Start Publishing Stream:%s", myStreamID);
                }else{
                    // Stop order: mute video and audio, stop the preview, then stop audio capture.
                    // The rebind after setPublisherState(0) clears the preview container and
                    // resets isPublish to false.
                    engine.muteLocalVideo(true);
                    engine.muteLocalAudio(true);
                    engine.stopLocalPreview();
                    engine.stopLocalAudio();

                    // 修改推流状态
                    setPublisherState(0);
                    notifyItemChanged(0);
                    AppLogger.getInstance().callApi("Stop Publishing Stream:%s", myStreamID);
                }
            }
        });
    }

    /**
     * Character.toChars returns a surrogate pair for code points above the 16-bit range, so the
     * result has one or two chars.
     */
    private String getEmojiStringByUnicode(int emoji) {
        return new String(Character.toChars(emoji));
    }

    public void setEnableCameraButtonEvent(PreviewViewHolder holder){
        holder.enableCamera.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // The flag is always stored, but the engine is called only while publishing;
                // otherwise the next publish start applies it.
                isCameraOpen = isChecked;
                if (isCameraOpen){
                    AppLogger.getInstance().callApi("Enable Video");
                }else {
                    AppLogger.getInstance().callApi("Disable Video");
                }
                if (isPublish)  engine.muteLocalVideo(!isCameraOpen);
            }
        });
    }

    public void setEnableMicrophoneButtonEvent(PreviewViewHolder holder){
        holder.enableMicrophone.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // Same pattern as the camera switch: the flag is always stored, and the audio mute
                // is sent to the engine only while publishing.
                isMicOn = isChecked;
                if (isMicOn) {
                    AppLogger.getInstance().callApi("Enable Audio");
                }else {
                    AppLogger.getInstance().callApi("Disable Audio");
                }
                if (isPublish)  engine.muteLocalAudio(!isMicOn);
            }
        });
    }

    public void setMirrorButtonEvent(PreviewViewHolder holder){
        holder.mirrorButton.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                String[] options = context.getResources().getStringArray(R.array.mirrorMode);
                // Each of the four labels sets both mirror flags; a label matching none of them
                // keeps the previous flags.
                switch (options[position]) {
                    case "OnlyPreview":
                        isLocalMirror = true;
                        isPublishMirror = false;
                        AppLogger.getInstance().callApi("Change mirror mode: OnlyPreview");
                        break;
                    case "OnlyPublish":
                        isLocalMirror = false;
                        isPublishMirror = true;
                        AppLogger.getInstance().callApi("Change mirror mode: OnlyPublish");
                        break;
                    case "Both":
                        isLocalMirror = true;
                        isPublishMirror = true;
                        AppLogger.getInstance().callApi("Change mirror mode: Both");
                        break;
                    case "None":
                        isLocalMirror = false;
                        isPublishMirror = false;
                        AppLogger.getInstance().callApi("Change mirror mode: None");
                        break;
                }

                // The flags take effect at once, whether or not publishing is on, and the publish
                // start sends the same two settings again.
                if (engine != null) {
                    String params = "{\"brtc.video.params\":{\"local_mirror\":"+ (isLocalMirror ? 1 : 0) +"}}";
                    engine.callExperimentalAPI(params);
                    engine.setVideoEncoderMirror(isPublishMirror);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
    }

    public void setCameraSwitchButtonEvent(PreviewViewHolder holder){
        holder.cameraSwitchButton.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                String[] options = context.getResources().getStringArray(R.array.cameraSwitch);
                // The first label passes true to switchCamera and the second passes false; as with
                // the other spinners, position must line up with the cameraSwitch array.
                switch (options[position]) {
                    case "前置":
                        engine.getDeviceManager().switchCamera(true);
                        AppLogger.getInstance().callApi("Switch camera: 前置");
                        break;
                    case "后置":
                        engine.getDeviceManager().switchCamera(false);
                        AppLogger.getInstance().callApi("Switch camera: 后置");
                        break;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
    }

    public void setPublishQuality(PreviewViewHolder holder){
        // The preview row shows upstream loss for the published stream and has no delay field.
        if (publishQuality != null) {
            holder.resolution.setText(publishQuality.width + "x" + publishQuality.height);
            holder.videoSendBitrate.setText(publishQuality.videoBitrate + "kbps");
            holder.videoFPS.setText(publishQuality.frameRate + "f/s");
            holder.rtt.setText(publishQuality.rtt + "ms");
            holder.packetLoss.setText(publishQuality.upLoss + "%");
        }
    }

    /**
     * 根据 streamID 获取 userList 中的索引
     * @param streamID streamID
     * @return userList 中的索引，找不到时返回 -1
     */
    private int getStreamIndex(String streamID){
        // Tries each stream with a matching ID in list order, then scans userList for that
        // stream's owner, so the cost grows with streams times users.
        for (BRTCStream item : streams) {
            if (streamID.equals(item.streamID)) {
                for (int i = 0; i < userList.size(); i++) {
                    if (userList.get(i).userID.equals(item.user.userID)) {
                        return i;
                    }
                }
            }
        }
        return -1;
    }
    /**
     * Holder for row 0, built from the preview layout; its quality text views use the same ids as
     * the play layout.
     */
    public class PreviewViewHolder extends RecyclerView.ViewHolder{

        LinearLayout preView;
        RecyclerView playView;
        Button startPublishButton;
        Button startPlayButton;
        Spinner mirrorButton;
        Spinner cameraSwitchButton;
        SwitchMaterial enableCamera;
        SwitchMaterial enableMicrophone;
        TextView myName;
        TextView resolution;
        TextView videoSendBitrate;
        TextView videoFPS;
        TextView rtt;
        TextView packetLoss;
        RelativeLayout qualityLayout;

        public PreviewViewHolder(@NonNull View itemView) {
            super(itemView);
            startPublishButton = itemView.findViewById(R.id.publishButton);
            startPlayButton = itemView.findViewById(R.id.playButton);
            mirrorButton = itemView.findViewById(R.id.mirrorButton);
            cameraSwitchButton = itemView.findViewById(R.id.switchButton);
            preView = itemView.findViewById(R.id.preview);
            myName = itemView.findViewById(R.id.myName);
            resolution = itemView.findViewById(R.id.playerResolution);
            videoSendBitrate = itemView.findViewById(R.id.playerBitrate);
            videoFPS = itemView.findViewById(R.id.videoFps);
            rtt = itemView.findViewById(R.id.rtt);
            packetLoss = itemView.findViewById(R.id.loss);
            qualityLayout = itemView.findViewById(R.id.qualityLayout);
            enableCamera = itemView.findViewById(R.id.cameraButton);
            enableMicrophone = itemView.findViewById(R.id.microphoneButton);

            playView = itemView.findViewById(R.id.allVideo);
        }
    }

    /**
     * Holder for remote rows, built from the video_view layout; playView is the container the play
     * click adds the canvas view to, and state 0 clears it.
     */
    public class PlayViewHolder extends RecyclerView.ViewHolder{
        LinearLayout playView;
        TextView resolution;
        TextView videoSendBitrate;
        TextView videoFPS;
        TextView rtt;
        TextView delay;
        TextView packetLoss;
        Spinner viewModeButton;
        SwitchMaterial videoButton;
        SwitchMaterial audioButton;
        Button playButton;
        TextView userID;
        TextView streamID;
        RelativeLayout qualityLayout;

        public PlayViewHolder(@NonNull View itemView) {
            super(itemView);
            playView = itemView.findViewById(R.id.playView);
            resolution = itemView.findViewById(R.id.playerResolution);
            videoSendBitrate = itemView.findViewById(R.id.playerBitrate);
            videoFPS = itemView.findViewById(R.id.videoFps);
            rtt = itemView.findViewById(R.id.rtt);
            delay = itemView.findViewById(R.id.delay);
            packetLoss = itemView.findViewById(R.id.loss);
            viewModeButton = itemView.findViewById(R.id.viewModeButton);
            videoButton = itemView.findViewById(R.id.videoButton);
            audioButton = itemView.findViewById(R.id.audioButton);
            playButton = itemView.findViewById(R.id.playButton);
            userID = itemView.findViewById(R.id.userIDTextView);
            streamID = itemView.findViewById(R.id.streamIDTextView);
            qualityLayout = itemView.findViewById(R.id.qualityLayout);
        }
    }

}
