package org.jaltavia.webrtc.sdk.bean;

import java.util.ArrayList;
import java.util.List;

/**
 * What a stream carries. For a local stream it is the publish setting; for a remote stream it is
 * what to receive (audio and video on or off). Video layers are listed small to big: the last one
 * sets the capture and output size.
 */
public class VloudStreamConfig {
    public boolean audio = true;
    public boolean video = true;
    /** A screen share rather than a camera. */
    public boolean screencast = false;
    public int fps = 15;
    /** "H264" or "VP8". */
    public String codec = "H264";
    public List<VideoInfo> videoInfos = new ArrayList<>();

    public static class VideoInfo {
        public int width;
        public int height;
        /** Bitrate in kbps. */
        public int bitrate;

        public VideoInfo(int width, int height, int bitrate) {
            this.width = width;
            this.height = height;
            this.bitrate = bitrate;
        }

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }
    }

    public List<VideoInfo> getVideoInfos() {
        return videoInfos;
    }

    public int getFps() {
        return fps;
    }
}
