/*
 * Declares the one contract through which SDK code drives an audio/video engine: listener and
 * logging setup, encoder and network settings, local capture and preview, remote views and
 * volumes, camera controls, screen capture, watermarking, and room entry, exit and token renewal.
 * Results come back mostly through the BRTCListener set here rather than through return values.
 * The interface fixes no call order; implementations decide what each call needs first.
 */
package org.jaltavia.sdk.adapter;

import android.graphics.Bitmap;

import org.jaltavia.sdk.BRTCDef;
import org.jaltavia.sdk.BRTCListener;
import org.jaltavia.sdk.BRTCVideoView;
import org.jaltavia.sdk.model.input.BRTCScreenShareConfig;
import org.jaltavia.sdk.model.input.BRTCSendAudioConfig;
import org.jaltavia.sdk.model.input.BRTCSendVideoConfig;

public interface IBRTCAdapter {

    /**
     * Events are delivered only to the listener passed here. Because MainThreadProxyEventHandler
     * implements BRTCListener, it can be passed in so that events are re-posted onto a Handler
     * before they reach the real listener.
     */
    void setListener(BRTCListener listener);

    void setLogPath(String logPath);

    void setLogLevel(BRTCDef.BRTCLogLevel logLevel);

    /**
     * Takes free-form JSON text instead of typed fields, so its keys and values are not checked at
     * compile time.
     */
    void setExtraParameters(String json);

    void setVideoMuteImage(Bitmap img, int fps);

    void enableAudioVolumeEvaluation(int intervalMs);

    /**
     * The same BRTCSendVideoConfig type also configures the small stream in
     * enableEncSmallVideoStream and the captured screen in startScreenCapture.
     */
    void setVideoEncoderParam(final BRTCSendVideoConfig config);

    /**
     * Besides the volume getters and the is...Supported checks, setLocalVideoProcessListener,
     * setRemoteVideoStreamType and enableEncSmallVideoStream return an int, and sendCustomCmdMsg,
     * sendSEIMsg and enableTorch return a boolean. The other methods return nothing to the caller.
     */
    int setLocalVideoProcessListener(final int pixelFormat, final int bufferType, BRTCListener.BRTCVideoFrameListener listener);

    void setVideoEncoderRotation(BRTCDef.BRTCVideoRotation rotation);

    void setVideoEncoderMirror(boolean mirror);

    void setNetworkQosParam(BRTCDef.BRTCNetworkQosParam params);

    boolean sendCustomCmdMsg(int cmdId, byte[] msg, boolean reliable, boolean ordered);

    boolean sendSEIMsg(byte[] msg, int repeatCount);

    void setLocalViewRotation(int rotation);

    void setLocalViewMirror(BRTCVideoMirrorMode mirrorMode);

    void setLocalRenderMode(BRTCDef.BRTCVideoFillMode mode);

    /**
     * Uses the BRTCVideoStreamType enum, as setRemoteVideoStreamType and setRemoteViewMirror do,
     * whereas startRemoteView and stopRemoteView identify the stream with a plain int.
     */
    void updateRemoteView(String userId, BRTCVideoView renderView, BRTCDef.BRTCVideoStreamType streamType);

    void setRemoteViewRotation(String userId, int rotation);

    void setRemoteRenderMode(String userId, BRTCDef.BRTCVideoFillMode mode);

    void startLocalPreview(boolean frontCamera, BRTCVideoView renderView);

    void stopLocalPreview();

    void stopLocalAudio();

    void muteLocalAudio(boolean mute);

    void startLocalAudio(BRTCDef.BRTCAudioQuality quality);

    void startRemoteView(String userId, int streamType, BRTCVideoView renderView);

    void stopRemoteView(String userId, int streamType);

    int setRemoteVideoStreamType(String userId, BRTCDef.BRTCVideoStreamType streamType);

    void setRemoteViewMirror(String userId, BRTCDef.BRTCVideoStreamType type, BRTCDef.BRTCVideoMirrorType mirrorType);

    void muteLocalVideo(boolean mute);

    void muteRemoteAudio(String userId, boolean mute);

    void muteAllRemoteAudio(boolean mute);

    void setRemoteAudioVolume(String userId, int volume);

    void setAudioPlayoutVolume(int volume);

    int getAudioPlayoutVolume();

    void setAudioCaptureVolume(int volume);

    int getAudioCaptureVolume();

    int enableEncSmallVideoStream(boolean enable, final BRTCSendVideoConfig smallConfig);

    void setZoom(int distance);

    boolean isCameraZoomSupported();

    boolean enableTorch(boolean enable);

    boolean isCameraTorchSupported();

    void setGSensorMode(BRTCDef.BRTCGSensorMode mode);

    void setAudioRoute(BRTCDef.BRTCAudioRoute route);

    void setSystemVolumeType(BRTCDef.BRTCSystemVolumeType type);

    /**
     * Returns nothing; the snapshot is handed to the BRTCSnapShotListener instead.
     */
    void snapShotVideo(String userId, BRTCListener.BRTCSnapShotListener listener);

    void startScreenCapture(final BRTCSendVideoConfig videoConfig, BRTCScreenShareConfig config);

    void pauseScreenCapture();

    void resumeScreenCapture();

    void stopScreenCapture();

    /**
     * The stream is chosen by an int, and position and width are given as float ratios, not
     * pixels.
     */
    void setWatermark(Bitmap watermark, int streamType, float xRatio, float yRatio, float widthRatio);

    void setAudioEncoderConfiguration(BRTCSendAudioConfig config);

    void switchCamera();

    void muteRemoteVideoStream(String fromUser, boolean mute);

    void muteAllRemoteVideoStreams(boolean mute);

    void joinRoom(BRTCDef.BRTCParams params);

    void leaveRoom();

    void renewToken(String token);

    void destroy();
}
