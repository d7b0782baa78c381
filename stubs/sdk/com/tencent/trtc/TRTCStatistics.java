// Stand-in for the TRTC SDK's statistics: the figures TRTCCloud counts for what it sent and
// received; both arrays are never null.
package com.tencent.trtc;

import java.util.ArrayList;

/**
 * Holds only plain public fields with no logic; every field other than the two lists starts at
 * zero or null.
 */
public class TRTCStatistics {
    public int appCpu;
    public int rtt;
    public int upLoss;
    public int downLoss;
    public long sendBytes;
    public long receiveBytes;
    public ArrayList<TRTCLocalStatistics> localArray = new ArrayList<>();
    public ArrayList<TRTCRemoteStatistics> remoteArray = new ArrayList<>();

    public static class TRTCLocalStatistics {
        public int width;
        public int height;
        public int frameRate;
        public int videoBitrate;
        public int audioSampleRate;
        public int audioBitrate;
        public int streamType;
        public int audioCaptureState;
    }

    public static class TRTCRemoteStatistics {
        public String userId;
        public int finalLoss;
        public int width;
        public int height;
        public int frameRate;
        public int videoBitrate;
        public int audioSampleRate;
        public int audioBitrate;
        public int jitterBufferDelay;
        public int point2PointDelay;
        public int audioTotalBlockTime;
        public int audioBlockRate;
        public int videoTotalBlockTime;
        public int videoBlockRate;
        public int streamType;
    }
}
