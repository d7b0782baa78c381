// Stand-in for com.baijiayun.JavaI420Buffer (the maker's WebRTC fork): an I420 picture in Java
// memory. Real: plane data, crop and scale. Memory is garbage-collected, so retain/release count
// nothing.
package com.baijiayun;

import java.nio.ByteBuffer;

public class JavaI420Buffer implements VideoFrame.I420Buffer {
    private final int width;
    private final int height;
    private final int strideUV;
    private final ByteBuffer dataY;
    private final ByteBuffer dataU;
    private final ByteBuffer dataV;

    private JavaI420Buffer(int width, int height) {
        this.width = width;
        this.height = height;
        strideUV = (width + 1) / 2;
        int ySize = width * height;
        int uvSize = strideUV * ((height + 1) / 2);
        ByteBuffer all = ByteBuffer.allocateDirect(ySize + 2 * uvSize);
        dataY = all.slice(0, ySize);
        dataU = all.slice(ySize, uvSize);
        dataV = all.slice(ySize + uvSize, uvSize);
    }

    /** Planes packed tightly: strides width and (width + 1) / 2. */
    public static JavaI420Buffer allocate(int width, int height) {
        return new JavaI420Buffer(width, height);
    }

    @Override
    public int getWidth() {
        return width;
    }

    @Override
    public int getHeight() {
        return height;
    }

    /** Each call returns a new view of the plane, positioned at 0. */
    @Override
    public ByteBuffer getDataY() {
        return dataY.slice();
    }

    @Override
    public ByteBuffer getDataU() {
        return dataU.slice();
    }

    @Override
    public ByteBuffer getDataV() {
        return dataV.slice();
    }

    @Override
    public int getStrideY() {
        return width;
    }

    @Override
    public int getStrideU() {
        return strideUV;
    }

    @Override
    public int getStrideV() {
        return strideUV;
    }

    @Override
    public VideoFrame.I420Buffer toI420() {
        retain();
        return this;
    }

    @Override
    public void retain() {
    }

    @Override
    public void release() {
    }

    /**
     * Always copies into a newly allocated buffer, even when the crop size equals the scale size;
     * WebRTC's JavaI420Buffer then returns a view that shares the source planes instead of copying
     * them.
     */
    @Override
    public VideoFrame.Buffer cropAndScale(int cropX, int cropY, int cropWidth, int cropHeight, int scaleWidth, int scaleHeight) {
        return cropAndScale(this, cropX, cropY, cropWidth, cropHeight, scaleWidth, scaleHeight);
    }

    /** Crops and scales any I420 picture into a new buffer (bilinear). */
    static JavaI420Buffer cropAndScale(VideoFrame.I420Buffer src, int cropX, int cropY, int cropWidth, int cropHeight, int scaleWidth, int scaleHeight) {
        JavaI420Buffer dst = allocate(scaleWidth, scaleHeight);
        scalePlane(src.getDataY(), src.getStrideY(), cropX, cropY, cropWidth, cropHeight,
                dst.dataY, dst.getStrideY(), scaleWidth, scaleHeight);
        int chromaWidth = (cropX + cropWidth + 1) / 2 - cropX / 2;
        int chromaHeight = (cropY + cropHeight + 1) / 2 - cropY / 2;
        scalePlane(src.getDataU(), src.getStrideU(), cropX / 2, cropY / 2, chromaWidth, chromaHeight,
                dst.dataU, dst.strideUV, (scaleWidth + 1) / 2, (scaleHeight + 1) / 2);
        scalePlane(src.getDataV(), src.getStrideV(), cropX / 2, cropY / 2, chromaWidth, chromaHeight,
                dst.dataV, dst.strideUV, (scaleWidth + 1) / 2, (scaleHeight + 1) / 2);
        return dst;
    }

    private static void scalePlane(ByteBuffer src, int srcStride, int x0, int y0, int width, int height,
                                   ByteBuffer dst, int dstStride, int dstWidth, int dstHeight) {
        if (width == dstWidth && height == dstHeight) {
            byte[] row = new byte[width];
            for (int y = 0; y < height; y++) {
                src.get((y0 + y) * srcStride + x0, row);
                dst.put(y * dstStride, row);
            }
            return;
        }
        for (int y = 0; y < dstHeight; y++) {
            float sy = Math.max(0f, (y + 0.5f) * height / dstHeight - 0.5f);
            int top = Math.min((int) sy, height - 1);
            int bottom = Math.min(top + 1, height - 1);
            float fy = sy - top;
            for (int x = 0; x < dstWidth; x++) {
                float sx = Math.max(0f, (x + 0.5f) * width / dstWidth - 0.5f);
                int left = Math.min((int) sx, width - 1);
                int right = Math.min(left + 1, width - 1);
                float fx = sx - left;
                int a = src.get((y0 + top) * srcStride + x0 + left) & 0xFF;
                int b = src.get((y0 + top) * srcStride + x0 + right) & 0xFF;
                int c = src.get((y0 + bottom) * srcStride + x0 + left) & 0xFF;
                int d = src.get((y0 + bottom) * srcStride + x0 + right) & 0xFF;
                float upper = a + (b - a) * fx;
                float lower = c + (d - c) * fx;
                dst.put(y * dstStride + x, (byte) Math.round(upper + (lower - upper) * fy));
            }
        }
    }
}
