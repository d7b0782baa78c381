// Stand-in for the TRTC SDK's device manager: keeps the camera side (shared with
// TRTCCloud.startLocalPreview/switchCamera) and auto-focus state of a plain camera.
package com.tencent.liteav.device;

public class TXDeviceManager {
    public enum TXAudioRoute {
        TXAudioRouteSpeakerphone,
        TXAudioRouteEarpiece
    }

    public enum TXSystemVolumeType {
        TXSystemVolumeTypeAuto,
        TXSystemVolumeTypeMedia,
        TXSystemVolumeTypeVOIP
    }

    private static final float MAX_ZOOM_RATIO = 5.0f;

    private volatile boolean frontCamera = true;
    private volatile boolean autoFocus = true;

    public boolean isFrontCamera() {
        return frontCamera;
    }

    public int switchCamera(boolean frontCamera) {
        this.frontCamera = frontCamera;
        return 0;
    }

    public float getCameraZoomMaxRatio() {
        // This is fixed at 5 here; the SDK reads the camera's own limit.
        return MAX_ZOOM_RATIO;
    }

    public int setCameraZoomRatio(float zoomRatio) {
        if (zoomRatio < 1.0f || zoomRatio > MAX_ZOOM_RATIO) {
            return -1;
        }
        return 0;
    }

    public boolean isAutoFocusEnabled() {
        return autoFocus;
    }

    public int enableCameraAutoFocus(boolean enabled) {
        autoFocus = enabled;
        return 0;
    }

    public int setCameraFocusPosition(int x, int y) {
        return 0;
    }

    public boolean enableCameraTorch(boolean enabled) {
        // Only the back camera has a torch.
        if (enabled && frontCamera) {
            return false;
        }
        return true;
    }

    public int setAudioRoute(TXAudioRoute route) {
        // This returns 0 and changes nothing; the SDK moves playback between speaker and earpiece.
        return 0;
    }

    public int setSystemVolumeType(TXSystemVolumeType type) {
        return 0;
    }
}
