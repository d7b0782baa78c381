package org.jaltavia.sdk.adapter;

/**
 * The identity sent with every error report. rtc_type is 0 for the BRTC engine and 1 for TRTC.
 */
public class BRTCReportParams {
    public String appid;
    public String rid;
    public String uid;
    public String sig;
    public int rtc_type;

    public BRTCReportParams() {
    }
}
