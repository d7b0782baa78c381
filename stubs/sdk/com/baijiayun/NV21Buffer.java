// Stand-in for com.baijiayun.NV21Buffer (the maker's WebRTC fork): an NV21 picture in a byte array.
package com.baijiayun;

import java.nio.ByteBuffer;

public class NV21Buffer implements VideoFrame.Buffer {
    private final byte[] data;
    private final int width;
    private final int height;
    private final Runnable releaseCallback;

    public NV21Buffer(byte[] data, int width, int height, Runnable releaseCallback) {
        this.data = data;
        this.width = width;
        this.height = height;
        this.releaseCallback = releaseCallback;
    }

    @Override
    public int getWidth() {
        return width;
    }

    @Override
    public int getHeight() {
        return height;
    }

    @Override
    public VideoFrame.I420Buffer toI420() {
        return YuvHelper.semiPlanarToI420(ByteBuffer.wrap(data), width, height, width, height, false);
    }

    @Override
    public VideoFrame.Buffer cropAndScale(int cropX, int cropY, int cropWidth, int cropHeight, int scaleWidth, int scaleHeight) {
        return JavaI420Buffer.cropAndScale(toI420(), cropX, cropY, cropWidth, cropHeight, scaleWidth, scaleHeight);
    }

    @Override
    public void retain() {
    }

    @Override
    public void release() {
        // Runs the callback on each call; WebRTC's NV21Buffer counts retains and runs it only when
        // the count reaches zero.
        if (releaseCallback != null) {
            releaseCallback.run();
        }
    }
}
