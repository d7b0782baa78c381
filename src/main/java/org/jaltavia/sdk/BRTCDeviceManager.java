/*
 * Contract for camera and audio-device control: zoom, focus, torch, camera switching, autofocus,
 * system volume type and audio route. Six setters return an int and the torch switch returns a
 * boolean.
 */
package org.jaltavia.sdk;

public interface BRTCDeviceManager {
    int setCameraZoomRatio(float ratio);
    int setCameraFocusPosition(int x, int y);
    float getCameraZoomMaxRatio();
    boolean enableCameraTorch(boolean enable);
    boolean isFrontCamera();
    int switchCamera(boolean frontCamera);
    int enableCameraAutoFocus(boolean enabled);
    boolean isAutoFocusEnabled();
    int setSystemVolumeType(BRTCDef.BRTCSystemVolumeType systemVolumeType);
    int setAudioRoute(BRTCDef.BRTCAudioRoute audioRoute);
}
