/*
 * Converts between WebRTC video buffers, Android bitmaps and JPEG bytes. A VideoFrame is converted
 * to NV21 and compressed to JPEG, and an ABGR bitmap is converted into a new I420 buffer. An I420
 * buffer can also be center-cropped to a target aspect ratio and scaled.
 */
package org.jaltavia.webrtc.sdk.util;

import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;

import com.baijiayun.JavaI420Buffer;
import com.baijiayun.VideoFrame;
import com.baijiayun.YuvHelper;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

public class ImageUtils {
    public static byte[] videoFrameToJpegByteArray(VideoFrame videoFrame, int quality) {
        VideoFrame.I420Buffer buffer = videoFrame.getBuffer().toI420();
        // Sizes use strides rather than widths, so row padding is included, and each chroma plane
        // covers half the height. For 640×480 with strides 640, 320 and 320 this is 307200 + 76800
        // + 76800 bytes.
        int ySize = buffer.getStrideY() * buffer.getHeight();
        int uSize = buffer.getStrideU() * buffer.getHeight() / 2;
        int vSize = buffer.getStrideV() * buffer.getHeight() / 2;
        ByteBuffer buf = ByteBuffer.allocateDirect(ySize + uSize + vSize);
        // U和V平面互换，得到NV21排布
        YuvHelper.I420ToNV12(buffer.getDataY(), buffer.getStrideY(),
                buffer.getDataV(), buffer.getStrideV(),
                buffer.getDataU(), buffer.getStrideU(),
                buf,
                buffer.getWidth(), buffer.getHeight());


        byte[] bytes = new byte[ySize + uSize + vSize];
        // rewind resets the position so that get copies the whole direct buffer into the heap
        // array that YuvImage takes.
        buf.rewind();
        buf.get(bytes);

        YuvImage yuvImage = new YuvImage(bytes, ImageFormat.NV21, buffer.getWidth(), buffer.getHeight(), null);
        ByteArrayOutputStream baos = new ByteArrayOutputStream(bytes.length);
        yuvImage.compressToJpeg(new Rect(0, 0, buffer.getWidth(), buffer.getHeight()), quality, baos);

        // Releases the buffer obtained from toI420 once compression is done; quality is passed
        // unchanged to compressToJpeg.
        buffer.release();

        return baos.toByteArray();
    }

    public static JavaI420Buffer aBGRToI420(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // The stride passed below is width × 4, so the bitmap is expected to hold 4 bytes per
        // pixel.
        int byteCount = bitmap.getByteCount();
        ByteBuffer buf = ByteBuffer.allocate(byteCount);
        bitmap.copyPixelsToBuffer(buf);
        byte[] data = buf.array();

        byte[] Y = new byte[width * height];
        // Each chroma plane is a quarter of the luma size: for 640×480, Y is 307200 bytes and U
        // and V are 76800 each.
        byte[] U = new byte[width * height / 4];
        byte[] V = new byte[width * height / 4];
        YuvHelper.ABGRToI420(data, width * 4, width, height,
                Y, width,
                U, (width + 1) / 2,
                V, (width + 1) / 2);

        // A new I420 buffer of the same size receives the three planes and is returned to the
        // caller.
        JavaI420Buffer buffer = JavaI420Buffer.allocate(width, height);
        buffer.getDataY().put(Y);
        buffer.getDataU().put(U);
        buffer.getDataV().put(V);

        return buffer;

    }

    public static VideoFrame.Buffer cropAndScale(JavaI420Buffer buffer, int xSize, int ySize) {
        // Finds the largest centered region with the xSize:ySize ratio using integer division. For
        // example, 1280×720 cropped for 480×480 gives a 720×720 crop at x 280, y 0, which is then
        // scaled to 480×480. A zero xSize or ySize throws ArithmeticException.
        final int crop_width = Math.min(buffer.getWidth(), buffer.getHeight() * xSize / ySize);
        final int crop_height = Math.min(buffer.getHeight(), buffer.getWidth() * ySize / xSize);

        final int cropX = (buffer.getWidth() - crop_width) / 2;
        final int cropY = (buffer.getHeight() - crop_height) / 2;

        return buffer.cropAndScale(cropX, cropY, crop_width, crop_height, xSize, ySize);
    }
}
