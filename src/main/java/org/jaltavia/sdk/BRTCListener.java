package org.jaltavia.sdk;

import android.graphics.Bitmap;
import android.os.Bundle;

import java.util.ArrayList;

import org.jaltavia.sdk.model.output.BRTCStatistics;

/**
 * Callbacks of the BRTC engine. Every method is abstract, so an implementation supplies all of
 * them; the engine adapters deliver them on the main thread.
 */
public interface BRTCListener {

    /**
     * @param elapsed time the join took, in milliseconds
     */
    void onEnterRoom(long elapsed);

    /**
     * @param reason 0 the user left, 1 the user was removed, 2 the room was closed
     */
    void onExitRoom(int reason);

    void onRemoteUserEnterRoom(String userId);

    void onRemoteUserLeaveRoom(String userId, int reason);

    void onFirstVideoFrame(String userId, int streamType, int width, int height);

    void onSendFirstLocalAudioFrame();

    /**
     * @param streamType the stream type of the sent frame: 0 big, 2 sub
     */
    void onSendFirstLocalVideoFrame(int streamType);

    void onFirstAudioFrame(String userId);

    void onUserAudioAvailable(String userId, boolean available);

    void onUserVideoAvailable(String userId, boolean available);

    void onUserSubStreamAvailable(String userId, boolean available);

    /**
     * @param errCode one of the codes in BRTCAVError
     */
    void onError(int errCode, String errMsg, Bundle extraInfo);

    void onConnectionLost();

    void onTryToReconnect();

    void onConnectionRecovery();

    void onStatistics(BRTCStatistics statistics);

    void onUserVoiceVolume(ArrayList<BRTCDef.BRTCVolumeInfo> userVolumes, int totalVolume);

    void onScreenCaptureStarted();

    void onScreenCapturePaused();

    void onScreenCaptureResumed();

    void onScreenCaptureStoped(int reason);

    void onRecvSEIMsg(String userId, byte[] data);

    void onRecvCustomCmdMsg(String userId, int cmdID, int seq, byte[] message);

    void onStreamConnectionChange(String userId, BRTCDef.BRTCStreamState state);

    void onMissCustomCmdMsg(String userId, int cmdID, int errCode, int missed);

    /**
     * Receives the picture asked for by snapShotVideo.
     */
    interface BRTCSnapShotListener {
        void onSnapShotVideo(String userId, Bitmap bitmap);
    }

    /**
     * Custom processing of local video frames, called on the engine's GL thread.
     */
    interface BRTCVideoFrameListener {
        void onGLContextCreated();

        /**
         * @return 0 when dstFrame holds the processed frame
         */
        int onProcessVideoFrame(BRTCVideoFrame srcFrame, BRTCVideoFrame dstFrame);

        void onGLContextDestroy();
    }
}
