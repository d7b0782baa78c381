package org.jaltavia.sdk.adapter;

import android.content.Context;

import org.jaltavia.sdk.BRTCDef;

/**
 * The caller's join params plus what BRTCAdapter takes from the user token and its settings.
 * roomId is extended to "room@userAppId" before the adaptee joins.
 */
public class BRTCInternalParams extends BRTCDef.BRTCParams {
    public String collectionUri;
    /**
     * The token's "services" object as JSON text, with "proxies" added when set.
     */
    public String services;
    public Context context;
    public String token;
    public int tAppId;
    public String callId;
    public String userSign;
    public String proxyInfoReqUri;
    public String userAppId = "";
    public int videoLoss = 30;
    public int audioLoss = 30;
    public int downVideoLoss = 30;
    public int downAudioLoss = 30;
    /**
     * Frame rate in fps at or below which available video counts as stuttering.
     */
    public int videoFrameRate = 2;
    public int videoInterval;
    public int audioInterval;
    public int reportInterval;
    public float audioRedundancy;
    public int retryInterval;
    public int retryTimes;
    /**
     * The extra parameters set before the adaptee existed, as one JSON object text.
     */
    public String extraParams;
    public String apiUrl;
    public BRTCReportParams reportParams;

    public BRTCInternalParams(BRTCDef.BRTCParams params) {
        super(params.appId, params.roomId, params.user, params.sign);
    }
}
