// Stand-in for com.baijiayun.YuvHelper (the maker's WebRTC fork): pixel layout conversions (real).
package com.baijiayun;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.nio.ByteBuffer;

public class YuvHelper {
    /**
     * Writes Y packed (stride width) from 0, then pairs of (first chroma, second chroma) from
     * width * height with stride 2 * ((width + 1) / 2). Swapping U and V gives NV21.
     */
    public static void I420ToNV12(ByteBuffer srcY, int srcStrideY, ByteBuffer srcU, int srcStrideU,
                                  ByteBuffer srcV, int srcStrideV, ByteBuffer dst, int width, int height) {
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                dst.put(y * width + x, srcY.get(y * srcStrideY + x));
            }
        }
        int chromaWidth = (width + 1) / 2;
        int chromaHeight = (height + 1) / 2;
        int offset = width * height;
        for (int y = 0; y < chromaHeight; y++) {
            for (int x = 0; x < chromaWidth; x++) {
                dst.put(offset + y * 2 * chromaWidth + 2 * x, srcU.get(y * srcStrideU + x));
                dst.put(offset + y * 2 * chromaWidth + 2 * x + 1, srcV.get(y * srcStrideV + x));
            }
        }
    }

    /**
     * src is what Bitmap.copyPixelsToBuffer gives for ARGB_8888 (bytes R, G, B, A on a device; the
     * host's graphics may order them otherwise, so they are read back through a Bitmap). BT.601
     * limited range; each chroma sample averages a 2x2 block.
     */
    public static void ABGRToI420(byte[] src, int srcStride, int width, int height,
                                  byte[] dstY, int dstStrideY, byte[] dstU, int dstStrideU,
                                  byte[] dstV, int dstStrideV) {
        Bitmap bitmap = Bitmap.createBitmap(srcStride / 4, height, Bitmap.Config.ARGB_8888);
        bitmap.copyPixelsFromBuffer(ByteBuffer.wrap(src, 0, srcStride * height));
        int[] argb = new int[width * height];
        bitmap.getPixels(argb, 0, width, 0, 0, width, height);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int c = argb[y * width + x];
                dstY[y * dstStrideY + x] = (byte) (((66 * Color.red(c) + 129 * Color.green(c) + 25 * Color.blue(c) + 128) >> 8) + 16);
            }
        }
        for (int y = 0; y < (height + 1) / 2; y++) {
            for (int x = 0; x < (width + 1) / 2; x++) {
                int r = 0, g = 0, b = 0, n = 0;
                for (int dy = 0; dy < 2 && 2 * y + dy < height; dy++) {
                    for (int dx = 0; dx < 2 && 2 * x + dx < width; dx++) {
                        int c = argb[(2 * y + dy) * width + 2 * x + dx];
                        r += Color.red(c);
                        g += Color.green(c);
                        b += Color.blue(c);
                        n++;
                    }
                }
                r /= n;
                g /= n;
                b /= n;
                dstU[y * dstStrideU + x] = (byte) (((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
                dstV[y * dstStrideV + x] = (byte) (((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
            }
        }
    }

    /** Semi-planar (NV12 when uFirst, else NV21) to a new I420 buffer. */
    static JavaI420Buffer semiPlanarToI420(ByteBuffer src, int stride, int sliceHeight, int width, int height, boolean uFirst) {
        JavaI420Buffer dst = JavaI420Buffer.allocate(width, height);
        ByteBuffer y = dst.getDataY(), u = dst.getDataU(), v = dst.getDataV();
        for (int row = 0; row < height; row++) {
            for (int x = 0; x < width; x++) {
                y.put(row * width + x, src.get(row * stride + x));
            }
        }
        int chromaWidth = (width + 1) / 2;
        for (int row = 0; row < (height + 1) / 2; row++) {
            for (int x = 0; x < chromaWidth; x++) {
                int p = stride * sliceHeight + row * stride + 2 * x;
                u.put(row * chromaWidth + x, src.get(uFirst ? p : p + 1));
                v.put(row * chromaWidth + x, src.get(uFirst ? p + 1 : p));
            }
        }
        return dst;
    }
}
