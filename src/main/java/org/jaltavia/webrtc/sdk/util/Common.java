/*
 * Holds string constants shared across the SDK. Each key ends in a slash, so a key followed by
 * WEBRTC_FIELD_TRIAL_ENABLE or WEBRTC_FIELD_TRIAL_DISABLE forms one "Name/Value/" pair of a WebRTC
 * field-trial string.
 */
package org.jaltavia.webrtc.sdk.util;

public class Common {
    public static final String VLOUD_OPUS_ENCODE_REDUNDANCY = "Vloud-OpusEncodeRedundancy/";
    public static final String VLOUD_DEGRADATION_PREFERENCE = "Vloud-DegradationPreference/";
    public static final String WEBRTC_VIDEO_SPS_PPS_IDR_IS_H264_KEY_FRAME = "WebRTC-SpsPpsIdrIsH264Keyframe/";
    public static final String WEBRTC_VIDEO_MTK_SUPPORTED = "WebRTC-MediaTekH264/";
    public static final String WEBRTC_FIELD_TRIAL_ENABLE = "Enabled/";
    public static final String WEBRTC_FIELD_TRIAL_DISABLE = "Disabled/";

    public static final String VERSION_NUMBER = "1.11.3009";
}
