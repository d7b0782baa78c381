// Stand-in for com.baijiayun.CapturerObserver (the maker's WebRTC fork): what a capturer feeds.
package com.baijiayun;

public interface CapturerObserver {
    void onCapturerStarted(boolean success);

    void onCapturerStopped();

    void onFrameCaptured(VideoFrame frame);
}
