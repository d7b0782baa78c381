// Stand-in for the maker's WebRTC fork's camera capturers (what Camera1/Camera2Enumerator create):
// a synthetic camera delivering solid-colour I420 frames of the requested size and rate, one
// colour per camera, on the SurfaceTextureHelper's thread.
package com.baijiayun;

import android.content.Context;

class CameraCapturer implements CameraVideoCapturer {
    static final String BACK = "0";
    static final String FRONT = "1";
    static final int BACK_COLOR = 0xFF1565C0;
    static final int FRONT_COLOR = 0xFF2E7D32;
    private static final int MAX_ZOOM = 10;

    private volatile String deviceName;
    private volatile CapturerObserver observer;
    private FramePump pump;
    private boolean capturing;
    private int zoom;
    private boolean torchOn;

    CameraCapturer(String deviceName) {
        this.deviceName = deviceName;
    }

    @Override
    public synchronized void initialize(SurfaceTextureHelper surfaceTextureHelper, Context applicationContext, CapturerObserver capturerObserver) {
        observer = capturerObserver;
        if (pump == null) {
            pump = new FramePump(surfaceTextureHelper.getHandler(), frame -> observer.onFrameCaptured(frame));
        }
    }

    @Override
    public synchronized void startCapture(int width, int height, int framerate) {
        capturing = true;
        observer.onCapturerStarted(true);
        pump.start(framerate, () -> FramePump.solidColor(width, height, isFrontCamera() ? FRONT_COLOR : BACK_COLOR));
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

    @Override
    public synchronized void switchCamera(CameraSwitchHandler switchEventsHandler) {
        // Switches even while capture is not running and never calls the handler; WebRTC's camera
        // capturers report each switch to the handler as done or as an error, and refuse one while
        // the camera is not running.
        deviceName = isFrontCamera() ? BACK : FRONT;
        if (isFrontCamera()) {
            torchOn = false;
        }
    }

    @Override
    public boolean isFrontCamera() {
        return FRONT.equals(deviceName);
    }

    @Override
    public boolean isZoomSupported() {
        return true;
    }

    @Override
    public int getMaxZoom() {
        return MAX_ZOOM;
    }

    @Override
    public synchronized boolean setZoom(int zoom) {
        if (zoom < 0 || zoom > MAX_ZOOM) {
            return false;
        }
        this.zoom = zoom;
        return true;
    }

    @Override
    public synchronized int getZoom() {
        return zoom;
    }

    @Override
    public boolean isTorchSupported() {
        return !isFrontCamera();
    }

    @Override
    public synchronized boolean enableTorch(boolean enable) {
        if (!isTorchSupported()) {
            return false;
        }
        torchOn = enable;
        return true;
    }

    @Override
    public synchronized boolean isTorchOn() {
        return torchOn;
    }
}
