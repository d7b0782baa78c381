// Stand-in for com.baijiayun.CameraVideoCapturer (the maker's WebRTC fork): a camera, with the
// front/back switch and the zoom and torch controls the SDK's adapter drives.
package com.baijiayun;

public interface CameraVideoCapturer extends VideoCapturer {
    interface CameraEventsHandler {
    }

    interface CameraSwitchHandler {
    }

    /** Switches to the next camera; the handler may be null. */
    void switchCamera(CameraSwitchHandler switchEventsHandler);

    boolean isFrontCamera();

    boolean isZoomSupported();

    int getMaxZoom();

    /** Zoom steps run from 0 (no zoom) to getMaxZoom(); other values are refused. */
    boolean setZoom(int zoom);

    int getZoom();

    /** Only a back camera has a torch. */
    boolean isTorchSupported();

    /** Returns false when this camera has no torch. */
    boolean enableTorch(boolean enable);

    boolean isTorchOn();
}
