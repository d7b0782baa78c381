package org.jaltavia.webrtc.sdk.video;

import android.os.Handler;

import com.baijiayun.VideoFrame;
import com.baijiayun.VideoProcessor;
import com.baijiayun.VideoSink;
import com.baijiayun.YuvConverter;

import java.nio.ByteBuffer;

/**
 * Beauty for local camera frames, on the capture thread. While beauty is enabled it smooths the
 * picture (a 3x3 mean mixed in by the beauty level) and brightens it (a gamma curve set by the
 * whiteness level), on the I420 data. Then the frame listener may replace the frame. Once stopped,
 * frames pass through untouched.
 */
public class GPUImageProcessor implements VideoProcessor {
    private final Handler handler;
    private final YuvConverter yuvConverter = new YuvConverter();
    private volatile VideoSink sink;
    private volatile boolean stopped;
    private volatile boolean beautyEnabled;
    private volatile float beautyLevel;
    private volatile float whitenessLevel;
    /** Only touched on the capture thread. */
    private IVideoFrameListener videoFrameListener;

    public GPUImageProcessor(Handler handler) {
        this.handler = handler;
    }

    public YuvConverter getYuvConverter() {
        return yuvConverter;
    }

    public void setVideoFrameListener(IVideoFrameListener listener) {
        handler.post(() -> switchListener(listener));
    }

    /** Levels run from 0 to 1. */
    public void setBeauty(boolean enabled, float beautyLevel, float whitenessLevel) {
        this.beautyLevel = beautyLevel;
        this.whitenessLevel = whitenessLevel;
        this.beautyEnabled = enabled;
    }

    public void stop() {
        stopped = true;
        handler.post(() -> switchListener(null));
    }

    private void switchListener(IVideoFrameListener listener) {
        if (videoFrameListener != null) {
            videoFrameListener.onGLContextDestroy();
        }
        videoFrameListener = listener;
        if (listener != null) {
            listener.onGLContextCreated();
        }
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
        VideoFrame out = frame;
        if (!stopped) {
            if (beautyEnabled && (beautyLevel > 0 || whitenessLevel > 0)) {
                out = beautify(frame, beautyLevel, whitenessLevel);
            }
            if (videoFrameListener != null) {
                VideoFrame replacement = videoFrameListener.onProcessVideoFrame(out);
                if (replacement != null) {
                    if (out != frame) {
                        out.release();
                    }
                    out = replacement;
                }
            }
        }
        sink.onFrame(out);
        // Frames made here are released once handed on; the captured one is the capturer's.
        if (out != frame) {
            out.release();
        }
    }

    private static VideoFrame beautify(VideoFrame frame, float beauty, float whiteness) {
        VideoFrame.Buffer buffer = frame.getBuffer();
        int width = buffer.getWidth();
        int height = buffer.getHeight();
        VideoFrame.I420Buffer src = buffer.toI420();
        byte[] luma = new byte[width * height];
        ByteBuffer srcY = src.getDataY();
        for (int row = 0; row < height; row++) {
            srcY.get(row * src.getStrideY(), luma, row * width, width);
        }
        src.release();
        int[] curve = new int[256];
        for (int i = 0; i < 256; i++) {
            curve[i] = (int) Math.round(255 * Math.pow(i / 255.0, 1 - 0.5 * whiteness));
        }
        // The copy keeps the chroma; only the luma is rewritten.
        VideoFrame.Buffer copy = buffer.cropAndScale(0, 0, width, height, width, height);
        VideoFrame.I420Buffer out = copy.toI420();
        copy.release();
        ByteBuffer outY = out.getDataY();
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int sum = 0;
                for (int dy = -1; dy <= 1; dy++) {
                    int row = Math.min(height - 1, Math.max(0, y + dy)) * width;
                    for (int dx = -1; dx <= 1; dx++) {
                        sum += luma[row + Math.min(width - 1, Math.max(0, x + dx))] & 0xFF;
                    }
                }
                int value = luma[y * width + x] & 0xFF;
                int smooth = Math.round(value + beauty * (sum / 9f - value));
                outY.put(y * out.getStrideY() + x, (byte) curve[smooth]);
            }
        }
        return new VideoFrame(out, frame.getRotation(), frame.getTimestampNs());
    }
}
