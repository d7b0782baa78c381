package org.jaltavia.webrtc.sdk.bean;

/**
 * How the client reconnects after losing the service: the pause between tries, in milliseconds,
 * and how many tries to make.
 */
public class VloudConnectConfig {
    public int retryInterval;
    public int retryTimes;

    public VloudConnectConfig(int retryInterval, int retryTimes) {
        this.retryInterval = retryInterval;
        this.retryTimes = retryTimes;
    }
}
