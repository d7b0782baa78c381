/*
 * Mutable audio publishing settings whose defaults come from the field initializers: every
 * processing switch on except the dump file, the OPUS codec and 32 kbps. Callers change the public
 * fields directly, and toString renders them for logging.
 */
package org.jaltavia.sdk.model.input;

/**
 * 音频配置。
 */
public class BRTCSendAudioConfig {
    /**
     * Audio codec name 。
     */
    public enum AudioCodec {
        OPUS
    }

    /**
     * 默认音频码率，单位为 kbps。
     */
    public static final int DEFAULT_AUDIO_BANDWIDTH_KBPS = 32;

    /**
     * 是否开启回声消除。
     */
    public boolean enableAec = true;

    /**
     * 是否开启噪声抑制。
     */
    public boolean enableNs = true;

    /**
     * 是否开启自动增益。
     */
    public boolean enableAgc= true;

    /**
     * 是否开启高通滤波器。
     */
    public boolean enableHighpassFilter = true;

    /**
     * 是否开启延迟不敏感AEC。
     */
    public boolean enableDaAec = true;

    /***
     *  是否生成Aec-dump记录。
     *
     */
    public boolean enableAecDumpFile = false;
    /**
     * 音频编码器，默认是 OPUS。
     */
    public AudioCodec codec = AudioCodec.OPUS;

    /**
     * 开始发布音频流码率（kbps）。 默认值是 32kbps
     */
    public int bitrate = DEFAULT_AUDIO_BANDWIDTH_KBPS;

    /**
     * The summary covers every field except enableAecDumpFile. With the defaults it reads "OPUS,
     * bps: 32, aec:true, ns:true, agc:true, highpass_filter:true, delay_agnostic_aectrue".
     */
    @Override
    public String toString() {
        return codec.name() + ", bps: " + bitrate + ", aec:" + enableAec + ", ns:" + enableNs + ", agc:" + enableAgc
                + ", highpass_filter:" + enableHighpassFilter + ", delay_agnostic_aec" + enableDaAec;
    }
}
