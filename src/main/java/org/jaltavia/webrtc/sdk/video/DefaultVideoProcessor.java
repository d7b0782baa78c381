package org.jaltavia.webrtc.sdk.video;

import com.baijiayun.VideoFrame;
import com.baijiayun.VideoProcessor;
import com.baijiayun.VideoSink;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The processor a stream gives its video source: it runs the added processors in the order they
 * were added, each one's output feeding the next, and the last one's output goes to the sink.
 */
public class DefaultVideoProcessor implements VideoProcessor {
    private final List<VideoProcessor> processors = new CopyOnWriteArrayList<>();
    private volatile VideoSink sink;

    public void addProcessor(VideoProcessor processor) {
        processors.add(processor);
        processor.setSink(frame -> {
            // A processor removed by clearProcessor delivers nowhere.
            int index = processors.indexOf(processor);
            if (index >= 0) {
                forward(index + 1, frame);
            }
        });
    }

    public void clearProcessor() {
        processors.clear();
    }

    @Override
    public void setSink(VideoSink sink) {
        this.sink = sink;
    }

    @Override
    public void onCapturerStarted(boolean success) {
        for (VideoProcessor processor : processors) {
            processor.onCapturerStarted(success);
        }
    }

    @Override
    public void onCapturerStopped() {
        for (VideoProcessor processor : processors) {
            processor.onCapturerStopped();
        }
    }

    @Override
    public void onFrameCaptured(VideoFrame frame) {
        forward(0, frame);
    }

    private void forward(int index, VideoFrame frame) {
        if (index < processors.size()) {
            processors.get(index).onFrameCaptured(frame);
        } else {
            VideoSink sink = this.sink;
            if (sink != null) {
                sink.onFrame(frame);
            }
        }
    }
}
