// Stand-in for com.baijiayun.YuvConverter (the maker's WebRTC fork): texture-to-I420 converter.
// Plain (no GL on the host); TextureBufferImpl.toI420 stands in for its result.
package com.baijiayun;

public class YuvConverter {
    public void release() {
    }
}
