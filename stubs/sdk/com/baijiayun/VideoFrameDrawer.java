// Stand-in for com.baijiayun.VideoFrameDrawer (the maker's WebRTC fork). Plain (no GL on the host).
package com.baijiayun;

public class VideoFrameDrawer {
    public void drawFrame(VideoFrame frame, RendererCommon.GlDrawer drawer) {
    }

    public void release() {
    }
}
