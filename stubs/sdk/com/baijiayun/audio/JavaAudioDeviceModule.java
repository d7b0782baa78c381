// Stand-in for com.baijiayun.audio.JavaAudioDeviceModule (the maker's WebRTC fork). Plain, as a
// device: it records and plays nothing, and keeps the microphone volume it is given.
package com.baijiayun.audio;

import android.content.Context;

public class JavaAudioDeviceModule implements AudioDeviceModule {
    public interface AudioRecordErrorCallback {
        void onWebRtcAudioRecordError(String errorMessage);
    }

    public interface AudioTrackErrorCallback {
        void onWebRtcAudioTrackError(String errorMessage);
    }

    /** Microphone samples as the record thread delivers them (16-bit PCM). */
    public static class AudioSamples {
        private int channelCount;
        private int sampleRate;
        private byte[] data;

        public int getChannelCount() {
            return channelCount;
        }

        public int getSampleRate() {
            return sampleRate;
        }

        public byte[] getData() {
            return data;
        }
    }

    public interface SamplesReadyCallback {
        void onWebRtcAudioRecordSamplesReady(AudioSamples samples);
    }

    public static class Builder {
        private Builder() {
        }

        /**
         * None of the builder's settings are kept, so the samples and error callbacks are never
         * called.
         */
        public Builder setSamplesReadyCallback(SamplesReadyCallback callback) {
            return this;
        }

        public Builder setAudioRecordErrorCallback(AudioRecordErrorCallback callback) {
            return this;
        }

        public Builder setAudioTrackErrorCallback(AudioTrackErrorCallback callback) {
            return this;
        }

        public Builder setUseHardwareAcousticEchoCanceler(boolean enable) {
            return this;
        }

        public Builder setUseHardwareNoiseSuppressor(boolean enable) {
            return this;
        }

        public Builder setUseHardwareAutomaticGainControl(boolean enable) {
            return this;
        }

        public AudioDeviceModule createAudioDeviceModule() {
            return new JavaAudioDeviceModule();
        }
    }

    private volatile int microphoneVolume = 100;

    public static Builder builder(Context context) {
        return new Builder();
    }

    /**
     * This is fixed at false here; WebRTC asks the device whether each effect is available.
     */
    public static boolean isBuiltInAcousticEchoCancelerSupported() {
        return false;
    }

    public static boolean isBuiltInNoiseSuppressorSupported() {
        return false;
    }

    public static boolean isBuiltInAutomaticGainControlSupported() {
        return false;
    }

    @Override
    public long getNativeAudioDeviceModulePointer() {
        // This is 0 here; WebRTC creates the native module on the first call and returns its
        // address.
        return 0;
    }

    @Override
    public void setSpeakerMute(boolean mute) {
    }

    @Override
    public void setMicrophoneMute(boolean mute) {
    }

    @Override
    public void setMicrophoneVolume(int volume) {
        microphoneVolume = volume;
    }

    @Override
    public int getMicrophoneVolume() {
        return microphoneVolume;
    }

    /** Plain: the stand-in holds no native device. */
    @Override
    public void release() {
    }
}
