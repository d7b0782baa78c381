// Stand-in for com.baijiayun.CameraEnumerator (the maker's WebRTC fork): lists cameras and makes
// capturers for them.
package com.baijiayun;

public interface CameraEnumerator {
    String[] getDeviceNames();

    boolean isFrontFacing(String deviceName);

    /** The events handler may be null. */
    CameraVideoCapturer createCapturer(String deviceName, CameraVideoCapturer.CameraEventsHandler eventsHandler);
}
