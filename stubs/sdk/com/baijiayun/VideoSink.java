// Stand-in for com.baijiayun.VideoSink (the maker's WebRTC fork): a consumer of video frames.
package com.baijiayun;

public interface VideoSink {
    void onFrame(VideoFrame frame);
}
