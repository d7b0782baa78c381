/*
 * Holds the SDK's error codes as int constants. 0 means success and -1 means an unknown failure.
 * Codes are grouped by their leading digits: -2xxx for account and token problems on room entry,
 * -13xx for camera, microphone, speaker and screen-capture devices, -33xx for room entry and
 * reconnection, -7001 for a stopped screen share and -100013 for a suspended room service. The
 * class has only constants and no methods, so callers compare codes as plain ints.
 */
package org.jaltavia.sdk;

/**
 * Declaration order is not numeric order. BRTC_ERR_ENTER_ROOM_PARAM_NULL (-3316) sits between
 * -3301 and -3302, and the device codes jump from -1302 to -1308. A new code must therefore be
 * checked against every existing value, not just its neighbours, to stay unique.
 */
public class BRTCAVError {
    /** 未知错误 */
    public static final int BRTC_ERR_UNKNOWN                    = -1;
    /** 空错误，代表执行成功 */
    public static final int BRTC_ERR_NULL                       = 0;

    // 特征码 -2 开头的，属于 “账号相关” 的错误码。
    /** 请求进房时使用的 UserToken 失效，请重新登录获取 */
    public static final int BRTC_ERR_INVALID_USER_TOKEN         = -2001;
    /** 请求进房时 HTTP 请求出错 */
    public static final int BRTC_ERR_HTTP_ERROR                 = -2002;
    /** 请求进房时，服务端返回的 token 为空 */
    public static final int BRTC_ERR_GET_TOKEN_NULL             = -2003;

    // 特征码 -13 开头的，属于 “音视频设备” 相关的错误码。
    /** 打开摄像头失败 */
    public static final int BRTC_ERR_CAMERA_START_FAIL          = -1301;
    /** 开启麦克风失败 */
    public static final int BRTC_ERR_MIC_START_FAIL             = -1302;
    /** 屏幕分享启动失败 */
    public static final int BRTC_ERR_SCREEN_CAPTURE_START_FAIL  = -1308;
    /** 不支持的屏幕分享方式 */
    public static final int BRTC_ERR_SCREEN_CAPTURE_UNSURPORT   = -1309;
    /** 摄像头没权限 */
    public static final int BRTC_ERR_CAMERA_NOT_AUTHORIZED      = -1314;
    /** 摄像头设置参数失败 */
    public static final int BRTC_ERR_CAMERA_SET_PARAM_FAIL      = -1315;
    /** 摄像头被占用 */
    public static final int BRTC_ERR_CAMERA_OCCUPY              = -1316;
    /** 麦克风没有权限 */
    public static final int BRTC_ERR_MIC_NOT_AUTHORIZED         = -1317;
    /** 麦克风设置参数失败 */
    public static final int BRTC_ERR_MIC_SET_PARAM_FAIL         = -1318;
    /** 麦克风被占用 */
    public static final int BRTC_ERR_MIC_OCCUPY                 = -1319;
    /** 麦克风停止失败 */
    public static final int BRTC_ERR_MIC_STOP_FAIL              = -1320;
    /** 扬声器启动失败 */
    public static final int BRTC_ERR_SPEAKER_START_FAIL         = -1321;
    /** 扬声器设置参数失败 */
    public static final int BRTC_ERR_SPEAKER_SET_PARAM_FAIL     = -1322;
    /** 扬声器停止失败 */
    public static final int BRTC_ERR_SPEAKER_STOP_FAIL          = -1323;

    // 特征码 -33 开头的，属于 “房间相关” 的错误码。
    /** 进房失败 */
    public static final int BRTC_ERR_ROOM_ENTER_FAIL            = -3301;
    /** 进房参数为空 */
    public static final int BRTC_ERR_ENTER_ROOM_PARAM_NULL      = -3316;
    /** 房间错误 */
    public static final int BRTC_ERR_ROOM_ERROR                 = -3302;
    /** 请求进房超时 */
    public static final int BRTC_ERR_ROOM_REQUEST_ENTER_ROOM_TIMEOUT = -3308;
    /** 重连失败 */
    public static final int BRTC_ERR_ROOM_RECONNECT_FAILED      = -3309;
    /** SDKAppID 错误 */
    public static final int BRTC_ERR_SDK_APPID_INVALID          = -3317;
    /** 房间号错误 */
    public static final int BRTC_ERR_ROOM_ID_INVALID            = -3318;
    /** userId 错误 */
    public static final int BRTC_ERR_USER_ID_INVALID            = -3319;
    /** 用户签名错误 */
    public static final int BRTC_ERR_USER_SIG_INVALID           = -3320;

    // 屏幕分享停止
    /** 屏幕分享停止 */
    public static final int BRTC_ERR_SCREEN_CAPTURE_STOPPED     = -7001;

    // 服务端错误
    /** 房间服务停服阶段 */
    public static final int BRTC_ERR_SERVER_INFO_SERVICE_SUSPENDED = -100013;
}
