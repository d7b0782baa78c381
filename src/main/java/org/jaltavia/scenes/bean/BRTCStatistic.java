/*
 * Holds one user's network and video figures: loss, round-trip time, bitrate, frame rate, size and
 * jitter delay.
 */
package org.jaltavia.scenes.bean;

public class BRTCStatistic {
    public String userId;
    public int upLoss;
    public int downLoss;
    public int rtt;
    public int videoBitrate;
    public int frameRate;
    public int width;
    public int height;
    public int jitterBufferDelay;
}
