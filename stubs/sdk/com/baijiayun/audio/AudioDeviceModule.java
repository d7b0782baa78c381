// Stand-in for com.baijiayun.audio.AudioDeviceModule (the maker's WebRTC fork): the microphone and
// speaker device.
package com.baijiayun.audio;

public interface AudioDeviceModule {
    long getNativeAudioDeviceModulePointer();

    void setSpeakerMute(boolean mute);

    void setMicrophoneMute(boolean mute);

    void setMicrophoneVolume(int volume);

    int getMicrophoneVolume();

    void release();
}
