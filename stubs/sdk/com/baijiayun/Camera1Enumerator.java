// Stand-in for com.baijiayun.Camera1Enumerator (the maker's WebRTC fork): the device has two
// synthetic cameras, "0" facing back and "1" facing front.
package com.baijiayun;

public class Camera1Enumerator implements CameraEnumerator {
    public Camera1Enumerator() {
    }

    @Override
    public String[] getDeviceNames() {
        return new String[] {CameraCapturer.BACK, CameraCapturer.FRONT};
    }

    @Override
    public boolean isFrontFacing(String deviceName) {
        return CameraCapturer.FRONT.equals(deviceName);
    }

    @Override
    public CameraVideoCapturer createCapturer(String deviceName, CameraVideoCapturer.CameraEventsHandler eventsHandler) {
        return new CameraCapturer(deviceName);
    }
}
