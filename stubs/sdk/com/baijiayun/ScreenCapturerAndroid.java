// Stand-in for com.baijiayun.ScreenCapturerAndroid (the maker's WebRTC fork): a synthetic screen
// delivering solid-colour I420 frames of the requested size and rate on the SurfaceTextureHelper's
// thread; enableScreenStream(false) holds frames back until it is enabled again.
package com.baijiayun;

import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjection;

public class ScreenCapturerAndroid implements VideoCapturer {
    static final int SCREEN_COLOR = 0xFFF9A825;

    private volatile CapturerObserver observer;
    private volatile boolean streamEnabled = true;
    private FramePump pump;
    private boolean capturing;

    /**
     * Ignores both arguments: no MediaProjection is made, so the callback is never registered or
     * called, unlike WebRTC's ScreenCapturerAndroid, which uses them when capture starts.
     */
    public ScreenCapturerAndroid(Intent mediaProjectionPermissionResultData, MediaProjection.Callback mediaProjectionCallback) {
    }

    @Override
    public synchronized void initialize(SurfaceTextureHelper surfaceTextureHelper, Context applicationContext, CapturerObserver capturerObserver) {
        observer = capturerObserver;
        if (pump == null) {
            pump = new FramePump(surfaceTextureHelper.getHandler(), frame -> {
                if (streamEnabled) {
                    observer.onFrameCaptured(frame);
                }
            });
        }
    }

    @Override
    public synchronized void startCapture(int width, int height, int framerate) {
        capturing = true;
        observer.onCapturerStarted(true);
        pump.start(framerate, () -> FramePump.solidColor(width, height, SCREEN_COLOR));
    }

    @Override
    public synchronized void stopCapture() {
        if (capturing) {
            capturing = false;
            pump.stop();
            observer.onCapturerStopped();
        }
    }

    @Override
    public void dispose() {
        stopCapture();
    }

    public void enableScreenStream(boolean enable) {
        streamEnabled = enable;
    }
}
