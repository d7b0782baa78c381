/*
 * Gathers the SDK's shared value types: enums that mostly pair each option with an int id, and
 * parameter classes with public fields and defaults that callers fill in and pass to the BRTC
 * calls. Only some enums expose their id through getValue, and only BRTCVideoQosPreference maps an
 * int back to a constant. BRTCParams and BRTCNetworkQosParam carry room-entry and QoS settings.
 * BRTCUser keeps a user id as both an int and a string, and BRTCVolumeInfo pairs a user with a
 * volume.
 */
package org.jaltavia.sdk;

import android.view.View;

public class BRTCDef {

    /**
     * 1.1 视频分辨率
     */
    public enum BRTCVideoResolution {
        /**
         * Ids follow aspect ratio and rise with size within each group: odd 1–7 for square sizes,
         * even from 50 for 4:3, and even from 100 for 16:9. The id has no getter here.
         */
        BRTC_VIDEO_RESOLUTION_120_120(1), ///< 视频分辨率 120 * 120
        BRTC_VIDEO_RESOLUTION_160_160(3), ///< 视频分辨率 160 * 160
        BRTC_VIDEO_RESOLUTION_270_270(5), ///< 视频分辨率 270 * 270
        BRTC_VIDEO_RESOLUTION_480_480(7), ///< 视频分辨率 480 * 480

        BRTC_VIDEO_RESOLUTION_160_120(50),  ///< 视频分辨率 160 * 120
        BRTC_VIDEO_RESOLUTION_240_180(52),  ///< 视频分辨率 240 * 180
        BRTC_VIDEO_RESOLUTION_280_210(54),  ///< 视频分辨率 280 * 210
        BRTC_VIDEO_RESOLUTION_320_240(56),  ///< 视频分辨率 320 * 240
        BRTC_VIDEO_RESOLUTION_400_300(58),  ///< 视频分辨率 400 * 300
        BRTC_VIDEO_RESOLUTION_480_360(60),  ///< 视频分辨率 480 * 360
        BRTC_VIDEO_RESOLUTION_640_480(62),  ///< 视频分辨率 640 * 480
        BRTC_VIDEO_RESOLUTION_960_720(64),  ///< 视频分辨率 960 * 720

        BRTC_VIDEO_RESOLUTION_160_90(100),    ///< 视频分辨率 160 * 90
        BRTC_VIDEO_RESOLUTION_256_144(102),   ///< 视频分辨率 256 * 144
        BRTC_VIDEO_RESOLUTION_320_180(104),   ///< 视频分辨率 320 * 180
        BRTC_VIDEO_RESOLUTION_480_270(106),   ///< 视频分辨率 480 * 270
        BRTC_VIDEO_RESOLUTION_640_360(108),   ///< 视频分辨率 640 * 360
        BRTC_VIDEO_RESOLUTION_960_540(110),   ///< 视频分辨率 960 * 540
        BRTC_VIDEO_RESOLUTION_1280_720(112),  ///< 视频分辨率 1280 * 720
        BRTC_VIDEO_RESOLUTION_1920_1080(114);  ///< 视频分辨率 1920 * 1080

        private int id;

        BRTCVideoResolution(int id) {
            this.id = id;
        }
    };

    /**
     * 1.2 视频流类型
     */
    public enum BRTCVideoStreamType {
        /**
         * getValue gives the int 0, 1 or 2 for the big, small and sub streams.
         */
        BRTCVideoStreamTypeBig(0), ///< 大画面视频（一般为摄像头）
        BRTCVideoStreamTypeSmall(1), ///< 小画面视频
        BRTCVideoStreamTypeSub(2); ///< 辅路画面（一般为屏幕分享）

        private final int id;

        BRTCVideoStreamType(int value) {
            this.id = value;
        }

        public int getValue() {
            return this.id;
        }
    };

    /**
     * 1.3 视频画面填充模式
     */
    public enum BRTCVideoFillMode {
        BRTCVideoFillMode_Fill(0), ///< 填充模式：图像铺满屏幕，超出显示视窗的视频部分将被裁剪，画面显示可能不完整
        BRTCVideoFillMode_Fit(1); ///< 适应模式：图像长边填满屏幕，短边区域会被填充黑色，但画面的内容肯定是完整的

        private int id;

        BRTCVideoFillMode(int id) {
            this.id = id;
        }
    };

    /**
     * 1.4 视频画面旋转方向
     */
    public enum BRTCVideoRotation {
        /**
         * Ids count quarter turns rather than degrees, so BRTCVideoRotation_270 has id 3.
         */
        BRTCVideoRotation_0(0),   ///< 顺时针旋转  0 度
        BRTCVideoRotation_90(1), ///< 顺时针旋转 90 度
        BRTCVideoRotation_180(2), ///< 顺时针旋转 180 度
        BRTCVideoRotation_270(3); ///< 顺时针旋转 270 度

        private int id;

        BRTCVideoRotation(int id) {
            this.id = id;
        }
    };

    /**
     * 1.5 视频画面镜像模式（本地摄像头）
     **/
    public enum BRTCVideoMirrorType {
        BRTCVideoMirrorTypeAuto(0),    ///< 自动模式：前置摄像头镜像，后置摄像头不镜像
        BRTCVideoMirrorTypeEnable(1), ///< 前置摄像头和后置摄像头，都开启镜像
        BRTCVideoMirrorTypeDisable(2); ///< 前置摄像头和后置摄像头，都不开启镜像

        private int id;

        BRTCVideoMirrorType(int id) {
            this.id = id;
        }
    };

    /**
     * 1.7 视频编码出的分辨率模式，只限格式限制。
     */
    public enum BRTCVideoResolutionMode {
        BRTCVideoResolutionModeLandscape(0), // 横屏：以视频宽度作为最终编码分辨率的宽度
                        // （例如 360x640 分辨率会被当成 640x360 来编码）。
        BRTCVideoResolutionModePortrait(1); // 竖屏：以视频宽度作为最终编码分辨率的高度
                        // （例如 360x640 分辨率会被当成 360x640 来编码）。

        private int id;

        BRTCVideoResolutionMode(int id) {
            this.id = id;
        }
    }

    /**
     * 1.9 本地视频转码质量
     */
    public static class BRTCVideoEncParam {
        /**
         * 视频分辨率
         */
        public int width = 640;
        /**
         * Defaults describe a 640x360 picture in portrait mode at 15 fps and 400 kbps; a caller
         * overrides only the fields it needs.
         */
        public int height = 360;

        /**
         * 设置视频编码的方向，横屏或者竖屏。该参数只限格式限制。
         *      默认值：BRTCVideoResolutionModePortrait。
         */
        public BRTCVideoResolutionMode resolutionMode = BRTCVideoResolutionMode.BRTCVideoResolutionModePortrait;

        /**
         * 视频帧率，默认值为15fps
         */
        public int fps = 15;

        /**
         * 视频码率（Kbps），默认值为400
         */
        public int bandWidth = 400;
    };

    /**
     * 1.10 音频路由
     */
    public enum BRTCAudioRoute {
        /**
         * getValue gives 0 for speakerphone and 1 for earpiece.
         */
        BRTCAudioModeSpeakerphone(0), // 扬声器
        BRTCAudioModeEarpiece(1); // 听筒
        private final int id;

        BRTCAudioRoute(int value) {
            this.id = value;
        }

        public int getValue() {
            return this.id;
        }
    };

    /**
     * 1.11 QoS 流控偏好设置
     */
    public enum BRTCVideoQosPreference {
        /**
         * 流畅模式，在遭遇弱网时第一优先保障的是“流畅性”。
         */
        BRTCVideoQosPreferenceSmooth(0),

        /**
         * 清晰模式，在遭遇弱网时第一优先保障的是“清晰度”。
         */
        BRTCVideoQosPreferenceClear(1);

        private final int id;

        BRTCVideoQosPreference(int value) {
            this.id = value;
        }

        public int getValue() {
            return this.id;
        }

        /**
         * Linear scan over values(). An int with no matching id, such as 5, yields null rather
         * than an exception, unlike the generated valueOf(String) that this overload sits beside.
         */
        public static BRTCVideoQosPreference valueOf(int value) {
            for (BRTCVideoQosPreference t : values()) {
                if (value == t.id) {
                    return t;
                }
            }
            return null;
        }
    };

    /**
     * 1.13 QoS 控制模式
     */
    public enum BRTCQosControlMode {
        /**
         * BRTCNetworkQosParam stores its control mode as a plain int, not as this enum.
         */
        BRTCQosControlModeClient(0), // 客户端调控
        BRTCQosControlModeServer(1); // 服务端调控
        private int id;

        BRTCQosControlMode(int id) {
            this.id = id;
        }
    }

    /**
     * 1.14 截图的源数类型
     */
    public enum BRTCSnapshotSourceType {
        /**
         * Ids are 0 for stream and 1 for view, with no getter here.
         */
        BRTCSnapshotSourceTypeStream(0),    //截取视频流
        BRTCSnapshotSourceTypeView(1);      //截取View渲染的图像
        private int id;
        BRTCSnapshotSourceType(int id) {
            this.id = id;
        }
    }

    /**
     * 1.15 音频音质
     */
    public enum BRTCAudioQuality {
        /**
         * Ids start at 1, so getValue never returns 0 here.
         */
        BRTCAudioQualitySpeech(1),     // 语音
        BRTCAudioQualityDefault(2),    // 默认
        BRTCAudioQualityMusic(3);      // 音乐
        private int id;
        BRTCAudioQuality(int value) {
            this.id = value;
        }
        public int getValue() {
            return this.id;
        }
    };

    /**
     * 1.16 系统音量类型
     */
    public enum BRTCSystemVolumeType {
        /**
         * getValue gives 0 for auto, 1 for VOIP and 2 for media.
         */
        BRTCSystemVolumeTypeAuto(0),   ///< 自动
        BRTCSystemVolumeTypeVOIP(1),   ///< 通话音量
        BRTCSystemVolumeTypeMedia(2);  ///< 媒体音量
        private final int id;

        BRTCSystemVolumeType(int value) {
            this.id = value;
        }

        public int getValue() {
            return this.id;
        }
    }

    /**
     * 1.17 日志输出级别
     */
    public enum BRTCLogLevel {
        BRTCLogLevelVerbose(0), ///< 输出所有级别的 Log
        BRTCLogLevelDebug(1),   ///< 输出 DEBUG，INFO，WARNING，ERROR 和 FATAL 级别的 Log
        BRTCLogLevelInfo(2),    ///< 输出 INFO，WARNING，ERROR 和 FATAL 级别的 Log
        BRTCLogLevelWarn(3),    ///< 输出 WARNING，ERROR 和 FATAL 级别的 Log
        BRTCLogLevelError(4),   ///< 输出 ERROR 和 FATAL 级别的 Log
        BRTCLogLevelFatal(5),   ///< 输出 FATAL 级别的 Log
        /**
         * None has the highest id, so every level is lessEqualsThan None.
         */
        BRTCLogLevelNone(6);   ///< 不输出任何 Log
        private final int id;

        BRTCLogLevel(int value) {
            this.id = value;
        }

        public int getValue() {
            return this.id;
        }

        /**
         * True when this level's id is at or below the argument's. For example,
         * Debug(1).lessEqualsThan(Warn(3)) is true, and Error(4).lessEqualsThan(Info(2)) is false.
         */
        public boolean lessEqualsThan(BRTCLogLevel level) {
            return this.id <= level.getValue();
        }
    }


    /**
     * 2.1 进房参数
     */
    public static class BRTCUser {
        private int userId;
        private String strUid;
        /**
         * Keeps the int and string forms in step; for example, 42 gives strUid "42".
         */
        public BRTCUser(int userId) {
            this.userId = userId;
            this.strUid = String.valueOf(userId);
        }

        /**
         * A numeric string sets both forms, and strUid keeps the text exactly as given, so "007"
         * gives userId 7 but strUid "007". A non-numeric or null string makes parseInt throw
         * before either field is assigned. The exception is only printed, leaving userId 0 and
         * strUid null.
         */
        public BRTCUser(String strUid) {
            try {
                this.userId = Integer.parseInt(strUid);
                this.strUid = strUid;
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }

        public int getUserId() {
            return userId;
        }

        public String getStrUid() {
            return strUid;
        }
    }

    /**
     * The constructor takes appId, roomId, user, sign, which differs from the field order, and
     * none of the arguments is checked for null.
     */
    public static class BRTCParams {

        public String sign; ///< 用户签名
        public BRTCUser user; ///< 用户ID，标识用户在本应用程序中的唯一身份
        public String roomId; ///< 房间ID
        public String appId; ///< 应用ID

        public BRTCParams(String appId, String roomId, BRTCUser user, String sign) {
            this.roomId = roomId;
            this.user = user;
            this.sign = sign;
            this.appId = appId;
        }

        @Override
        public String toString() {
            // Dereferences user, so a null user throws NullPointerException here; the signature is
            // printed in the output as is.
            return "BRTCParams:{app: " + this.appId + ", room:" + this.roomId + ", user:" + this.user.getUserId() + ", sign:" + this.sign + "}";
        }
    }

    /**
     * 2.5 进房 QoS 流控参数
     */
    public static class BRTCNetworkQosParam {
        public BRTCVideoQosPreference preference; ///< QoS 偏好设置
        /**
         * Holds the raw int mode, which the constructor stores unchecked.
         */
        public int controlMode;                      ///< QoS 参数调控方案

        public BRTCNetworkQosParam(BRTCVideoQosPreference preference, int mode) {
            this.preference = preference;
            this.controlMode = mode;
        }

        @Override
        public String toString() {
            // Dereferences preference, so a null one, such as an unmatched
            // BRTCVideoQosPreference.valueOf result, throws NullPointerException.
            return "{ControlMode=" + this.controlMode + ", QosPref=" + this.preference.getValue() + "}";
        }
    }

    public static class BRTCScreenShareParams {
        public View floatingView; ///< 添加到屏幕分享画面上的悬浮 View
    };

    /**
     * 2.11 渲染翻转、适应、镜像参数
     **/
    public static class BRTCRenderParams {
        /**
         * Defaults are no rotation, the cropping fill mode and auto mirroring.
         */
        public BRTCVideoRotation rotation = BRTCVideoRotation.BRTCVideoRotation_0; ///< 旋转
        public BRTCVideoFillMode fillMode = BRTCVideoFillMode.BRTCVideoFillMode_Fill; ///< 填充
        public BRTCVideoMirrorType mirrorType = BRTCVideoMirrorType.BRTCVideoMirrorTypeAuto; ///< 镜像
    }
    /**
     * 2.14 重力感应模式
     **/
    public enum BRTCGSensorMode {
        /**
         * 关闭 Gsensor ，视频画面的方向和 UI 的实际方向有关
         * 例如，你的 UI 是横屏展示，但是用户在竖立着拿手机，那么对于对方用户而言，你的画面将会是颠倒的
         */
        BRTC_GSENSOR_MODE_DISABLE,

        /**
         * 开启 Gsensor，视频画面的方向始终与用户实际的重力方向保持一致
         * 例如，对方用户双手持手机竖屏观看，而你横屏推流，这个时候对方用户会看到一个竖向的大黑边
         */
        BRTC_GSENSOR_MODE_UIAUTOLAYOUT,

        /**
         * 开启 Gsensor，但是会根据 UI 的展现方向进行微调。
         * 例如，你在 UI 已经锁定了横屏展示，这个时候如果对方是竖屏观看，则会转换成横屏，但是会比 BRTC_GSENSOR_MODE_UIAUTOLAYOUT 小一个直角；
         * 对称的，如果你的 UI 锁定了竖屏展示，而对方是横屏观看，就会转换成竖屏，但是会比 BRTC_GSENSOR_MODE_UIAUTOLAYOUT 大一个直角
         */
        BRTC_GSENSOR_MODE_UIFIXLAYOUT
    }

    /**
     * 2.15 当前用户加入房间的网络状态
     **/
    public enum BRTCStreamState {
        /**
         * These states carry no ids, so only their declaration order (ordinal) distinguishes them
         * numerically, and reordering them changes those ordinals.
         */
        Inited,
        Connecting,
        Failed,
        Disconnected,
        Connected,
        Closed
    }

    public static class BRTCVolumeInfo {
        public String userId;  //发音者所在的userId
        public int volume;    //本地音量和远程音量的范围：0 - 100 (0: 静音，100：音量)

        /**
         * Copies both values without range checks, so a volume outside 0–100 is stored as given.
         */
        public BRTCVolumeInfo(String userId, int volume) {
            this.userId = userId;
            this.volume = volume;
        }
    }
}
