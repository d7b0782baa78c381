// Stand-in for com.baijiayun.NV12Buffer (the maker's WebRTC fork): an NV12 picture in a ByteBuffer.
package com.baijiayun;

import java.nio.ByteBuffer;

public class NV12Buffer implements VideoFrame.Buffer {
    private final int width;
    private final int height;
    private final int stride;
    private final int sliceHeight;
    private final ByteBuffer buffer;
    private final Runnable releaseCallback;

    public NV12Buffer(int width, int height, int stride, int sliceHeight, ByteBuffer buffer, Runnable releaseCallback) {
        this.width = width;
        this.height = height;
        this.stride = stride;
        this.sliceHeight = sliceHeight;
        this.buffer = buffer;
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
        return YuvHelper.semiPlanarToI420(buffer, stride, sliceHeight, width, height, true);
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
        // Runs the callback on each call since retain counts nothing; WebRTC's NV12Buffer runs it
        // only when its reference count reaches zero.
        if (releaseCallback != null) {
            releaseCallback.run();
        }
    }
}
