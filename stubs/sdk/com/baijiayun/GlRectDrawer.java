// Stand-in for com.baijiayun.GlRectDrawer (the maker's WebRTC fork). Plain (no GL on the host).
package com.baijiayun;

public class GlRectDrawer implements RendererCommon.GlDrawer {
    @Override
    public void release() {
    }
}
