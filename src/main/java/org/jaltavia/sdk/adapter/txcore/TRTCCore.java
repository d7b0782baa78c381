/*
 * Adapts the BRTC-facing calls onto one shared TRTCCloud instance, turning BRTC enums and config
 * objects into TRTC constants and parameter objects. The constructor takes the shared instance.
 * init mutes all remote audio and video and installs the listener, and joinRoom enters a
 * live-scene room as audience with a default encoder config. Encoder params, the preview view and
 * camera, and per-user remote render params are kept across calls, so stopScreenCapture can
 * restore the camera encoder and preview, and setRemoteViewMirror resends the fill mode and
 * rotation set earlier. Most other methods forward straight to TRTCCloud.
 */
package org.jaltavia.sdk.adapter.txcore;

import android.content.Context;
import android.graphics.Bitmap;

import com.tencent.liteav.beauty.TXBeautyManager;
import com.tencent.liteav.device.TXDeviceManager;
import com.tencent.rtmp.ui.TXCloudVideoView;
import com.tencent.trtc.TRTCCloud;
import com.tencent.trtc.TRTCCloudDef;
import com.tencent.trtc.TRTCCloudListener;

import org.jaltavia.sdk.BRTCDef;
import org.jaltavia.sdk.BRTCListener;
import org.jaltavia.sdk.BRTCVideoFrame;
import org.jaltavia.sdk.BRTCVideoView;
import org.jaltavia.sdk.adapter.BRTCVideoMirrorMode;
import org.jaltavia.sdk.model.input.BRTCScreenShareConfig;
import org.jaltavia.sdk.model.input.BRTCSendAudioConfig;
import org.jaltavia.sdk.model.input.BRTCSendVideoConfig;
import org.jaltavia.sdk.utils.VideoFrameConverter;

import java.util.HashMap;
import java.util.Map;

class TRTCCore {
    /**
     * Camera facing used when stopScreenCapture restarts the preview. It starts as front, is set
     * by startLocalPreview and is flipped by switchCamera.
     */
    private boolean isFront = true;
    /**
     * Preview target while the camera preview is on and null otherwise. stopScreenCapture restarts
     * the preview only when this is non-null.
     */
    private TXCloudVideoView localView;
    /**
     * Last camera encoder params, reapplied by stopScreenCapture because screen capture installs
     * its own. It is null until joinRoom or setVideoEncoderParam runs, and null again if
     * setVideoEncoderParam gets a null config.
     */
    private TRTCCloudDef.TRTCVideoEncParam encParam;
    private TRTCCloud mTRTCCloud;
    /**
     * Read once at construction from the static SDK call and later parsed by setAudioEncoderParam
     * to gate audio quality changes.
     */
    private final String version = TRTCCloud.getSDKVersion();
    /**
     * The frame wrapper reads this field on every callback, so replacing it redirects frames and a
     * null value silently stops forwarding.
     */
    private BRTCListener.BRTCVideoFrameListener brtcVideoFrameListener;
    /**
     * Render params per remote user. Fill mode and rotation stored by other setters ride along on
     * each setRemoteViewMirror call for the same user.
     */
    private final Map<String, TRTCCloudDef.TRTCRenderParams> remoteRenderParams = new HashMap<>();

    TRTCCore(Context context){
        // The process-wide TRTCCloud for this context; every method here acts on it, and destroy
        // releases it through the static call.
        mTRTCCloud = TRTCCloud.sharedInstance(context);
    }

    void init(TRTCCloudListener trtcCloudListener) {
        // Both remote mutes are applied before the listener is set, so nothing remote is received
        // until callers unmute per user or for all.
        mTRTCCloud.muteAllRemoteAudio(true);
        mTRTCCloud.muteAllRemoteVideoStreams(true);
        mTRTCCloud.setListener(trtcCloudListener);
    }

    void destroy() {
        TRTCCloud.destroySharedInstance();
    }

    void joinRoom(TRTCCloudDef.TRTCParams trtcParams) {
        // Entering in the live scene and then switching to audience joins without publishing;
        // switchRole(true) later makes the user an anchor.
        mTRTCCloud.enterRoom(trtcParams, TRTCCloudDef.TRTC_APP_SCENE_LIVE);
        mTRTCCloud.switchRole(TRTCCloudDef.TRTCRoleAudience);
        // A default BRTCSendVideoConfig is converted and stored, so stopScreenCapture has camera
        // params to restore even if setVideoEncoderParam is never called.
        encParam = conversionVideoEncoderParam(new BRTCSendVideoConfig());
        mTRTCCloud.setVideoEncoderParam(encParam);

    }

    void leaveRoom() {
        mTRTCCloud.exitRoom();
    }

    void startLocalAudio(int quality) {
        mTRTCCloud.startLocalAudio(quality);
    }

    void stopLocalAudio() {
        mTRTCCloud.stopLocalAudio();
    }

    // 切换角色
    void switchRole(boolean isAnchor){
        mTRTCCloud.switchRole(isAnchor ? TRTCCloudDef.TRTCRoleAnchor: TRTCCloudDef.TRTCRoleAudience);
    }

    // 是否静音
    void muteLocalAudio(boolean isMute){
        mTRTCCloud.muteLocalAudio(isMute);
    }

    // 取消或设置订阅远端某个用户音频
    void muteRemoteAudio(String userId, boolean isMute){
        mTRTCCloud.muteRemoteAudio(userId, isMute);
    }

    // 取消或设置订阅所有用户音频
    void muteAllRemoteAudio(boolean isMute){
        mTRTCCloud.muteAllRemoteAudio(isMute);
    }

    // 设置某个用户的播放音量
    void setRemoteAudioVolume(String userId, int volume){
        mTRTCCloud.setRemoteAudioVolume(userId, volume);
    }

    // 设置视频编码器参数
    void setVideoEncoderParam(BRTCSendVideoConfig encConfig) {
        // The stored copy is what stopScreenCapture reapplies; the conversion runs a second time,
        // so the SDK gets a separate object from the stored one.
        encParam = conversionVideoEncoderParam(encConfig);
        mTRTCCloud.setVideoEncoderParam(conversionVideoEncoderParam(encConfig));
    }

    // 设置声音质量
    void setAudioEncoderConfiguration(BRTCSendAudioConfig audioConfig) {
        // Delegates to setAudioEncoderParam, which leaves audio quality unchanged on SDK versions
        // older than 7.3.
        setAudioEncoderParam(audioConfig);
    }

    // 开启视频采集和预览
    void startLocalPreview(boolean frontCamera, BRTCVideoView view) {
        // The view and camera are kept so stopScreenCapture can restart preview into it.
        localView = (TXCloudVideoView) view.getView();
        // The cast above throws ClassCastException if the BRTCVideoView does not wrap a
        // TXCloudVideoView.
        isFront = frontCamera;
        mTRTCCloud.startLocalPreview(frontCamera, localView);
    }

    // 关闭视频采集和预览
    void stopLocalPreview() {
        // Clearing the view tells stopScreenCapture not to restart a preview that the caller
        // turned off.
        localView = null;
        mTRTCCloud.stopLocalPreview();
    }

    // 开始显示远端用户的视频画面
    void startRemoteView(String userId, BRTCVideoView view) {
        mTRTCCloud.startRemoteView(userId, (TXCloudVideoView) view.getView());
    }


    void setLocalViewMirror(BRTCVideoMirrorMode mirrorMode) {
        if(mTRTCCloud == null || mirrorMode == null)
            return;

        TRTCCloudDef.TRTCRenderParams params = new TRTCCloudDef.TRTCRenderParams();
        params.rotation = TRTCCloudDef.TRTC_VIDEO_ROTATION_0;
        params.mirrorType = TRTCCloudDef.TRTC_VIDEO_MIRROR_TYPE_DISABLE;

        // Mode 1 mirrors, mode 2 mirrors and turns 180 degrees, mode 3 turns 180 without
        // mirroring. Any other mode keeps no rotation and no mirror, the same mapping
        // setVideoEncoderMirror uses.
        if(mirrorMode.getMode() == 1) {
            params.rotation = TRTCCloudDef.TRTC_VIDEO_ROTATION_0;
            params.mirrorType = TRTCCloudDef.TRTC_VIDEO_MIRROR_TYPE_ENABLE;
        }
        else if (mirrorMode.getMode() == 2){
            params.rotation = TRTCCloudDef.TRTC_VIDEO_ROTATION_180;
            params.mirrorType = TRTCCloudDef.TRTC_VIDEO_MIRROR_TYPE_ENABLE;
        }
        else if (mirrorMode.getMode() == 3){
            params.rotation = TRTCCloudDef.TRTC_VIDEO_ROTATION_180;
            params.mirrorType = TRTCCloudDef.TRTC_VIDEO_MIRROR_TYPE_DISABLE;
        }

        mTRTCCloud.setLocalRenderParams(params);
    }

    public void setRemoteViewMirror(String userId, BRTCDef.BRTCVideoStreamType streamType, BRTCDef.BRTCVideoMirrorType mirrorType) {
        // Only Sub selects the sub stream; Big, any other value and null all fall back to the big
        // stream.
        int txStreamType = TRTCCloudDef.TRTC_VIDEO_STREAM_TYPE_BIG;
        if(streamType == BRTCDef.BRTCVideoStreamType.BRTCVideoStreamTypeBig) {
            txStreamType = TRTCCloudDef.TRTC_VIDEO_STREAM_TYPE_BIG;
        }
        else if(streamType == BRTCDef.BRTCVideoStreamType.BRTCVideoStreamTypeSub) {
            txStreamType = TRTCCloudDef.TRTC_VIDEO_STREAM_TYPE_SUB;
        }

        // This is the stored object, so the mirror choice persists for the user. A null or
        // unmatched mirrorType leaves the stored mirror field as it was.
        TRTCCloudDef.TRTCRenderParams params = remoteRenderParams(userId);
        if(mirrorType == BRTCDef.BRTCVideoMirrorType.BRTCVideoMirrorTypeAuto) {
            params.mirrorType = TRTCCloudDef.TRTC_VIDEO_MIRROR_TYPE_AUTO;
        }
        else if(mirrorType == BRTCDef.BRTCVideoMirrorType.BRTCVideoMirrorTypeEnable) {
            params.mirrorType = TRTCCloudDef.TRTC_VIDEO_MIRROR_TYPE_ENABLE;
        }
        else if(mirrorType == BRTCDef.BRTCVideoMirrorType.BRTCVideoMirrorTypeDisable) {
            params.mirrorType = TRTCCloudDef.TRTC_VIDEO_MIRROR_TYPE_DISABLE;
        }

        // The user's whole object is sent, not only the mirror field.
        mTRTCCloud.setRemoteRenderParams(userId, txStreamType, params);
    }

    /** The user's render params, made on first use. */
    private TRTCCloudDef.TRTCRenderParams remoteRenderParams(String userId) {
        // Entries are added here and never removed in this class, so a user's params outlive
        // stopRemoteView and apply again on a later mirror call.
        if (!remoteRenderParams.containsKey(userId)) {
            remoteRenderParams.put(userId, new TRTCCloudDef.TRTCRenderParams());
        }
        return remoteRenderParams.get(userId);
    }

    void setLocalRenderMode(BRTCDef.BRTCVideoFillMode mode) {
        // Only Fill maps to fill; every other mode maps to fit, and a null mode throws
        // NullPointerException in the switch.
        mTRTCCloud.setLocalViewFillMode(BRTCRenderModeToTx(mode));
    }

    void setRemoteRenderMode(String userId, BRTCDef.BRTCVideoFillMode mode) {
        // The value is stored in the user's remote params as well as applied, so later
        // setRemoteViewMirror calls for this user resend it.
        remoteRenderParams(userId).fillMode = BRTCRenderModeToTx(mode);
        mTRTCCloud.setRemoteViewFillMode(userId, BRTCRenderModeToTx(mode));
    }

    void setLocalViewRotation(int rotation){
        mTRTCCloud.setLocalViewRotation(rotation);
    }

    void setRemoteViewRotation(String userId, int rotation){
        // The value is stored in the user's params too, so a later setRemoteViewMirror for this
        // user resends this rotation.
        remoteRenderParams(userId).rotation = rotation;
        mTRTCCloud.setRemoteViewRotation(userId, rotation);
    }

    // 停止显示远端用户的视频画面，并取消订阅该路画面
    void stopRemoteView(String userId) {
        mTRTCCloud.stopRemoteView(userId);
    }

    // 空实现，不做处理
    void enableLocalVideo(boolean enableVideo){
    }

    // 发送或停止发送本机摄像头采集的视频画面
    void muteLocalVideo(boolean mute){
        mTRTCCloud.muteLocalVideo(mute);
    }

    // 开启或关闭接收远端成员发送的视频数据
    void muteRemoteVideoStream(String userId, boolean mute){
        mTRTCCloud.muteRemoteVideoStream(userId, mute);
    }

    // 开启或关闭接收所有远端成员发送的视频数据
    void muteAllRemoteVideoStreams(boolean mute){
        mTRTCCloud.muteAllRemoteVideoStreams(mute);
    }

    // 开启小流
    int enableEncSmallVideoStream(boolean enable, BRTCSendVideoConfig smallVideoConfig) {
        return mTRTCCloud.enableEncSmallVideoStream(enable, conversionVideoEncoderParam(smallVideoConfig));
    }

    int setRemoteVideoStreamType(String userId, BRTCDef.BRTCVideoStreamType streamType) {
        // Every type other than Big, including Sub, requests the small stream.
        return mTRTCCloud.setRemoteVideoStreamType(userId, streamType == BRTCDef.BRTCVideoStreamType.BRTCVideoStreamTypeBig ? TRTCCloudDef.TRTC_VIDEO_STREAM_TYPE_BIG : TRTCCloudDef.TRTC_VIDEO_STREAM_TYPE_SMALL);
    }

    // 设置网络流控相关参数
    void setNetworkQosParam(BRTCDef.BRTCNetworkQosParam qosParam) {
        TRTCCloudDef.TRTCNetworkQosParam param = new TRTCCloudDef.TRTCNetworkQosParam();
        // The preference enum is passed by its integer value and controlMode is copied as is; a
        // null qosParam or preference throws NullPointerException.
        param.preference = qosParam.preference.getValue();
        param.controlMode = qosParam.controlMode;
        mTRTCCloud.setNetworkQosParam(param);
    }

    // 切换摄像头
    void switchCamera() {
        // The flag is flipped even when no preview is running, so it tracks the camera the SDK
        // should use when stopScreenCapture restarts the preview.
        isFront = !isFront;
        mTRTCCloud.switchCamera();
    }

    // 判断当前是否支持调焦
    public boolean isCameraZoomSupported(){
        return  mTRTCCloud.isCameraZoomSupported();
    }

    // 设置摄像头的焦距
    public void setZoom(int progress){
        mTRTCCloud.setZoom(progress);

    }

    // 判断当前是否支持闪光灯
    public boolean isCameraTorchSupported(){
        return mTRTCCloud.isCameraTorchSupported();
    }

    // 打开或关闭闪光灯
    public boolean enableTorch(boolean enabled){
       return mTRTCCloud.enableTorch(enabled);
    }

    // 开始录屏
    public void startScreenCapture(BRTCSendVideoConfig videoConfig, BRTCScreenShareConfig shareConfig) {
        TRTCCloudDef.TRTCScreenShareParams params = new TRTCCloudDef.TRTCScreenShareParams();
        // Only the floating view is copied from shareConfig; the other share params keep their
        // TRTC defaults.
        params.floatingView = shareConfig.floatingView;
        // The camera preview is stopped before capture starts, while localView stays set, so
        // stopScreenCapture can bring the preview back afterwards.
        mTRTCCloud.stopLocalPreview();
        // Screen capture gets encoder params built from its own videoConfig, which replace the
        // camera params in the SDK; a null videoConfig passes null.
        mTRTCCloud.startScreenCapture(conversionVideoEncoderParam(videoConfig), params);
    }

    // 停止录屏
    public void stopScreenCapture() {
        mTRTCCloud.stopScreenCapture();
        // Reapplies the camera encoder params that startScreenCapture replaced, unless none are
        // stored.
        if(encParam != null){
            mTRTCCloud.setVideoEncoderParam(encParam);
        }

        // Preview restarts only if it was on, on the camera it was on, into its view.
        if (localView != null) {
            mTRTCCloud.startLocalPreview(isFront, localView);
        }
    }

    // 暂停录屏
    public void pauseScreenCapture() {
        mTRTCCloud.pauseScreenCapture();
    }

    // 恢复录屏
    public void resumeScreenCapture() {
        mTRTCCloud.resumeScreenCapture();
    }

    // 发送SEI消息
    public boolean sendSEIMsg(byte[] data, int repeatCount) {
        return mTRTCCloud.sendSEIMsg(data,repeatCount);
    }

    // 发送自定义指令消息
    public boolean sendCustomCmdMsg(int cmdID, byte[] data, boolean reliable, boolean ordered) {
        return mTRTCCloud.sendCustomCmdMsg(cmdID,data,reliable,ordered);
    }

    // 设置重力感应模式
    public void setGSensorMode(BRTCDef.BRTCGSensorMode mode) {
        int gSensorMode = TRTCCloudDef.TRTC_GSENSOR_MODE_DISABLE;
        // Any mode other than the two layout modes, including null, disables the gravity sensor.
        if(mode == BRTCDef.BRTCGSensorMode.BRTC_GSENSOR_MODE_UIFIXLAYOUT)
            gSensorMode = TRTCCloudDef.TRTC_GSENSOR_MODE_UIFIXLAYOUT;
        else if(mode == BRTCDef.BRTCGSensorMode.BRTC_GSENSOR_MODE_UIAUTOLAYOUT)
            gSensorMode = TRTCCloudDef.TRTC_GSENSOR_MODE_UIAUTOLAYOUT;

        mTRTCCloud.setGSensorMode(gSensorMode);
    }

    // 设置本地屏幕水印
    public void setWatermark(Bitmap image, int streamType, float xOffset, float yOffset, float widthRatio) {
        mTRTCCloud.setWatermark(image, streamType, xOffset, yOffset, widthRatio);
    }

    // 截屏接口
    void snapShotVideo(String userId, int streamType, final TRTCCloudListener.TRTCSnapshotListener listener) {
        mTRTCCloud.snapshotVideo(userId, streamType, listener);
    }

    void setAudioRoute(int audioRoute) {
        mTRTCCloud.setAudioRoute(audioRoute);
    }

    void setSystemVolumeType(final BRTCDef.BRTCSystemVolumeType systemVolumeType) {
        // All three volume types are mapped one to one; a null type throws NullPointerException.
        switch (systemVolumeType) {
            case BRTCSystemVolumeTypeAuto:
                mTRTCCloud.setSystemVolumeType(TRTCCloudDef.TRTCSystemVolumeTypeAuto);
                break;
            case BRTCSystemVolumeTypeVOIP:
                mTRTCCloud.setSystemVolumeType(TRTCCloudDef.TRTCSystemVolumeTypeVOIP);
                break;
            case BRTCSystemVolumeTypeMedia:
                mTRTCCloud.setSystemVolumeType(TRTCCloudDef.TRTCSystemVolumeTypeMedia);
                break;
        }
    }


    void enableAudioVolumeEvaluation(int interval) {
        mTRTCCloud.enableAudioVolumeEvaluation(interval);
    }

    // 获取麦克风的音量
    public int getAudioCaptureVolume() {
        return mTRTCCloud.getAudioCaptureVolume();
    }

    // 设置麦克风的音量
    public void setAudioCaptureVolume(int volume) {
        mTRTCCloud.setAudioCaptureVolume(volume);
    }

    // 获取扬声器的音量
    public int getAudioPlayoutVolume() {
        return mTRTCCloud.getAudioPlayoutVolume();
    }

    // 设置扬声器的音量
    public void setAudioPlayoutVolume(int volume) {
        mTRTCCloud.setAudioPlayoutVolume(volume);
    }

    public void setLogLevel(BRTCDef.BRTCLogLevel level) {
        TRTCCloud.setLogLevel(level.getValue());
    }

    public void setLogPath(String path) {
        TRTCCloud.setLogDirPath(path);
    }

    public String getVersion() {
        return version;
    }

    public void setVideoEncoderMirror(BRTCVideoMirrorMode mirrorMode) {
        if(mirrorMode == null)
            return;

        // Same mode mapping as setLocalViewMirror. For example, mode 2 gives mirror true and
        // rotation 180, and an unknown mode gives no mirror and no rotation.
        int rotation = TRTCCloudDef.TRTC_VIDEO_ROTATION_0;
        boolean isMirror = false;
        if(mirrorMode.getMode() == 1) {
            isMirror = true;
            rotation = TRTCCloudDef.TRTC_VIDEO_ROTATION_0;
        }
        else if (mirrorMode.getMode() == 2){
            isMirror = true;
            rotation = TRTCCloudDef.TRTC_VIDEO_ROTATION_180;
        }
        else if (mirrorMode.getMode() == 3){
            isMirror = false;
            rotation = TRTCCloudDef.TRTC_VIDEO_ROTATION_180;
        }

        mTRTCCloud.setVideoEncoderMirror(isMirror);
        // The gravity sensor is turned off before the rotation is set, so the fixed encoder
        // rotation chosen above is what gets applied.
        mTRTCCloud.setGSensorMode(TRTCCloudDef.TRTC_GSENSOR_MODE_DISABLE);
        mTRTCCloud.setVideoEncoderRotation(rotation);
    }

    public void setVideoEncoderRotation(BRTCDef.BRTCVideoRotation videoRotation) {
        // The gravity sensor is disabled even when the rotation below matches no branch, which
        // leaves the encoder rotation as it was.
        mTRTCCloud.setGSensorMode(TRTCCloudDef.TRTC_GSENSOR_MODE_DISABLE);
        if(videoRotation == BRTCDef.BRTCVideoRotation.BRTCVideoRotation_0) {
            mTRTCCloud.setVideoEncoderRotation(TRTCCloudDef.TRTC_VIDEO_ROTATION_0);
        }
        else if(videoRotation == BRTCDef.BRTCVideoRotation.BRTCVideoRotation_90) {
            mTRTCCloud.setVideoEncoderRotation(TRTCCloudDef.TRTC_VIDEO_ROTATION_90);
        }
        else if(videoRotation == BRTCDef.BRTCVideoRotation.BRTCVideoRotation_180) {
            mTRTCCloud.setVideoEncoderRotation(TRTCCloudDef.TRTC_VIDEO_ROTATION_180);
        }
        else if(videoRotation == BRTCDef.BRTCVideoRotation.BRTCVideoRotation_270) {
            mTRTCCloud.setVideoEncoderRotation(TRTCCloudDef.TRTC_VIDEO_ROTATION_270);
        }
    }

    public void setVideoMuteImage(Bitmap image, int fps) {
        mTRTCCloud.setVideoMuteImage(image, fps);
    }

    public TXBeautyManager getBeautyManager() {
        // Returns null only when no TRTCCloud instance is held.
        if(mTRTCCloud != null)
            return mTRTCCloud.getBeautyManager();

        return null;
    }

    public TXDeviceManager getDeviceManager() {
        if(mTRTCCloud != null)
            return mTRTCCloud.getDeviceManager();

        return null;
    }

    public int setLocalVideoProcessListener(int pixelFormat, int bufferType, final BRTCListener.BRTCVideoFrameListener videoFrameListener) {
        // The field is replaced before the instance check, so it changes even when the method
        // returns -1.
        brtcVideoFrameListener = videoFrameListener;
        if(mTRTCCloud != null) {
            mTRTCCloud.setLocalVideoProcessListener(pixelFormat, bufferType, new TRTCCloudListener.TRTCVideoFrameListener() {
                @Override
                public void onGLContextCreated() {
                    if(brtcVideoFrameListener != null) {
                        brtcVideoFrameListener.onGLContextCreated();
                    }
                }

                @Override
                public int onProcessVideoFrame(TRTCCloudDef.TRTCVideoFrame src, TRTCCloudDef.TRTCVideoFrame dest) {
                    if(brtcVideoFrameListener != null) {
                        BRTCVideoFrame brtcSrc = VideoFrameConverter.convertTRTCToBRTCVideoFrame(src);
                        BRTCVideoFrame brtcDst = VideoFrameConverter.convertTRTCToBRTCVideoFrame(dest);
                        brtcVideoFrameListener.onProcessVideoFrame(brtcSrc, brtcDst);
                        VideoFrameConverter.convertToTRTCVideoFrame(brtcDst, dest);
                    }
                    return 0;
                }

                @Override
                public void onGLContextDestory() {
                    if(brtcVideoFrameListener != null)
                        brtcVideoFrameListener.onGLContextDestroy();
                }
            });
        } else {
            // Returns -1 only when no TRTCCloud instance is held; otherwise it returns 0 whatever
            // the SDK did with the listener.
            return -1;
        }
        return 0;
    }

    private void setAudioEncoderParam(BRTCSendAudioConfig encParams) {
        int quality;
        int bitrate = encParams.bitrate;
        // Before SDK 7.3 the method returns without touching audio quality. Major and minor are
        // compared as numbers, so 10.1 is newer than 7.3.
        String[] versionParts = version.split("\\.");
        // A version string whose leading part is not a number throws NumberFormatException here;
        // the minor part is read only when the major is 7.
        int major = Integer.parseInt(versionParts[0]);
        if (major < 7 || (major == 7 && Integer.parseInt(versionParts[1]) < 3)) {
            return;
        }
        // For example, a bitrate of 16 gives speech quality, 32 gives default quality and 64 gives
        // music quality.
        if (bitrate <= 16) {
            quality = TRTCCloudDef.TRTC_AUDIO_QUALITY_SPEECH;
        } else if (bitrate <=48) {
            quality = TRTCCloudDef.TRTC_AUDIO_QUALITY_DEFAULT;
        }else {
            quality = TRTCCloudDef.TRTC_AUDIO_QUALITY_MUSIC;
        }
        mTRTCCloud.setAudioQuality(quality);
    }

    private TRTCCloudDef.TRTCVideoEncParam conversionVideoEncoderParam(BRTCSendVideoConfig encConfig) {
        // A null config yields null. setVideoEncoderParam then stores null, so stopScreenCapture
        // skips restoring encoder params.
        if(encConfig == null)
            return null;

        TRTCCloudDef.TRTCVideoEncParam txENCParam = new TRTCCloudDef.TRTCVideoEncParam();
        int width = encConfig.resolution.width;
        int height = encConfig.resolution.height;
        int bitrate = encConfig.bitrate;
        // Width and height are snapped to a TRTC resolution preset, while bitrate and frame rate
        // are copied unchanged; a null resolution throws NullPointerException above.
        txENCParam.videoResolution = resolutionToTXResolution(width,height);
        txENCParam.videoBitrate = bitrate;
        txENCParam.videoFps = encConfig.frameRate;
        txENCParam.videoResolutionMode = convertToTRTCOrientationMode(encConfig.orientationMode);
        return txENCParam;
    }

    private int resolutionToTXResolution(int brtcWidth, int brtcHeight) {
        // Using the short side and the side ratio makes orientation irrelevant: 360x640 and
        // 640x360 both give the 640x360 preset, and orientation is set separately through
        // videoResolutionMode.
        int minSide = Math.min(brtcWidth,brtcHeight);
        int maxSide = Math.max(brtcWidth,brtcHeight);
        if(minSide == maxSide ) {
            // A square of side 200 is at most 270 and gets the 270x270 preset; sides above 270 all
            // get 480x480, and two zero sides give 120x120.
            if(minSide <= 120) {
                return  TRTCCloudDef.TRTC_VIDEO_RESOLUTION_120_120;//120*120
            }else if(minSide <= 160){
                return  TRTCCloudDef.TRTC_VIDEO_RESOLUTION_160_160;//160*160
            }else if(minSide <= 270){
                return  TRTCCloudDef.TRTC_VIDEO_RESOLUTION_270_270;//270*270
            }else{
                return  TRTCCloudDef.TRTC_VIDEO_RESOLUTION_480_480;//480*480
            }
        }

        // A ratio below 1.4 picks the 4:3 presets, returned as raw int codes. For example, 400x300
        // has ratio 1.33 and short side 300, so it returns 58. A zero short side with a nonzero
        // long side divides to Infinity and lands in the 16:9 branch.
        if ((maxSide * 1.0 / minSide) < 1.4) { // 4:3
            if(minSide <= 120) {
                return  50;//120*160
            }else if(minSide <= 180){
                return  52;//180*240
            }else if(minSide <= 210){
                return  54;//210*280
            }else if(minSide <= 240) {
                return  56;//240*320
            }else if(minSide <= 300){
                return  58;//300*400
            }else if(minSide <= 360){
                return  60;//360*480
            }else if(minSide <= 480){
                return  62;//480*640
            }else{
                return  64;//720*960
            }
        }
        else {// 16:9
            // For example, 1280x720 has ratio 1.78 and short side 720, so it gives the 1280x720
            // preset; short sides above 720 all give 1920x1080.
            if(minSide <= 90) {
                return  TRTCCloudDef.TRTC_VIDEO_RESOLUTION_160_90;//160*90
            }else if(minSide <= 144){
                return  TRTCCloudDef.TRTC_VIDEO_RESOLUTION_256_144;//256*144
            }else if(minSide <= 180){
                return  TRTCCloudDef.TRTC_VIDEO_RESOLUTION_320_180;//320*180
            }else if(minSide <= 270) {
                return  TRTCCloudDef.TRTC_VIDEO_RESOLUTION_480_270;//480*270
            }else if(minSide <= 360){
                return  TRTCCloudDef.TRTC_VIDEO_RESOLUTION_640_360;//640*360
            }else if(minSide <= 540){
                return  TRTCCloudDef.TRTC_VIDEO_RESOLUTION_960_540;//960*540
            }else if(minSide <= 720){
                return  TRTCCloudDef.TRTC_VIDEO_RESOLUTION_1280_720;//1280*720
            }else{
                return  TRTCCloudDef.TRTC_VIDEO_RESOLUTION_1920_1080;//1920*1080
            }

        }
    }


    private int convertToTRTCOrientationMode(BRTCSendVideoConfig.ORIENTATION_MODE brtcOrientationMode) {
        // Anything other than portrait, including null, maps to landscape.
        if(brtcOrientationMode == BRTCSendVideoConfig.ORIENTATION_MODE.ORIENTATION_MODE_PORTRAIT) {
            return TRTCCloudDef.TRTC_VIDEO_RESOLUTION_MODE_PORTRAIT;
        }
        else if(brtcOrientationMode == BRTCSendVideoConfig.ORIENTATION_MODE.ORIENTATION_MODE_LANDSACPE) {
            return TRTCCloudDef.TRTC_VIDEO_RESOLUTION_MODE_LANDSCAPE;
        }

        return TRTCCloudDef.TRTC_VIDEO_RESOLUTION_MODE_LANDSCAPE;
    }

    private static int BRTCRenderModeToTx(BRTCDef.BRTCVideoFillMode renderMode) {
        switch (renderMode) {
            case BRTCVideoFillMode_Fill:
                return TRTCCloudDef.TRTC_VIDEO_RENDER_MODE_FILL;
            default:
                return TRTCCloudDef.TRTC_VIDEO_RENDER_MODE_FIT;
        }
    }
}
