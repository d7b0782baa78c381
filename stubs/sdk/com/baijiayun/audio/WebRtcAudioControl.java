// Stand-in for com.baijiayun.audio.WebRtcAudioControl (the maker's WebRTC fork): playback audio
// attributes. Plain: nothing is played.
package com.baijiayun.audio;

public class WebRtcAudioControl {
    public static void setAudioTrackUsageAttribute(int usage) {
    }
}
