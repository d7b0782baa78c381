/*
 * Converts video frames between pixel layouts and between three frame types: TRTC frames, BRTC
 * frames and library VideoFrame objects. An I420 frame is either repacked on the CPU into NV21 or
 * NV12 bytes, or drawn with GL into a new texture. The texture is an OES texture delivered through
 * a SurfaceTexture, or an RGBA texture in a framebuffer, and each is built on a dedicated
 * HandlerThread that holds the EGL context. The GL paths block the caller until that thread hands
 * back the result. The field-copy helpers share data and buffer references and do not copy pixels.
 */
package org.jaltavia.sdk.utils;

import android.graphics.Matrix;
import android.opengl.GLES20;
import android.os.Handler;
import android.os.HandlerThread;

import com.baijiayun.EglBase;
import com.baijiayun.EglBase.Context;
import com.baijiayun.GlRectDrawer;
import com.baijiayun.GlTextureFrameBuffer;
import com.baijiayun.JavaI420Buffer;
import com.baijiayun.NV12Buffer;
import com.baijiayun.NV21Buffer;
import com.baijiayun.SurfaceTextureHelper;
import com.baijiayun.TextureBufferImpl;
import com.baijiayun.ThreadUtils;
import com.baijiayun.VideoFrame;
import com.baijiayun.VideoFrame.I420Buffer;
import com.baijiayun.VideoFrame.TextureBuffer;
import com.baijiayun.VideoFrameDrawer;
import com.baijiayun.VideoSink;
import com.baijiayun.YuvConverter;
import com.tencent.trtc.TRTCCloudDef;

import java.nio.ByteBuffer;
import java.util.concurrent.Callable;

import org.jaltavia.sdk.BRTCTexture;
import org.jaltavia.sdk.BRTCVideoFrame;

import static com.baijiayun.ThreadUtils.invokeAtFrontUninterruptibly;
import static com.baijiayun.VideoFrame.TextureBuffer.Type.RGB;

public class VideoFrameConverter {
    public enum BufferType {
        I420,
        RGB_TEXTURE,
        OES_TEXTURE,
        NV21,
        NV12,
    }

    /**
     * Both texture cases pass a null shared context, so each builds a standalone EGL context. A
     * null type throws NullPointerException at the switch, before default is reached.
     */
    public static VideoFrame.Buffer createBufferWithType(BufferType type, I420Buffer i420Buffer) {
        switch (type) {
            case I420:
                return i420Buffer.toI420();
            case RGB_TEXTURE:
                return createRgbTextureBuffer(null, i420Buffer);
            case OES_TEXTURE:
                return createOesTextureBuffer(null, i420Buffer);
            case NV21:
                return createNV21Buffer(i420Buffer);
            case NV12:
                return createNV12Buffer(i420Buffer);
            default:
                throw new IllegalArgumentException("Unknown buffer type: " + type);
        }
    }

    public static NV21Buffer createNV21Buffer(I420Buffer i420Buffer) {
        int width = i420Buffer.getWidth();
        int height = i420Buffer.getHeight();
        return new NV21Buffer(createNV21Data(i420Buffer), width, height, null);
    }

    public static byte[] createNV21Data(I420Buffer i420Buffer) {
        int width = i420Buffer.getWidth();
        int height = i420Buffer.getHeight();
        // The interleaved chroma rows use the luma width as their stride, since each row holds
        // chromaWidth two-byte pairs.
        int chromaStride = width;
        int chromaWidth = (width + 1) / 2;
        int chromaHeight = (height + 1) / 2;
        // For a 4x2 frame: 8 luma bytes plus one chroma row of 4 bytes, 12 in all.
        int nv21Size = width * height + chromaStride * chromaHeight;
        ByteBuffer nv21Buffer = ByteBuffer.allocateDirect(nv21Size);
        byte[] nv21Data = nv21Buffer.array();

        // Fill y plane data
        int dstIndex = 0;
        // Reads through strideY but copies only width bytes per row, so any source row padding is
        // dropped.
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                nv21Data[dstIndex++] = i420Buffer.getDataY().get(i420Buffer.getStrideY() * y + x);
            }
        }

        // Fill uv plane data
        for (int y = 0; y < chromaHeight; y++) {
            for (int x = 0; x < chromaWidth; x++) {
                byte u = i420Buffer.getDataU().get(i420Buffer.getStrideU() * y + x);
                byte v = i420Buffer.getDataV().get(i420Buffer.getStrideV() * y + x);
                // NV21 stores V before U. For x = 1 in a 4x2 frame the pair lands at 8 + 2 = 10
                // (V) and 11 (U).
                nv21Data[width * height + y * chromaStride + 2 * x + 0] = v;
                nv21Data[width * height + y * chromaStride + 2 * x + 1] = u;
            }
        }
        return nv21Data;
    }

    /**
     * Same packing as createNV21Data but with U before V. It writes by absolute index, so the
     * direct buffer's position stays at zero when it is wrapped.
     */
    public static NV12Buffer createNV12Buffer(I420Buffer i420Buffer) {
        int width = i420Buffer.getWidth();
        int height = i420Buffer.getHeight();
        int chromaStride = width;
        int chromaWidth = (width + 1) / 2;
        int chromaHeight = (height + 1) / 2;
        int uvPlaneSize = chromaStride * chromaHeight;
        int nv12Size = width * height + uvPlaneSize;

        ByteBuffer nv12Buffer = ByteBuffer.allocateDirect(nv12Size);

        // Fill y plane data
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                nv12Buffer.put(y * width + x, i420Buffer.getDataY().get(i420Buffer.getStrideY() * y + x));
            }
        }

        // Fill interleaved uv plane data
        for (int y = 0; y < chromaHeight; y++) {
            for (int x = 0; x < chromaWidth; x++) {
                byte u = i420Buffer.getDataU().get(i420Buffer.getStrideU() * y + x);
                byte v = i420Buffer.getDataV().get(i420Buffer.getStrideV() * y + x);
                nv12Buffer.put(width * height + y * chromaStride + 2 * x + 0, u);
                nv12Buffer.put(width * height + y * chromaStride + 2 * x + 1, v);
            }
        }

        return new NV12Buffer(width, height, width, height, nv12Buffer, null);
    }

    /**
     * Renders into whatever framebuffer or surface is current on the calling thread, so an EGL
     * context must already be current. The frame gets rotation 0 and timestamp 0, and both drawers
     * are released right after drawing.
     */
    private static void drawI420Buffer(I420Buffer i420Buffer) {
        GlRectDrawer drawer = new GlRectDrawer();
        VideoFrameDrawer videoFrameDrawer = new VideoFrameDrawer();

        videoFrameDrawer.drawFrame(
                new VideoFrame(i420Buffer, 0, 0) ,drawer);

        videoFrameDrawer.release();
        drawer.release();
    }

    /**
     * Renders the frame onto a SurfaceTexture on a new thread and blocks until the helper delivers
     * it as an OES texture; returns null when the EGL surface size differs from the frame. The EGL
     * context and the helper are released either way.
     */
    public static TextureBuffer createOesTextureBuffer(final Context eglContext, final I420Buffer i420Buffer) {
        final int width = i420Buffer.getWidth();
        final int height = i420Buffer.getHeight();
        final SurfaceTextureHelper surfaceTextureHelper =
                SurfaceTextureHelper.create("SurfaceTextureHelper test", eglContext);
        // Sizing the SurfaceTexture to the frame is what lets the window surface created on it
        // pass the size check below.
        surfaceTextureHelper.setTextureSize(width, height);

        HandlerThread thread = new HandlerThread("OES texture thread");
        thread.start();
        final Handler handler = new Handler(thread.getLooper());
        // The callable runs on the new thread while the caller blocks until it returns or throws.
        TextureBuffer textureBuffer = ThreadUtils.invokeAtFrontUninterruptibly(handler, new Callable<TextureBuffer>() {
            @Override
            public TextureBuffer call() throws Exception {
                EglBase eglBase = EglBase.create(eglContext, EglBase.CONFIG_PLAIN);
                eglBase.createSurface(surfaceTextureHelper.getSurfaceTexture());
                eglBase.makeCurrent();

                if (width != eglBase.surfaceWidth() || height != eglBase.surfaceHeight()) {
                    eglBase.release();
                    surfaceTextureHelper.dispose();
                    return null;
                }

                final MockTextureListener listener = new MockTextureListener();
                // Listening starts after the size check but before drawing, so the frame produced
                // by swapBuffers reaches the listener.
                surfaceTextureHelper.startListening(listener);

                drawI420Buffer(i420Buffer);
                // swapBuffers pushes the drawn frame into the SurfaceTexture. waitForTextureBuffer
                // then blocks this worker until onFrame delivers it as a retained buffer.
                eglBase.swapBuffers();
                TextureBuffer buffer = listener.waitForTextureBuffer();
                surfaceTextureHelper.stopListening();
                surfaceTextureHelper.dispose();
                eglBase.release();
                return buffer;
            }
        });
        thread.quit();
        return textureBuffer;
    }

    /**
     * Draws the frame into an RGBA framebuffer texture on a pbuffer EGL context and returns it
     * with an identity transform. The thread and context outlive this call. The buffer's release
     * callback posts the cleanup to the same handler, so the framebuffer, converter and EGL
     * context are freed on the thread whose context created them, and the thread quits last.
     */
    public static TextureBuffer createRgbTextureBuffer(final Context eglContext, final I420Buffer i420Buffer) {
        final int width = i420Buffer.getWidth();
        final int height = i420Buffer.getHeight();

        HandlerThread thread = new HandlerThread("RGB texture thread");
        thread.start();
        final Handler handler = new Handler(thread.getLooper());
        return invokeAtFrontUninterruptibly(handler, () -> {
            EglBase eglBase = EglBase.create(eglContext, EglBase.CONFIG_PIXEL_BUFFER);
            eglBase.createDummyPbufferSurface();
            eglBase.makeCurrent();

            final GlTextureFrameBuffer textureFrameBuffer = new GlTextureFrameBuffer(GLES20.GL_RGBA);

            textureFrameBuffer.setSize(width, height);
            // While the framebuffer is bound, drawI420Buffer renders into its texture; binding 0
            // restores the default target.
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, textureFrameBuffer.getFrameBufferId());
            drawI420Buffer(i420Buffer);
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);

            // Handed to the buffer with the handler so toI420 can read the texture back on this
            // thread.
            YuvConverter yuvConverter = new YuvConverter();

            TextureBufferImpl rgbTextureBuffer = new TextureBufferImpl(width, height, RGB,
                    textureFrameBuffer.getTextureId(), new Matrix(), handler, yuvConverter,
                    () -> handler.post(() -> {
                        textureFrameBuffer.release();
                        yuvConverter.release();
                        eglBase.release();
                        thread.quit();
                    }));
            return rgbTextureBuffer;
        });
    }

    /**
     * Clamps to 0..255 before narrowing: -5 becomes 0 and 300 becomes 255. Values above 127 keep
     * their bit pattern, so 200 is stored as byte -56.
     */
    private static byte[] toByteArray(int[] d) {
        byte[] res = new byte[d.length];
        int tmp;
        for (int i = 0; i < d.length; i++) {
            tmp = Math.max(0, d[i]);
            res[i] = (byte)Math.min(255, tmp);
        }
        return res;
    }

    /**
     * Rewinding after the bulk put lets a reader start at index 0 and see all data.length bytes.
     */
    private static ByteBuffer toByteBuffer(int[] data) {
        ByteBuffer buffer = ByteBuffer.allocateDirect(data.length);
        buffer.put(toByteArray(data));
        buffer.rewind();
        return buffer;
    }

    /**
     * Copies the Y, U and V planes back to back without their row padding, so the chroma planes
     * are (width + 1) / 2 wide; the result is left positioned after the last copied byte.
     */
    public static ByteBuffer javaI420BufferToByteBuffer(JavaI420Buffer javaI420Buffer) {
        int width = javaI420Buffer.getWidth();
        int height = javaI420Buffer.getHeight();
        int chromaWidth = (width + 1) / 2;
        int chromaHeight = (height + 1) / 2;
        // For 5x3 the chroma planes are 3x2, so 15 + 2 * 6 = 27 bytes.
        int i420Size = width * height + 2 * chromaWidth * chromaHeight;
        ByteBuffer i420Buffer = ByteBuffer.allocateDirect(i420Size);
        putPlane(i420Buffer, javaI420Buffer.getDataY(), javaI420Buffer.getStrideY(), width, height);
        putPlane(i420Buffer, javaI420Buffer.getDataU(), javaI420Buffer.getStrideU(), chromaWidth, chromaHeight);
        putPlane(i420Buffer, javaI420Buffer.getDataV(), javaI420Buffer.getStrideV(), chromaWidth, chromaHeight);

        return i420Buffer;
    }

    /** Puts width bytes of each of the plane's rows, read through its stride. */
    private static void putPlane(ByteBuffer dst, ByteBuffer plane, int stride, int width, int height) {
        for (int y = 0; y < height; y++) {
            // The limit is set before the position. With stride 8 and width 6, the previous row
            // leaves the limit at 6, so positioning at 8 first would throw. The source plane is
            // left with its position and limit changed.
            plane.limit(y * stride + width).position(y * stride);
            dst.put(plane);
        }
    }

    /**
     * Hands one texture frame from the delivering thread to a waiting thread. onFrame retains the
     * buffer, so whoever receives it from waitForTextureBuffer holds that reference. When
     * expectedThread is set, frames arriving on any other thread throw.
     */
    public static final class MockTextureListener implements VideoSink {

        private final Object lock = new Object();
        private final Thread expectedThread;

        MockTextureListener() {
            this.expectedThread = null;
        }

        MockTextureListener(Thread expectedThread) {
            this.expectedThread = expectedThread;
        }

        /**
         * Guarded by lock; holds a delivered buffer until a waiter takes it.
         */
        private TextureBuffer textureBuffer;

        @Override
        public void onFrame(VideoFrame frame) {
            if (expectedThread != null && Thread.currentThread() != expectedThread) {
                throw new IllegalStateException("onTextureFrameAvailable called on wrong thread.");
            }
            synchronized (lock) {
                textureBuffer = (TextureBuffer) frame.getBuffer();
                textureBuffer.retain();
                lock.notifyAll();
            }
        }

        /**
         * Loops because wait can return without a frame. Clearing the field makes each buffer come
         * back once. Blocks indefinitely if no frame arrives.
         */
        public TextureBuffer waitForTextureBuffer() throws InterruptedException {
            while (true) {
                synchronized (lock) {
                    if (textureBuffer != null) {
                        TextureBuffer textureBufferToReturn = textureBuffer;
                        textureBuffer = null;
                        return textureBufferToReturn;
                    }
                    lock.wait();
                }
            }
        }
    }

    /**
     * Copies only the EGL contexts and texture id; other BRTCTexture fields keep their defaults.
     * A frame without a texture (a byte array or buffer) gives null.
     */
    public static BRTCTexture convertToBRTCTexture(TRTCCloudDef.TRTCTexture src) {
        if (src == null) {
            return null;
        }
        BRTCTexture dst = new BRTCTexture();
        dst.eglContext10 = src.eglContext10;
        dst.eglContext14 = src.eglContext14;
        dst.textureId = src.textureId;
        return dst;
    }

    /**
     * src must be non-null. data and buffer are shared by reference, so writes through either
     * frame are visible in both.
     */
    public static BRTCVideoFrame convertTRTCToBRTCVideoFrame(TRTCCloudDef.TRTCVideoFrame src) {
        BRTCVideoFrame dst = new BRTCVideoFrame();
        dst.pixelFormat = src.pixelFormat;
        dst.bufferType = src.bufferType;
        dst.texture = convertToBRTCTexture(src.texture);
        dst.data = src.data;
        dst.buffer = src.buffer;
        dst.width = src.width;
        dst.height = src.height;
        dst.rotation = src.rotation;
        dst.timestamp = src.timestamp;
        return dst;
    }

    /**
     * Only the texture id is written into the existing dst.texture, and only when both frames have
     * a texture.
     */
    public static void convertToTRTCVideoFrame(BRTCVideoFrame src, TRTCCloudDef.TRTCVideoFrame dst) {
        dst.pixelFormat = src.pixelFormat;
        dst.bufferType = src.bufferType;
        if (dst.texture != null && src.texture != null) {
            dst.texture.textureId = src.texture.textureId;
        }
        dst.width = src.width;
        dst.height = src.height;
        dst.rotation = src.rotation;
        dst.timestamp = src.timestamp;
        dst.data = src.data;
        dst.buffer = src.buffer;
    }

    /**
     * Only texture buffers and JavaI420Buffer are handled; any other buffer, such as NV21Buffer,
     * yields null.
     */
    public static BRTCVideoFrame convertToBRTCVideoFrame(VideoFrame frame) {
        VideoFrame.Buffer buffer = frame.getBuffer();
        BRTCVideoFrame bVideoFrame = new BRTCVideoFrame();
        bVideoFrame.width = buffer.getWidth();
        bVideoFrame.height = buffer.getHeight();
        bVideoFrame.timestamp = frame.getTimestampNs();
        bVideoFrame.rotation = frame.getRotation();
        if (buffer instanceof VideoFrame.TextureBuffer) {
            bVideoFrame.pixelFormat = 2; // TEXTURE_2D
            bVideoFrame.bufferType = 3; // TEXTURE
            bVideoFrame.texture = new BRTCTexture();
            bVideoFrame.texture.textureId = ((VideoFrame.TextureBuffer) buffer).getTextureId();
            // TEXTURE_OES (1) or TEXTURE_RGBA (2), as getTextureBufferType reads it back.
            bVideoFrame.texture.textureType = ((VideoFrame.TextureBuffer) buffer).getType() == RGB ? 2 : 1;
            bVideoFrame.texture.matrix = ((VideoFrame.TextureBuffer) buffer).getTransformMatrix();
            return bVideoFrame;
        } else if (buffer instanceof JavaI420Buffer) {
            bVideoFrame.pixelFormat = 1;
            bVideoFrame.bufferType = 1;
            bVideoFrame.buffer = VideoFrameConverter.javaI420BufferToByteBuffer((JavaI420Buffer) buffer);
            bVideoFrame.data = bVideoFrame.buffer.array();
            return bVideoFrame;
        }

        return null;
    }

    /**
     * Reverses the mapping in convertToBRTCVideoFrame: 2 means RGB, and every other value,
     * including 0, gives OES.
     */
    public static VideoFrame.TextureBuffer.Type getTextureBufferType(int type) {
        if (2 == type) {
            return VideoFrame.TextureBuffer.Type.RGB;
        } else {
            return VideoFrame.TextureBuffer.Type.OES;
        }
    }

    /**
     * Builds a frame only for bufferType 3 when both a handler and a converter are given;
     * otherwise it returns null. bFrame.texture must be set. The buffer has no release callback,
     * and its toI420 runs on toI420Handler through yuvConverter.
     */
    public static VideoFrame convertBRTCToVideoFrame(BRTCVideoFrame bFrame, Handler toI420Handler, YuvConverter yuvConverter) {
        if (bFrame.bufferType == 3 && toI420Handler != null && yuvConverter != null) {
            TextureBufferImpl textureBuffer = new TextureBufferImpl(
                    bFrame.width,
                    bFrame.height,
                    getTextureBufferType(bFrame.texture.textureType),
                    bFrame.texture.textureId,
                    bFrame.texture.matrix,
                    toI420Handler,
                    yuvConverter, null);
            return new VideoFrame(textureBuffer, bFrame.rotation, bFrame.timestamp);
        }
        return null;
    }
}
