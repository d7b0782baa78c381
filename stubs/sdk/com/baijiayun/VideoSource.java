// Stand-in for com.baijiayun.VideoSource (the maker's WebRTC fork): the Java face of a native video
// source. Captured frames pass through the video processor (when set), are fitted to the output
// format, and go to the engine's sink registered for this source's handle. While a mute image is
// set, it replaces the captured frames.
package com.baijiayun;

import android.graphics.Bitmap;

import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class VideoSource {
    private static final Map<Long, VideoSink> engineSinks = new ConcurrentHashMap<>();

    /**
     * Not a fork member: the native half (the engine stand-in) receives the output frames of the
     * source with this handle here. A null sink detaches.
     */
    public static void setEngineSink(long nativeSource, VideoSink sink) {
        if (sink == null) {
            engineSinks.remove(nativeSource);
        } else {
            engineSinks.put(nativeSource, sink);
        }
    }

    private final long nativeSource;
    private final FramePump mutePump;
    private volatile VideoProcessor videoProcessor;
    private volatile boolean muted;
    private volatile int outputWidth;
    private volatile int outputHeight;
    private volatile int outputFps;
    private long nextFrameNs;

    private final CapturerObserver capturerObserver = new CapturerObserver() {
        @Override
        public void onCapturerStarted(boolean success) {
            VideoProcessor processor = videoProcessor;
            if (processor != null) {
                processor.onCapturerStarted(success);
            }
        }

        @Override
        public void onCapturerStopped() {
            VideoProcessor processor = videoProcessor;
            if (processor != null) {
                processor.onCapturerStopped();
            }
        }

        @Override
        public void onFrameCaptured(VideoFrame frame) {
            if (muted) {
                return;
            }
            VideoProcessor processor = videoProcessor;
            if (processor != null) {
                processor.onFrameCaptured(frame);
            } else {
                deliver(frame);
            }
        }
    };

    public VideoSource(long nativeSource) {
        this.nativeSource = nativeSource;
        mutePump = new FramePump(null, this::deliver);
    }

    /** Plain: frames keep the capturer's orientation. */
    public void setOrientationMode(int orientationMode) {
    }

    public void setVideoProcessor(VideoProcessor processor) {
        videoProcessor = processor;
        if (processor != null) {
            processor.setSink(this::deliver);
        }
    }

    public CapturerObserver getCapturerObserver() {
        return capturerObserver;
    }

    /** Frames are centre-cropped and scaled to width x height, and thinned out to fps. */
    public void adaptOutputFormat(int width, int height, int fps) {
        outputWidth = width;
        outputHeight = height;
        outputFps = fps;
    }

    /** A non-null image is sent at fps instead of the captured frames; null goes back to them. */
    public void setVideoMuteImage(Bitmap bitmap, int fps) {
        if (bitmap == null) {
            muted = false;
            mutePump.stop();
            return;
        }
        Bitmap argb = bitmap.getConfig() == Bitmap.Config.ARGB_8888 ? bitmap : bitmap.copy(Bitmap.Config.ARGB_8888, false);
        int width = argb.getWidth();
        int height = argb.getHeight();
        ByteBuffer pixels = ByteBuffer.allocate(argb.getByteCount());
        argb.copyPixelsToBuffer(pixels);
        JavaI420Buffer image = JavaI420Buffer.allocate(width, height);
        byte[] y = new byte[width * height];
        byte[] u = new byte[image.getStrideU() * ((height + 1) / 2)];
        byte[] v = new byte[u.length];
        YuvHelper.ABGRToI420(pixels.array(), argb.getRowBytes(), width, height,
                y, width, u, image.getStrideU(), v, image.getStrideV());
        image.getDataY().put(y);
        image.getDataU().put(u);
        image.getDataV().put(v);
        muted = true;
        mutePump.start(fps, () -> image);
    }

    public void dispose() {
        mutePump.stop();
        engineSinks.remove(nativeSource);
    }

    private void deliver(VideoFrame frame) {
        int fps = outputFps;
        if (fps > 0) {
            long interval = 1_000_000_000L / fps;
            long timestamp = frame.getTimestampNs();
            synchronized (this) {
                if (timestamp + interval / 8 < nextFrameNs) {
                    return;
                }
                nextFrameNs = Math.max(nextFrameNs, timestamp - interval) + interval;
            }
        }
        int width = outputWidth;
        int height = outputHeight;
        VideoFrame.Buffer buffer = frame.getBuffer();
        VideoFrame out = frame;
        if (width > 0 && height > 0 && (buffer.getWidth() != width || buffer.getHeight() != height)) {
            int cropWidth = Math.min(buffer.getWidth(), buffer.getHeight() * width / height);
            int cropHeight = Math.min(buffer.getHeight(), buffer.getWidth() * height / width);
            out = new VideoFrame(buffer.cropAndScale((buffer.getWidth() - cropWidth) / 2, (buffer.getHeight() - cropHeight) / 2,
                    cropWidth, cropHeight, width, height), frame.getRotation(), frame.getTimestampNs());
        }
        VideoSink sink = engineSinks.get(nativeSource);
        if (sink != null) {
            sink.onFrame(out);
        }
    }
}
