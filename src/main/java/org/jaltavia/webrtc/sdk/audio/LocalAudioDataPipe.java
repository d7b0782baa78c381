package org.jaltavia.webrtc.sdk.audio;

import com.baijiayun.audio.JavaAudioDeviceModule;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Hands the microphone samples of the audio device module to every added sink. Sinks are added
 * from the API thread while samples arrive on the record thread.
 */
public class LocalAudioDataPipe implements JavaAudioDeviceModule.SamplesReadyCallback {
    private final List<AudioSink> sinks = new CopyOnWriteArrayList<>();

    public void addSink(AudioSink sink) {
        sinks.add(sink);
    }

    public void removeSink(AudioSink sink) {
        sinks.remove(sink);
    }

    @Override
    public void onWebRtcAudioRecordSamplesReady(JavaAudioDeviceModule.AudioSamples samples) {
        byte[] data = samples.getData();
        int frames = data.length / (2 * samples.getChannelCount());
        for (AudioSink sink : sinks) {
            sink.onData(data, 16, samples.getSampleRate(), samples.getChannelCount(), frames);
        }
    }
}
