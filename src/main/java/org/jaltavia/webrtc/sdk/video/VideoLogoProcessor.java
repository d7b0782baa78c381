package org.jaltavia.webrtc.sdk.video;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;

import com.baijiayun.VideoFrame;
import com.baijiayun.VideoProcessor;
import com.baijiayun.VideoSink;

import java.nio.ByteBuffer;

/**
 * Draws a stream's logos into its frames while started. The logos are kept by the engine for the
 * stream whose video source has this handle; each frame asks the engine for the current ones.
 * Stopped, frames pass through untouched.
 */
public class VideoLogoProcessor implements VideoProcessor {
    /**
     * One logo as the stream was given it. An image logo is RGBA pixels placed in a virtual screen
     * of screenWidth x screenHeight that is stretched over the frame; a text logo is drawn at x, y
     * in frame pixels. alpha 255 is opaque.
     */
    public static class Logo {
        private final byte[] rgba;
        private int width;
        private int height;
        /** The logo's pixels as ARGB colours, made on first use. */
        private int[] argb;
        private final String text;
        private final String fontPath;
        private final int color;
        private final int size;
        private final int x;
        private final int y;
        private final int screenWidth;
        private final int screenHeight;
        private final int alpha;

        public Logo(byte[] rgba, int x, int y, int width, int height, int screenWidth, int screenHeight, byte alpha) {
            this(rgba, width, height, null, null, 0, 0, x, y, screenWidth, screenHeight, alpha);
        }

        public Logo(String text, String fontPath, int x, int y, int color, int size, byte alpha) {
            this(null, 0, 0, text, fontPath, color, size, x, y, 0, 0, alpha);
        }

        private Logo(byte[] rgba, int width, int height, String text, String fontPath, int color, int size,
                     int x, int y, int screenWidth, int screenHeight, byte alpha) {
            this.rgba = rgba;
            this.width = width;
            this.height = height;
            this.text = text;
            this.fontPath = fontPath;
            this.color = color;
            this.size = size;
            this.x = x;
            this.y = y;
            this.screenWidth = screenWidth;
            this.screenHeight = screenHeight;
            this.alpha = alpha & 0xFF;
        }

        /**
         * Image pixels are read back through a Bitmap, which knows how this platform orders the
         * bytes; a text logo is drawn into a Bitmap of its own size.
         */
        private synchronized int[] pixels() {
            if (argb != null) {
                return argb;
            }
            Bitmap bitmap;
            if (rgba != null) {
                bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                bitmap.copyPixelsFromBuffer(ByteBuffer.wrap(rgba));
            } else {
                Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                paint.setTypeface(Typeface.createFromFile(fontPath));
                paint.setTextSize(size);
                paint.setColor(color);
                Paint.FontMetrics metrics = paint.getFontMetrics();
                width = Math.max(1, (int) Math.ceil(paint.measureText(text)));
                height = Math.max(1, (int) Math.ceil(metrics.descent - metrics.ascent));
                bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                new Canvas(bitmap).drawText(text, 0, -metrics.ascent, paint);
            }
            argb = new int[width * height];
            bitmap.getPixels(argb, 0, width, 0, 0, width, height);
            return argb;
        }
    }

    private final long nativeSource;
    private volatile boolean started;
    private volatile VideoSink sink;

    public VideoLogoProcessor(long nativeSource) {
        this.nativeSource = nativeSource;
    }

    public void start() {
        started = true;
    }

    public void stop() {
        started = false;
    }

    @Override
    public void setSink(VideoSink sink) {
        this.sink = sink;
    }

    @Override
    public void onCapturerStarted(boolean success) {
    }

    @Override
    public void onCapturerStopped() {
    }

    @Override
    public void onFrameCaptured(VideoFrame frame) {
        Logo[] logos = started ? nativeGetLogos(nativeSource) : null;
        if (logos == null || logos.length == 0) {
            sink.onFrame(frame);
            return;
        }
        VideoFrame.Buffer buffer = frame.getBuffer();
        int width = buffer.getWidth();
        int height = buffer.getHeight();
        VideoFrame.Buffer copy = buffer.cropAndScale(0, 0, width, height, width, height);
        VideoFrame.I420Buffer out = copy.toI420();
        copy.release();
        for (Logo logo : logos) {
            blend(out, logo);
        }
        sink.onFrame(new VideoFrame(out, frame.getRotation(), frame.getTimestampNs()));
        out.release();
    }

    private static void blend(VideoFrame.I420Buffer frame, Logo logo) {
        int[] pixels = logo.pixels();
        int frameWidth = frame.getWidth();
        int frameHeight = frame.getHeight();
        float scaleX = logo.screenWidth > 0 ? (float) frameWidth / logo.screenWidth : 1f;
        float scaleY = logo.screenHeight > 0 ? (float) frameHeight / logo.screenHeight : 1f;
        int left = Math.round(logo.x * scaleX);
        int top = Math.round(logo.y * scaleY);
        int width = Math.max(1, Math.round(logo.width * scaleX));
        int height = Math.max(1, Math.round(logo.height * scaleY));
        ByteBuffer dataY = frame.getDataY();
        ByteBuffer dataU = frame.getDataU();
        ByteBuffer dataV = frame.getDataV();
        for (int row = Math.max(0, -top); row < height && top + row < frameHeight; row++) {
            for (int col = Math.max(0, -left); col < width && left + col < frameWidth; col++) {
                int c = pixels[(row * logo.height / height) * logo.width + col * logo.width / width];
                int a = Color.alpha(c) * logo.alpha / 255;
                if (a == 0) {
                    continue;
                }
                int r = Color.red(c);
                int g = Color.green(c);
                int b = Color.blue(c);
                int fx = left + col;
                int fy = top + row;
                mix(dataY, fy * frame.getStrideY() + fx, ((66 * r + 129 * g + 25 * b + 128) >> 8) + 16, a);
                if ((fx & 1) == 0 && (fy & 1) == 0) {
                    mix(dataU, fy / 2 * frame.getStrideU() + fx / 2, ((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128, a);
                    mix(dataV, fy / 2 * frame.getStrideV() + fx / 2, ((112 * r - 94 * g - 18 * b + 128) >> 8) + 128, a);
                }
            }
        }
    }

    private static void mix(ByteBuffer plane, int index, int value, int alpha) {
        int old = plane.get(index) & 0xFF;
        plane.put(index, (byte) ((value * alpha + old * (255 - alpha) + 127) / 255));
    }

    /** The logos the engine holds for the stream whose video source has this handle. */
    private static native Logo[] nativeGetLogos(long nativeSource);
}
