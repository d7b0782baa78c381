// Part of the com.baijiayun stand-in, not a fork class: the synthetic "device" behind the stand-in
// capturers (and the mute image). It delivers a picture at a fixed rate to a sink, on the given
// handler's thread (or on its own thread when the handler is null).
package com.baijiayun;

import android.graphics.Color;
import android.os.Handler;

import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

public class FramePump {
    private final Handler handler;
    private final VideoSink sink;
    private final AtomicInteger pending = new AtomicInteger();
    private Thread thread;
    private volatile boolean running;

    public FramePump(Handler handler, VideoSink sink) {
        this.handler = handler;
        this.sink = sink;
    }

    /** Restarts with the new rate and picture source if already running. */
    public synchronized void start(int fps, Supplier<VideoFrame.Buffer> pictures) {
        stop();
        running = true;
        thread = new Thread(() -> {
            while (running) {
                // A slow consumer gets frames dropped rather than queued.
                if (pending.get() < 2) {
                    VideoFrame frame = new VideoFrame(pictures.get(), 0, System.nanoTime());
                    pending.incrementAndGet();
                    Runnable deliver = () -> {
                        pending.decrementAndGet();
                        sink.onFrame(frame);
                        frame.release();
                    };
                    if (handler == null) {
                        deliver.run();
                    } else if (!handler.post(deliver)) {
                        pending.decrementAndGet();
                    }
                }
                try {
                    Thread.sleep(1000 / Math.max(1, fps));
                } catch (InterruptedException e) {
                    return;
                }
            }
        }, "FramePump");
        thread.setDaemon(true);
        thread.start();
    }

    /** Returns once no new frame will be made. */
    public synchronized void stop() {
        running = false;
        if (thread != null && thread != Thread.currentThread()) {
            thread.interrupt();
            try {
                thread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        thread = null;
    }

    /** A width x height I420 picture of one colour (BT.601 limited range). */
    public static JavaI420Buffer solidColor(int width, int height, int argb) {
        int r = Color.red(argb), g = Color.green(argb), b = Color.blue(argb);
        JavaI420Buffer buffer = JavaI420Buffer.allocate(width, height);
        fill(buffer.getDataY(), ((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
        fill(buffer.getDataU(), ((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
        fill(buffer.getDataV(), ((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
        return buffer;
    }

    private static void fill(ByteBuffer plane, int value) {
        byte[] row = new byte[plane.remaining()];
        java.util.Arrays.fill(row, (byte) value);
        plane.put(row);
    }
}
