/*
 * Pure data holder for one statistics snapshot: top-level connection counters plus two lists of
 * per-stream records. Each record type supplies its own toString, so the outer toString can print
 * the lists through ArrayList's element-by-element rendering.
 */
package org.jaltavia.sdk.model.output;

import java.util.ArrayList;

/**
 * Statistics reported by onStatistics: the connection as a whole, then one entry per local stream
 * and per remote stream. Loss values are percentages, bitrates are in kbps.
 */
public class BRTCStatistics {
    public int appCpu;
    public int rtt;
    public int upLoss;
    public int downLoss;
    /**
     * Byte counters are long, unlike the int counters above, so totals past Integer.MAX_VALUE
     * (about 2.1 GB) still fit.
     */
    public long sendBytes;
    public long receiveBytes;
    /**
     * The constructor assigns nothing, so both lists start null and toString prints "null" for
     * them until they are filled.
     */
    public ArrayList<BRTCLocalStatistics> localArray;
    public ArrayList<BRTCRemoteStatistics> remoteArray;

    public BRTCStatistics() {
    }

    public static class BRTCLocalStatistics {
        public int width;
        public int height;
        public int frameRate;
        public int videoBitrate;
        public int audioSampleRate;
        public int audioBitrate;
        public int streamType;

        /**
         * Prints every field in declaration order, so one entry reads as a flat record inside the
         * outer list output.
         */
        @Override
        public String toString() {
            return "{width:" + width + ", height:" + height + ", frameRate:" + frameRate
                    + ", videoBitrate:" + videoBitrate + ", audioSampleRate:" + audioSampleRate
                    + ", audioBitrate:" + audioBitrate + ", streamType:" + streamType + "}";
        }
    }

    /**
     * Adds userId, finalLoss and jitterBufferDelay to the fields the local entry has; with a null
     * userId its toString prints null.
     */
    public static class BRTCRemoteStatistics {
        public String userId;
        public int finalLoss;
        public int width;
        public int height;
        public int frameRate;
        public int videoBitrate;
        public int audioSampleRate;
        public int audioBitrate;
        public int jitterBufferDelay;
        public int streamType;

        @Override
        public String toString() {
            return "{userId:" + userId + ", finalLoss:" + finalLoss + ", width:" + width
                    + ", height:" + height + ", frameRate:" + frameRate
                    + ", videoBitrate:" + videoBitrate + ", audioSampleRate:" + audioSampleRate
                    + ", audioBitrate:" + audioBitrate + ", jitterBufferDelay:" + jitterBufferDelay
                    + ", streamType:" + streamType + "}";
        }
    }

    @Override
    public String toString() {
        return "BRTCStatistics:{appCpu:" + appCpu + ", rtt:" + rtt + ", upLoss:" + upLoss
                + ", downLoss:" + downLoss + ", sendBytes:" + sendBytes
                + ", receiveBytes:" + receiveBytes + ", localArray:" + localArray
                + ", remoteArray:" + remoteArray + "}";
    }
}
