package org.jaltavia.webrtc.sdk.audio;

/**
 * Receives a stream's audio as 16-bit PCM: microphone samples for a local stream, decoded audio
 * for a remote one.
 */
public interface AudioSink {
    /**
     * @param frames samples per channel in data
     */
    void onData(byte[] data, int bitsPerSample, int sampleRate, int channels, int frames);
}
