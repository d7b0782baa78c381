/*
 * Describes how video is published: resolution, frame rate, bitrate in kbps, codec and
 * orientation. The no-arg constructor fills 640x360 at 15 fps and 400 kbps with automatic
 * orientation. The other constructors take caller values and turn a non-positive bitrate into -1.
 * The BRTC_VS_* constants are shared, mutable resolution objects. The resolution-taking
 * constructor keeps the object it is given, so a preset passed there is shared with every config
 * built from it.
 */
package org.jaltavia.sdk.model.input;

/**
 * 视频配置。
 */
public class BRTCSendVideoConfig {
    /**
     * 默认视频码率，单位为 kbps。
     */
    public static final int DEFAULT_VIDEO_BANDWIDTH_KBPS = 400;

    /**
     * 默认视频采集的宽度，单位为像素 px。
     */
    public static final int DEFAULT_VIDEO_WIDTH = 640;

    /**
     * 默认视频采集的高度，单位为像素 px。
     */
    public static final int DEFAULT_VIDEO_HEIGHT = 360;

    /**
     * 目前支持的视频码流分辨率(120-120)。
     */
    public static final BRTCSendVideoConfig.BRTCVideoResolution BRTC_VS_120_120
            = new BRTCSendVideoConfig.BRTCVideoResolution(120, 120);

    /**
     * 目前支持的视频码流分辨率(160-90)。
     */
    public static final BRTCSendVideoConfig.BRTCVideoResolution BRTC_VS_160_90
            = new BRTCSendVideoConfig.BRTCVideoResolution(160, 90);

    /**
     * 目前支持的视频码流分辨率(160-120)。
     */
    public static final BRTCSendVideoConfig.BRTCVideoResolution BRTC_VS_160_120
            = new BRTCSendVideoConfig.BRTCVideoResolution(160, 120);

    /**
     * 目前支持的视频码流分辨率(160-160)。
     */
    public static final BRTCSendVideoConfig.BRTCVideoResolution BRTC_VS_160_160
            = new BRTCSendVideoConfig.BRTCVideoResolution(160, 160);

    /**
     * 目前支持的视频码流分辨率(256-144)。
     */
    public static final BRTCSendVideoConfig.BRTCVideoResolution BRTC_VS_256_144
            = new BRTCSendVideoConfig.BRTCVideoResolution(256, 144);

    /**
     * 目前支持的视频码流分辨率(240-180)。
     */
    public static final BRTCSendVideoConfig.BRTCVideoResolution BRTC_VS_240_180
            = new BRTCSendVideoConfig.BRTCVideoResolution(240, 180);

    /**
     * 目前支持的视频码流分辨率(320-180)。
     */
    public static final BRTCSendVideoConfig.BRTCVideoResolution BRTC_VS_320_180
            = new BRTCSendVideoConfig.BRTCVideoResolution(320, 180);

    /**
     * 目前支持的视频码流分辨率(280-210)。
     */
    public static final BRTCSendVideoConfig.BRTCVideoResolution BRTC_VS_280_210
            = new BRTCSendVideoConfig.BRTCVideoResolution(280, 210);

    /**
     * 目前支持的视频码流分辨率(270-270)。
     */
    public static final BRTCSendVideoConfig.BRTCVideoResolution BRTC_VS_270_270
            = new BRTCSendVideoConfig.BRTCVideoResolution(270, 270);

    /**
     * 目前支持的视频码流分辨率(320-240)。
     */
    public static final BRTCSendVideoConfig.BRTCVideoResolution BRTC_VS_320_240
            = new BRTCSendVideoConfig.BRTCVideoResolution(320, 240);

    /**
     * 目前支持的视频码流分辨率(400-300)。
     */
    public static final BRTCSendVideoConfig.BRTCVideoResolution BRTC_VS_400_300
            = new BRTCSendVideoConfig.BRTCVideoResolution(400, 300);

    /**
     * 目前支持的视频码流分辨率(480-270)。
     */
    public static final BRTCSendVideoConfig.BRTCVideoResolution BRTC_VS_480_270
            = new BRTCSendVideoConfig.BRTCVideoResolution(480, 270);

    /**
     * 目前支持的视频码流分辨率(480-360)。
     */
    public static final BRTCSendVideoConfig.BRTCVideoResolution BRTC_VS_480_360
            = new BRTCSendVideoConfig.BRTCVideoResolution(480, 360);

    /**
     * 目前支持的视频码流分辨率(480-480)。
     */
    public static final BRTCSendVideoConfig.BRTCVideoResolution BRTC_VS_480_480
            = new BRTCSendVideoConfig.BRTCVideoResolution(480, 480);

    /**
     * 目前支持的视频码流分辨率(640-360)。
     */
    public static final BRTCSendVideoConfig.BRTCVideoResolution BRTC_VS_640_360
            = new BRTCSendVideoConfig.BRTCVideoResolution(640, 360);

    /**
     * 目前支持的视频码流分辨率(640-480)。
     */
    public static final BRTCSendVideoConfig.BRTCVideoResolution BRTC_VS_640_480
            = new BRTCSendVideoConfig.BRTCVideoResolution(640, 480);

    /**
     * 目前支持的视频码流分辨率(960-540)。
     */
    public static final BRTCSendVideoConfig.BRTCVideoResolution BRTC_VS_960_540
            = new BRTCSendVideoConfig.BRTCVideoResolution(960, 540);

    /**
     * 目前支持的视频码流分辨率(960-720)。
     */
    public static final BRTCSendVideoConfig.BRTCVideoResolution BRTC_VS_960_720
            = new BRTCSendVideoConfig.BRTCVideoResolution(960, 720);

    /**
     * 目前支持的视频码流分辨率(1280-720)。
     */
    public static final BRTCSendVideoConfig.BRTCVideoResolution BRTC_VS_1280_720
            = new BRTCSendVideoConfig.BRTCVideoResolution(1280, 720);

    /**
     * 目前支持的视频码流分辨率(1920-1080)。
     */
    public static final BRTCSendVideoConfig.BRTCVideoResolution BRTC_VS_1920_1080
            = new BRTCSendVideoConfig.BRTCVideoResolution(1920, 1080);

    /**
     * 画面方向模式。 默认值：ORIENTATION_MODE_AUTO
     */
    public enum ORIENTATION_MODE {
        /**
         * Each constant carries the int returned by getValue, and these run 0 to 2 in declaration
         * order.
         */
        ORIENTATION_MODE_AUTO(0), /**< 自适应模式，SDK内部会自动选择横屏、竖屏或者镜像显示 */
        ORIENTATION_MODE_PORTRAIT(1), /**< 竖屏模式， SDK强制输出竖屏画面，可能会有黑边 */
        ORIENTATION_MODE_LANDSACPE(2); /**< 横屏模式，SDK强制输出横屏画面，可能会有黑边 */

        /**
         * Set once by the constructor and never reassigned afterwards.
         */
        private int value;

        ORIENTATION_MODE(int val) {
            this.value = val;
        }

        /**
         * Returns the int from the constant declaration, e.g. ORIENTATION_MODE_PORTRAIT gives 1.
         */
        public int getValue() {
            return value;
        }
    }

    /**
     * SDK 支持的帧率。
     */
    public enum FRAME_RATE {
        /**
         * 帧率 5 fps
         */
        FRAME_RATE_FPS_5(5),
        /**
         * 帧率 10 fps
         */
        FRAME_RATE_FPS_10(10),
        /**
         * 帧率 15 fps
         */
        FRAME_RATE_FPS_15(15),
        /**
         * 帧率 30 fps
         */
        FRAME_RATE_FPS_30(30);

        /**
         * Frames per second, so a config can store a plain int; FRAME_RATE_FPS_15 yields 15 for
         * the default config.
         */
        private int value;

        FRAME_RATE(int value){
            this.value = value;
        }

        /**
         * Returns the fps from the declaration, e.g. FRAME_RATE_FPS_30 gives 30.
         */
        public int getValue(){
            return value;
        }
    }

    /**
     * 视频分辨率。
     */
    public static class BRTCVideoResolution {
        /**
         * Pixels, stored as given; nothing here rejects zero or negative sizes.
         */
        public int width;
        public int height;

        /**
         * 构造分辨率对象
         * @param width 画面分辨率的宽，横屏模式下是更长的边，竖屏模式下是更短的边
         * @param height 画面分辨率的高，横屏模式下是更短的边，竖屏模式下是更长的边
         */
        public BRTCVideoResolution(int width, int height) {
            // No swap puts the longer side first, so which side counts as the width follows the
            // caller's argument order.
            this.width = width;
            this.height = height;
        }

        /**
         * 默认构造函数
         */
        public BRTCVideoResolution() {
            // Gives 640x360, the same size as BRTC_VS_640_360 but as a separate object.
            this.width = DEFAULT_VIDEO_WIDTH;
            this.height = DEFAULT_VIDEO_HEIGHT;
        }
    }

    /**
     * Video codec name 。
     */
    public enum VideoCodec {
        /**
         * The config's codec field defaults to H264.
         */
        H264,  // H.264
        VP8  // VP8
    }

    /**
     * 视频编码器，默认是 H264。
     */
    public VideoCodec codec = VideoCodec.H264;

    /**
     * 开始发布视频流帧率。
     */
    public int frameRate;

    /**
     * 开始发布视频流码率，单位为 kbps。
     */
    public int bitrate;

    /**
     * Non-null after the no-arg constructor. The resolution constructor stores whatever reference
     * it gets, and toString reads its width and height directly.
     */
    public BRTCVideoResolution resolution;

    /**
     * Holds whatever a constructor received, null included; toString would then print "null".
     */
    public ORIENTATION_MODE orientationMode;

    /**
     * 构造该配置项时，指定默认参数
     */
    public BRTCSendVideoConfig() {
        // Sets the defaults: 15 fps, 400 kbps, a fresh 640x360 resolution and auto orientation.
        // codec keeps its initializer value, H264.
        this.frameRate = FRAME_RATE.FRAME_RATE_FPS_15.getValue();
        this.bitrate = DEFAULT_VIDEO_BANDWIDTH_KBPS;
        this.resolution = new BRTCVideoResolution();
        this.orientationMode = ORIENTATION_MODE.ORIENTATION_MODE_AUTO;
    }

    /**
     * 构造函数
     * @param width 画面分辨率的宽，横屏模式下是更长的边，竖屏模式下是更短的边
     * @param height 画面分辨率的高，横屏模式下是更短的边，竖屏模式下是更长的边
     * @param fps 视频采集帧率，单位是fps
     * @param bps 视频发送码率，单位是 kbps
     * @param orientationMode 视频画面方向
     */
    @Deprecated
    public BRTCSendVideoConfig(int width, int height, int fps, int bps, ORIENTATION_MODE orientationMode) {
        // Builds its own BRTCVideoResolution, so no object is shared with the caller.
        this.resolution = new BRTCVideoResolution(width, height);
        // fps is stored unchecked, so values outside FRAME_RATE, such as 24, are accepted here.
        this.frameRate = fps;
        // A zero or negative bitrate becomes -1: bps 0 stores -1, while 800 stores 800.
        this.bitrate = bps > 0 ? bps : -1;
        this.orientationMode = orientationMode;
    }

    /***
     * 构造函数
     * @param resolution 视频分辨率
     * @param frameRate 视频采集帧率，单位是fps
     * @param bitrate 视频发送码率，单位是kbps
     * @param orientationMode 视频采集方向
     */
    public BRTCSendVideoConfig(BRTCVideoResolution resolution, FRAME_RATE frameRate, int bitrate, ORIENTATION_MODE orientationMode){
        // Kept by reference; passing a BRTC_VS_* preset shares that preset object.
        this.resolution = resolution;
        // frameRate must be non-null because getValue is called on it; FRAME_RATE_FPS_30 stores
        // 30.
        this.frameRate = frameRate.getValue();
        // Same rule as the deprecated constructor: for example, -100 stores -1 and 600 stores 600.
        this.bitrate = bitrate > 0 ? bitrate : -1;
        this.orientationMode = orientationMode;
    }

    @Override
    public String toString() {
        // With the defaults this gives "[640x360@15fps, 400kbps, ORIENTATION_MODE_AUTO]"; the
        // codec is not shown.
        return "[" + resolution.width + "x" + resolution.height + "@" + frameRate + "fps, " + bitrate + "kbps, " + orientationMode + "]";
    }
}
