package org.jaltavia.webrtc.sdk.video;

import com.baijiayun.VideoFrame;

/**
 * Sees every local camera frame on the capture thread, after beauty, before it is sent.
 */
public interface IVideoFrameListener {
    /** Called on the capture thread before the first frame this listener gets. */
    void onGLContextCreated();

    /**
     * @return the frame to send instead, or null to send this one
     */
    VideoFrame onProcessVideoFrame(VideoFrame frame);

    /** Called on the capture thread once the listener is replaced or the stream stops. */
    void onGLContextDestroy();
}
