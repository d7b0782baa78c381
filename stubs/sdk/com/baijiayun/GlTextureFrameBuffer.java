// Stand-in for com.baijiayun.GlTextureFrameBuffer (the maker's WebRTC fork). Plain (no GL on the host).
package com.baijiayun;

public class GlTextureFrameBuffer {
    public GlTextureFrameBuffer(int pixelFormat) {
    }

    public void setSize(int width, int height) {
    }

    public int getFrameBufferId() {
        return 0;
    }

    public int getTextureId() {
        return 0;
    }

    public void release() {
    }
}
