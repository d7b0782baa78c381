package org.jaltavia.webrtc.sdk;

import android.os.Handler;

import com.baijiayun.YuvConverter;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jaltavia.webrtc.sdk.video.GPUImageProcessor;

/**
 * The process-wide beauty setting. It keeps the values it is given, even with no stream yet, and
 * hands them to every GPU processor: to each one as it is added, and to all of them on a change.
 * It also keeps the capture thread's handler and YUV converter of the latest capture set up.
 */
public class VloudBeautyManager {
    private final List<GPUImageProcessor> processors = new CopyOnWriteArrayList<>();
    private volatile boolean enabled;
    private volatile float beautyLevel;
    private volatile float whitenessLevel;
    private volatile Handler i420Handler;
    private volatile YuvConverter yuvConverter;

    VloudBeautyManager() {
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        update();
    }

    /** 0 to 1. */
    public void setBeautyLevel(float level) {
        this.beautyLevel = level;
        update();
    }

    /** 0 to 1. */
    public void setWhitenessLevel(float level) {
        this.whitenessLevel = level;
        update();
    }

    void addObserver(GPUImageProcessor processor) {
        processors.add(processor);
        processor.setBeauty(enabled, beautyLevel, whitenessLevel);
    }

    void removeObserver(GPUImageProcessor processor) {
        processors.remove(processor);
    }

    void setI420Handler(Handler handler) {
        this.i420Handler = handler;
    }

    void setYuvConverter(YuvConverter converter) {
        this.yuvConverter = converter;
    }

    public Handler getI420Handler() {
        return i420Handler;
    }

    public YuvConverter getYuvConverter() {
        return yuvConverter;
    }

    private void update() {
        for (GPUImageProcessor processor : processors) {
            processor.setBeauty(enabled, beautyLevel, whitenessLevel);
        }
    }
}
