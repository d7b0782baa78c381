// Stand-in for com.baijiayun.VideoProcessor (the maker's WebRTC fork): sits between a capturer and
// a VideoSource, and passes (possibly new) frames on to the sink it is given.
package com.baijiayun;

public interface VideoProcessor extends CapturerObserver {
    void setSink(VideoSink sink);
}
