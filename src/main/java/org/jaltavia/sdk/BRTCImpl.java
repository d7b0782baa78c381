/*
 * Exposes one process-wide real-time audio/video object that checks or converts caller arguments
 * and forwards each call to a single BRTCAdapter created on first use. sharedInstance builds the
 * instance under a lock and publishes it only after init has created the adapter.
 * destroySharedInstance destroys that adapter and clears the static reference. After that, calls
 * through a reference still held do nothing or return -1, null or false. Most methods log, check
 * the adapter for null and delegate, and sendCustomCmdMsg keeps per-instance rate-limit state
 * across calls.
 */
package org.jaltavia.sdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.baijiayun.utils.BRTCLogListener;
import com.baijiayun.utils.LogUtil;

import org.jaltavia.sdk.adapter.BRTCAdapter;
import org.jaltavia.sdk.model.input.BRTCScreenShareConfig;
import org.jaltavia.sdk.model.input.BRTCSendVideoConfig;

/**
 * @brief 实时音视频核心类，负责各种音视频功能相关的操作
 */
public class BRTCImpl extends BRTC{
    private static final String TAG = "BRTC-root";

    /**
     * Volatile so that a thread which sees a non-null value at the unlocked check in
     * sharedInstance also sees the instance fully built, with its adapter already set by init.
     */
    private static volatile BRTCImpl brtc = null;
    /**
     * Guards both creation in sharedInstance and teardown in destroySharedInstance, so the two
     * cannot interleave on the static reference.
     */
    private static final Object brtcLock = new Object();
    /**
     * Set once by init and nulled by destroySharedInstance; every public method checks it before
     * use, so a destroyed instance turns into no-ops and sentinel return values.
     */
    private BRTCAdapter brtcAdapter;

    /**
     * 用于统计1秒内的发送个数
     */
    private long startMills;
    /**
     * Packets accepted by sendCustomCmdMsg in the current window; together with startMills (window
     * start in epoch milliseconds, 0 meaning no window opened yet) and dataSize it carries state
     * between calls.
     */
    private int count;
    /**
     * 用于计算1秒包大小的总和
     */
    private long dataSize;

    /**
     * The context is used only when the instance is first created; later calls ignore it and
     * return the existing object, even if a different context is passed.
     */
    public static BRTCImpl sharedInstance(Context context) {
        // The unlocked check lets calls after the first skip the lock entirely.
        if (brtc == null) {
            synchronized (brtcLock) {
                // Checked again under the lock so that two threads that both passed the first
                // check still create only one instance and one adapter.
                if (brtc == null) {
                    // Published only once init has set the adapter.
                    BRTCImpl instance = new BRTCImpl();
                    instance.init(context);
                    // Assigned only after init so no other thread can obtain an instance whose
                    // adapter is still null.
                    brtc = instance;
                    LogUtil.i(TAG, "init a new brtc instance");
                }
            }
        }
        return brtc;
    }

    /**
     * The adapter is destroyed before the static reference is cleared; the next sharedInstance
     * call then builds a fresh instance with a new adapter.
     */
    public static void destroySharedInstance() {
        synchronized (brtcLock) {
            if (null != brtc) {
                if (brtc.brtcAdapter != null) {
                    brtc.brtcAdapter.destroy();
                    brtc.brtcAdapter = null;
                }
                brtc = null;
            }
        }
    }

    /**
     * Creates the adapter only if none exists yet; it is called once per instance, from
     * sharedInstance, before the instance is published.
     */
    private void init(Context context) {
        if (brtcAdapter == null) {
            brtcAdapter = new BRTCAdapter(context);
        }
        LogUtil.i(TAG, "init with adapter:" + brtcAdapter);
    }

    /**
     * ***********************************通用的房间操作相关接口***********************************
     */

    /**
     * @brief 进入房间
     *
     * 参数不合法时只打印错误日志，不会进房
     *
     * @param params 进房参数
     */
    @Override
    public void enterRoom(BRTCDef.BRTCParams params) {
        LogUtil.i(TAG, "joinRoom with " + params);
        // Rejects null params, an appId that is a negative integer with a nonzero digit (for
        // example "-12"; "-0" and "12" pass), a roomId that is not all digits with at least one
        // nonzero digit ("007" passes, "0" or "" fail), a userId of 0 or less, and a sign made
        // only of an optional minus and digits ("12345" fails). A null appId, roomId, user or sign
        // is not checked first and throws NullPointerException at the matches or getUserId call.
        if (params == null || (params.appId.matches("^-[0-9]*[1-9][0-9]*$")) ||
                !(params.roomId.matches("^[0-9]*[1-9][0-9]*$")) || params.user.getUserId() <= 0 ||
                params.sign.matches("^-?\\d+$")) {
            LogUtil.e(TAG, "Invalid join room parameters");
            return;
        }
        // Invalid parameters are logged as an error, but a missing adapter returns without any
        // error log.
        if (null != brtcAdapter) {
            brtcAdapter.joinRoom(params);
        }
    }

    /**
     * @brief 退出房间
     */
    @Override
    public void exitRoom() {
        LogUtil.i(TAG, "leaveRoom");
        if (null != brtcAdapter) {
            brtcAdapter.leaveRoom();
        }
    }

    /**
     * @brief 设置事件回调
     * BRTC 通过 \p BRTCListener 中的事件来获取通知
     *
     * @param listener 事件回调
     */
    @Override
    public void setListener(BRTCListener listener) {
        // A null listener is ignored, so passing null does not replace a listener that was set
        // earlier.
        if (null == brtcAdapter || null == listener) {
            return;
        } else {
            LogUtil.i(TAG, "setListener: " + listener.hashCode());
            brtcAdapter.setListener(listener);
        }
    }

    /**
     * ***********************************音频相关接口***********************************
     */

    /**
     * @brief 开始上行本地音频
     *
     * @param quality 音质，请参考 \p BRTCAudioQuality
     */
    @Override
    public void startLocalAudio(BRTCDef.BRTCAudioQuality quality) {
        LogUtil.i(TAG, "startLocalAudio:" + quality);
        if (brtcAdapter == null) return;
        brtcAdapter.startLocalAudio(quality);
    }

    /**
     * @brief 停止上行本地音频
     */
    @Override
    public void stopLocalAudio() {
        LogUtil.i(TAG, "stopLocalAudio");
        if (brtcAdapter == null) return;
        brtcAdapter.stopLocalAudio();
    }

    /**
     * @brief 静音本地音频
     *
     * @param mute true:静音；false:取消静音
     */
    @Override
    public void muteLocalAudio(boolean mute) {
        LogUtil.i(TAG, "muteLocalAudio:" + mute);
        if (brtcAdapter == null) return;
        brtcAdapter.muteLocalAudio(mute);
    }

    /**
     * @brief 静音某一路远端音频
     *
     * @param userId 用户 ID
     * @param mute true:静音；false:取消静音
     */
    @Override
    public void muteRemoteAudio(String userId, boolean mute) {
        // Logged through android.util.Log directly rather than LogUtil, unlike most methods here.
        Log.v(TAG, "muteRemoteAudio(userId:" + userId + ", mute:" + mute + ")");
        if (brtcAdapter == null) return;
        brtcAdapter.muteRemoteAudio(userId, mute);
    }
    @Override
    public void muteAllRemoteAudio(boolean mute) {
        LogUtil.i(TAG, "muteAllRemoteAudio:" + mute);
        if (brtcAdapter == null) return;
        brtcAdapter.muteAllRemoteAudio(mute);
    }

    /**
     * @brief 设置某一路音频的播放音量
     *
     * @param userId 用户 ID
     * @param volume    音量大小
     */
    @Override
    public void setRemoteAudioVolume(String userId, int volume) {
        Log.v(TAG, "setRemoteAudioVolume(userId:" + userId + ", volume:" + volume + ")");
        if (brtcAdapter == null) return;
        brtcAdapter.setRemoteAudioVolume(userId, volume);
    }

    /**
     * ***********************************视频相关接口***********************************
     */

    /**
     * @brief 设置视频编码器相关参数
     *
     * @note 该设置决定远端用户看到的画面质量
     *
     * @param param 视频编码参数，详见 \p BRTCVideoEncParam 定义
     */
    @Override
    public void setVideoEncoderParam(BRTCDef.BRTCVideoEncParam param) {
        LogUtil.i(TAG, "setVideoEncoderParam:" + param);
        if (null == brtcAdapter || null == param) {
            return;
        }
        // Copies bandWidth into bitrate, width and height into resolution, and fps into frameRate.
        // A resolutionMode that is neither portrait nor landscape, null included, leaves
        // orientationMode at the value BRTCSendVideoConfig starts with.
        BRTCSendVideoConfig config = new BRTCSendVideoConfig();
        config.bitrate = param.bandWidth;
        config.resolution.width = param.width;
        config.resolution.height = param.height;
        config.frameRate = param.fps;
        if (BRTCDef.BRTCVideoResolutionMode.BRTCVideoResolutionModePortrait == param.resolutionMode) {
            config.orientationMode = BRTCSendVideoConfig.ORIENTATION_MODE.ORIENTATION_MODE_PORTRAIT;
        } else if (BRTCDef.BRTCVideoResolutionMode.BRTCVideoResolutionModeLandscape == param.resolutionMode) {
            config.orientationMode = BRTCSendVideoConfig.ORIENTATION_MODE.ORIENTATION_MODE_LANDSACPE;
        }
        brtcAdapter.setVideoEncoderParam (config);
    }

    /**
     * @brief 启动本地视频的图像预览
     *
     * @param frontCamera true 前置摄像头，false后置摄像头
     * @param canvas 承载视频画面的控件
     */
    @Override
    public void startLocalPreview(boolean frontCamera, BRTCVideoView canvas) {
        LogUtil.i(TAG, "startLocalPreview, canvas=" + canvas);
        // A null canvas is ignored rather than forwarded, so a preview cannot be started without a
        // view.
        if (null == brtcAdapter || null == canvas) {
            return;
        }
        brtcAdapter.startLocalPreview(frontCamera, canvas);
    }

    /**
     * @brief 关闭本地视频的图像采集和预览
     */
    @Override
    public void stopLocalPreview() {
        LogUtil.i(TAG, "stopLocalPreview");
        if (null == brtcAdapter) {
            return;
        }
        brtcAdapter.stopLocalPreview();
    }

    /**
     * @brief 启动远程用户的图像
     *
     * @param userId 用户 ID
     * @param streamType 视频流类型
     * @param renderView 承载视频画面的控件
     *
     */
    @Override
    public void startRemoteView(String userId, BRTCDef.BRTCVideoStreamType streamType, BRTCVideoView renderView) {
        LogUtil.i(TAG, "startRemoteView, userId=" + userId + ", canvas=" + renderView);
        if (null == brtcAdapter || null == renderView) {
            return;
        }
        // The stream type crosses to the adapter as its enum ordinal, so the adapter's meaning
        // depends on the declaration order of BRTCVideoStreamType; a null streamType throws
        // NullPointerException here.
        brtcAdapter.startRemoteView(userId, streamType.ordinal(), renderView);
    }

    /**
     * @brief 设置本地视频的渲染模式
     *
     * @param params 包含渲染模式、渲染方向
     */
    @Override
    public void setLocalRenderParams(BRTCDef.BRTCRenderParams params) {
        if (null == brtcAdapter || null == params) {
            return;
        }
        // Starts at Fill, so any fillMode other than Fit, null included, ends up as Fill. Rotation
        // is then sent as its ordinal, which requires params.rotation to be non-null.
        BRTCDef.BRTCVideoFillMode fillMode = BRTCDef.BRTCVideoFillMode.BRTCVideoFillMode_Fill;
        if (params.fillMode == BRTCDef.BRTCVideoFillMode.BRTCVideoFillMode_Fill) {
            fillMode = BRTCDef.BRTCVideoFillMode.BRTCVideoFillMode_Fill;
        } else if (params.fillMode == BRTCDef.BRTCVideoFillMode.BRTCVideoFillMode_Fit) {
            fillMode = BRTCDef.BRTCVideoFillMode.BRTCVideoFillMode_Fit;
        }
        brtcAdapter.setLocalRenderMode(fillMode);
        brtcAdapter.setLocalViewRotation(params.rotation.ordinal());
    }

    @Override
    public void setRemoteRenderParams(String userId, BRTCDef.BRTCVideoStreamType streamType, BRTCDef.BRTCRenderParams params) {
        // Only the adapter is checked here; params is read directly, so a null params throws
        // NullPointerException. Unlike startRemoteView, the stream type goes to the mirror setting
        // as the enum itself rather than its ordinal.
        if (null == brtcAdapter) {
            return;
        }
        BRTCDef.BRTCVideoFillMode fillMode = BRTCDef.BRTCVideoFillMode.BRTCVideoFillMode_Fill;
        if (params.fillMode == BRTCDef.BRTCVideoFillMode.BRTCVideoFillMode_Fill) {
            fillMode = BRTCDef.BRTCVideoFillMode.BRTCVideoFillMode_Fill;
        } else if (params.fillMode == BRTCDef.BRTCVideoFillMode.BRTCVideoFillMode_Fit) {
            fillMode = BRTCDef.BRTCVideoFillMode.BRTCVideoFillMode_Fit;
        }
        brtcAdapter.setRemoteRenderMode(userId, fillMode);
        brtcAdapter.setRemoteViewRotation(userId, params.rotation.ordinal());
        brtcAdapter.setRemoteViewMirror(userId, streamType, params.mirrorType);
    }


    /**
     * @brief 更新远端图像
     *
     * @param userId 用户 ID
     * @param canvas 承载视频画面的 View 控件
     * @param type 视频流类型
     */
    @Override
    public void updateRemoteView(String userId, BRTCVideoView canvas, BRTCDef.BRTCVideoStreamType type) {
        LogUtil.i(TAG, "updateRemoteView, userId:" + userId + ", canvas:" + canvas + ", type:" + type);
        if (null == brtcAdapter) {
            return;
        }
        // Canvas and type are forwarded without null checks, and type is passed as the enum, not
        // as an ordinal as in startRemoteView and stopRemoteView.
        brtcAdapter.updateRemoteView(userId, canvas, type);
    }

    /**
     * @brief 停止远端图像的显示
     *
     * @param userId 用户 ID
     * @param streamType 视频流类型，主流还是辅流
     *
     */
    @Override
    public void stopRemoteView(String userId, BRTCDef.BRTCVideoStreamType streamType) {
        LogUtil.i(TAG, "stopRemoteView, userId:" + userId);
        if (null == brtcAdapter) {
            return;
        }
        // Uses the same ordinal encoding of the stream type as startRemoteView.
        brtcAdapter.stopRemoteView(userId, streamType.ordinal());
    }

    @Override
    public void muteLocalVideo(boolean mute) {
        LogUtil.i(TAG, "muteLocalVideo:" + mute);
        if (null == brtcAdapter) {
            return;
        }
        brtcAdapter.muteLocalVideo(mute);
    }

    /**
     * @brief 暂停/恢复订阅远端视频流
     *
     * @param userId 用户ID
     * @param mute true:暂停；false:恢复
     */
    @Override
    public void muteRemoteVideoStream(String userId, boolean mute) {
        LogUtil.i(TAG, "muteRemoteVideoStream, userId:" + userId + ", mute:" + mute);
        if (null == brtcAdapter) {
            return;
        }
        brtcAdapter.muteRemoteVideoStream(userId, mute);
    }

    /**
     * @brief 停止接收所有远端视频流
     *
     * @param mute true，不再接收任何视频，false,可以接收远端视频流
     */
    @Override
    public void muteAllRemoteVideoStreams(boolean mute) {
        LogUtil.i(TAG, "muteAllRemoteVideoStreams, mute:" + mute);
        if (null == brtcAdapter) {
            return;
        }
        brtcAdapter.muteAllRemoteVideoStreams(mute);
    }

    /**
     * @brief 开启大小流功能
     *
     * @param enable  true, 开启大小视频编码器，false, 仅仅开启大流
     * @param smallVideoParam 小视频编码器的参数
     *
     * @return int，未初始化时返回 -1
     */
    @Override
    public int enableEncSmallVideoStream(boolean enable, BRTCDef.BRTCVideoEncParam smallVideoParam) {
        LogUtil.i(TAG, "enableEncSmallVideoStream, enable:" + enable + ", config:" + smallVideoParam);
        if (null == brtcAdapter) {
            return -1;
        }
        // Only bitrate, resolution and frame rate are copied for the small stream; resolutionMode
        // is not mapped, and smallVideoParam is read without a null check.
        BRTCSendVideoConfig smallConfig = new BRTCSendVideoConfig();
        smallConfig.bitrate = smallVideoParam.bandWidth;
        smallConfig.resolution.width = smallVideoParam.width;
        smallConfig.resolution.height = smallVideoParam.height;
        smallConfig.frameRate = smallVideoParam.fps;
        return brtcAdapter.enableEncSmallVideoStream(enable, smallConfig);
    }

    /**
     * @brief 选择订阅大小流
     *
     * @param userId 用户 ID
     * @param type 大小流类型，请参考 BRTCVideoStreamType
     *
     * @return int，未初始化时返回 -1
     */
    @Override
    public int setRemoteVideoStreamType(String userId, BRTCDef.BRTCVideoStreamType type) {
        LogUtil.i(TAG, "setRemoteVideoStreamType, userId:" + userId + ", type:" + type);
        if (null == brtcAdapter) {
            return -1;
        }
        return brtcAdapter.setRemoteVideoStreamType(userId, type);
    }

    /**
     * @brief 设置网络质量控制参数
     *
     * @param param 网络质量控制参数
     */
    @Override
    public void setNetworkQosParam(BRTCDef.BRTCNetworkQosParam param) {
        LogUtil.i(TAG, "setNetworkQosParam, param=" + param);
        if (null == brtcAdapter) {
            return;
        }
        brtcAdapter.setNetworkQosParam(param);
    }

    /**
     * @brief 截取视频画面
     *
     * @param userId 用户 ID
     * @param listener 截图结果回调
     */
    @Override
    public void snapShotVideo(String userId, BRTCDef.BRTCVideoStreamType streamType, final BRTCListener.BRTCSnapShotListener listener) {
        if (null == brtcAdapter) {
            return;
        }
        // The streamType argument is not forwarded; the adapter receives only the user ID and the
        // listener.
        brtcAdapter.snapShotVideo(userId, listener);
    }

    /**
     * @brief 设置当前的音频路由
     *
     * @param route 0：扬声器，1：听筒
     */
    @Override
    public void setAudioRoute (int route) {
        LogUtil.i(TAG, "setAudioRoute:" + route);
        if (null == brtcAdapter) {
            return;
        }
        // Maps 0 to speakerphone and 1 to earpiece; any other value, such as 2 or -1, falls back
        // to speakerphone instead of being rejected.
        BRTCDef.BRTCAudioRoute audioRoute = BRTCDef.BRTCAudioRoute.BRTCAudioModeSpeakerphone;
        if (route == 0) {
            audioRoute = BRTCDef.BRTCAudioRoute.BRTCAudioModeSpeakerphone;
        } else if (route == 1) {
            audioRoute = BRTCDef.BRTCAudioRoute.BRTCAudioModeEarpiece;
        }
        brtcAdapter.setAudioRoute(audioRoute);
    }

    /**
     * @brief 设置系统音量类型
     *
     * @param type 系统音量类型
     */
    @Override
    public void setSystemVolumeType(BRTCDef.BRTCSystemVolumeType type) {
        LogUtil.i(TAG, "setSystemVolumeType:" + type);
        if (null == brtcAdapter) {
            return;
        }
        brtcAdapter.setSystemVolumeType(type);
    }

    /**
     * @brief 启用音量大小回调
     *
     * @param interval 回调时间间隔, 单位毫秒
     */
    @Override
    public void enableAudioVolumeEvaluation(int interval) {
        LogUtil.i(TAG, "enableAudioVolumeEvaluation:" + interval);
        if (null == brtcAdapter) {
            return;
        }
        brtcAdapter.enableAudioVolumeEvaluation(interval);
    }

    @Override
    public int getAudioCaptureVolume() {
        // -1 marks the missing-adapter case; otherwise the adapter's value is returned unchanged.
        if (null == brtcAdapter) {
            return -1;
        }
        return brtcAdapter.getAudioCaptureVolume();
    }

    @Override
    public void setAudioCaptureVolume(int volume) {
        LogUtil.i(TAG, "setAudioCaptureVolume:" + volume);
        if (null == brtcAdapter) {
            return;
        }
        brtcAdapter.setAudioCaptureVolume(volume);
    }

    @Override
    public int getAudioPlayoutVolume() {
        if (null == brtcAdapter) {
            return -1;
        }
        return brtcAdapter.getAudioPlayoutVolume();
    }

    @Override
    public void setAudioPlayoutVolume(int volume) {
        LogUtil.i(TAG, "setAudioPlayoutVolume:" + volume);
        if (null == brtcAdapter) {
            return;
        }
        brtcAdapter.setAudioPlayoutVolume(volume);
    }

    /**
     * @brief 获取 SDK 版本信息
     *
     */
    @Override
    public String getSDKVersion() {
        // Returns null without an adapter; with one, the result is the fixed string below and does
        // not come from the adapter.
        if (null == brtcAdapter) {
            return null;
        }
        return "1.0.9";
    }

    /**
     * @Brief 控制是否输出日志到 logcat
     */
    @Override
    public void setConsoleEnabled(boolean enabled) {
        // Needs no adapter: the setting goes straight to LogUtil, so it can be applied before
        // sharedInstance or after destroySharedInstance.
        Log.i(TAG, "setConsoleEnabled:" + enabled);
        LogUtil.setOut2logcat(enabled);
    }
    /**
     * @brief 设置 Log 输出级别
     *
     * @param level 取值请参考 \p BRTCLogLevel
     */
    @Override
    public void setLogLevel(BRTCDef.BRTCLogLevel level) {
        Log.i(TAG, "setLogLevel:" + level);
        // Unlike the console, directory and listener settings, which go to LogUtil, the level is
        // handed to the adapter and has no effect while no adapter exists.
        if (null !=  brtcAdapter) {
            brtcAdapter.setLogLevel(level);
        }
    }

    /**
     * @brief 设置 Log 信息的本地存储目录
     *
     * @param path 本地日志存储目录
     */
    @Override
    public void setLogDirPath(String path) {
        Log.i(TAG, "setLogDirPath:" + path);
        // Goes to LogUtil without touching the adapter, so it can be set before the instance
        // exists.
        LogUtil.setLogDirPath(path);
    }

    /**
     * @brief 设置日志回调
     *
     * @param listener 日志回调
     */
    @Override
    public void setLogListener(BRTCLogListener listener) {
        // The listener is passed to LogUtil without a null check and without needing an adapter.
        LogUtil.setBRTCLogListener(listener);
    }

    /**
     * @brief 设置编码画面是否镜像
     *
     * @param mirror 是否镜像
     */
    @Override
    public void setVideoEncoderMirror (boolean mirror) {
        LogUtil.i(TAG, "setVideoEncoderMirror, mirror=" + mirror);
        if (null == brtcAdapter) {
            return;
        }
        brtcAdapter.setVideoEncoderMirror(mirror);
    }
    /**
     * @brief 设置视频编码的旋转角度
     *
     * @param rotation 旋转角度
     */
    @Override
    public void setVideoEncoderRotation (BRTCDef.BRTCVideoRotation rotation) {
        LogUtil.i(TAG, "setVideoEncoderRotation, rotation=" + rotation);
        if (null == brtcAdapter) {
            return;
        }
        brtcAdapter.setVideoEncoderRotation(rotation);
    }

    /**
     * @brief 关闭摄像头时，设置一张占位图片
     *
     * @param bgimg 占位图片
     * @param fps 帧率
     */
    @Override
    public void setVideoMuteImage(Bitmap bgimg, int fps) {
        // Only the presence of the bitmap is logged, not its contents; bgimg and fps go to the
        // adapter unchecked.
        LogUtil.i(TAG, "setVideoMuteImage, has image:" + (bgimg != null));
        if (null == brtcAdapter) {
            return;
        }
        brtcAdapter.setVideoMuteImage(bgimg, fps);
    }

    /**
     * @brief 启动(本地)屏幕采集
     *
     * 编码参数不完整时直接返回
     *
     * @param videoConfig 视频编码参数
     * @param shareConfig 屏幕分享参数
     */
    @Override
    public void startScreenCapture(BRTCDef.BRTCVideoEncParam videoConfig, BRTCDef.BRTCScreenShareParams shareConfig) {
        LogUtil.i(TAG, "startScreenCapture, video_config=" + videoConfig + ", share_config=" + shareConfig);
        if (null == brtcAdapter) {
            return;
        }
        // Any width, height, bandWidth or fps of 0 or less, or a null resolutionMode, returns
        // silently. For example, 1280x720 at 15 fps with bandWidth 0 is rejected. resolutionMode
        // must be set even though it is not copied into sendConfig below.
        if (null == videoConfig || videoConfig.width <= 0 || videoConfig.height <= 0 || videoConfig.bandWidth <= 0 || videoConfig.fps <= 0 || videoConfig.resolutionMode == null) {
            return;
        }
        BRTCSendVideoConfig sendConfig = new BRTCSendVideoConfig();
        sendConfig.bitrate = videoConfig.bandWidth;
        sendConfig.resolution.width = videoConfig.width;
        sendConfig.resolution.height = videoConfig.height;
        sendConfig.frameRate = videoConfig.fps;
        BRTCScreenShareConfig config = new BRTCScreenShareConfig();
        // Only floatingView is taken from shareConfig, which is not null-checked, so a null
        // shareConfig throws NullPointerException here.
        config.floatingView = shareConfig.floatingView;
        brtcAdapter.startScreenCapture(sendConfig, config);
    }

    /**
     * @brief 停止屏幕采集
     */
    @Override
    public void stopScreenCapture() {
        LogUtil.i(TAG, "stopScreenCapture");
        if (null == brtcAdapter) {
            return;
        }
        brtcAdapter.stopScreenCapture();
    }

    /**
     * @brief 暂停屏幕数据采集
     */
    @Override
    public void pauseScreenCapture() {
        LogUtil.i(TAG, "pauseScreenCapture");
        if (null == brtcAdapter) {
            return;
        }
        brtcAdapter.pauseScreenCapture();
    }

    /**
     * @brief 恢复屏幕分享
     */
    @Override
    public void resumeScreenCapture() {
        LogUtil.i(TAG, "resumeScreenCapture");
        if (null == brtcAdapter) {
            return;
        }
        brtcAdapter.resumeScreenCapture();
    }

    /**
     * @brief 调用实验性API接口
     */
    @Override
    public void callExperimentalAPI(String jsonStr) {
        LogUtil.i(TAG, "callExperimentalAPI:" + jsonStr);
        if (brtcAdapter != null){
            // The JSON string is handed to the adapter as is; nothing here parses or validates it.
            brtcAdapter.setExtraParameters(jsonStr);
        }
    }

    /**
     * @brief 发送 SEI 消息
     *
     * @return 发送结果；未初始化时返回 false
     */
    @Override
    public boolean sendSEIMsg(byte[] data, int repeatCount) {
        // Concatenating the array logs its type and identity hash, not its bytes, so the log line
        // stays short whatever the payload size.
        LogUtil.v(TAG, "sendSEIMsg, data =" + data + ", repeat=" + repeatCount);
        if (null != brtcAdapter) {
            return brtcAdapter.sendSEIMsg(data, repeatCount);
        }
        return false;
    }

    /**
     * @brief 发送自定义指令
     *
     * @param cmdID 指令 ID，范围：1-10
     * @param data 发送的数据，不超过 1000 字节
     * @param reliable 是否可靠
     * @param ordered 是否有序
     *
     * @note 1 秒内最多 30 个包，总大小不超过 8000 字节
     *
     * @return false 消息发送失败
     */
    @Override
    public boolean sendCustomCmdMsg(int cmdID, byte[] data, boolean reliable, boolean ordered) {
        LogUtil.d(TAG, "sendCustomCmdMsg: cmdID: " + cmdID
                + ", data:" + data
                + ", reliable:" + reliable
                + ", ordered:" + ordered);
        // cmdID must lie in 1 to 10 inclusive; data must be non-null, since data.length is read
        // next, and at most 1000 bytes, so 1000 passes and 1001 fails.
        if (cmdID < 1 || cmdID > 10) {
            return false;
        }

        if (data.length > 1000) {
            return false;
        }

        //如果触发1秒钟上限，那么直接返回
        long nowMills = System.currentTimeMillis();
        // Fixed window opened by its first packet, not a sliding one. Example: the first packet at
        // t=5000 with 400 bytes sets startMills=5000, count=1, dataSize=400. Later packets up to
        // and including t=6000 share that window, and the first packet after t=6000 opens a new
        // one.
        if (startMills == 0 || nowMills > startMills + 1000) {
            startMills = nowMills;
            count = 1;
            dataSize = data.length;
        } else if (nowMills <= startMills + 1000) {
            if (count >= 30) {
                return false;
            }

            if (dataSize + data.length > 8 * 1000) {
                return false;
            }

            count++;
            dataSize += data.length;
        }

        // Count and size were already added above, so a packet still uses up quota when no adapter
        // exists or the adapter reports failure.
        if (brtcAdapter != null) {
            return brtcAdapter.sendCustomCmdMsg(cmdID, data, reliable, ordered);
        }
        return false;
    }

    @Override
    public BRTCBeautyManager getBeautyManager() {
        // Returns null when no adapter exists, so callers must check the result before use.
        if (brtcAdapter != null) {
            return brtcAdapter.getBeautyManager();
        }
        return null;
    }

    /**
     * @brief 设置水印
     */
    @Override
    public void setWatermark(Bitmap image, int streamType, float x, float y, float width) {
        // All watermark arguments go to the adapter unchecked; streamType here is a plain int, not
        // the BRTCVideoStreamType enum.
        if (brtcAdapter != null) {
            brtcAdapter.setWatermark(image, streamType, x, y, width);
        }
    }

    /**
     * @brief 获取设备管理模块(BRTCDeviceManager)
     */
    @Override
    public BRTCDeviceManager getDeviceManager() {
        // Same null-on-missing-adapter contract as getBeautyManager.
        if (brtcAdapter != null) {
            return brtcAdapter.getDeviceManager();
        }
        return null;
    }

    /**
     * @brief 开启自定义视频预处理
     *
     * 处理结果通过 {@link BRTCListener.BRTCVideoFrameListener} 回调。
     */
    @Override
    public int setLocalVideoProcessListener(int pixelFormat, int bufferType, BRTCListener.BRTCVideoFrameListener listener) {
        // -1 signals that no adapter exists; otherwise the adapter's own return code is passed
        // back.
        if (brtcAdapter != null) {
            return brtcAdapter.setLocalVideoProcessListener(pixelFormat, bufferType,  listener);
        }
        return -1;
    }

    /*
     * 重力感应模式
     */
    @Override
    public void setGSensorMode(BRTCDef.BRTCGSensorMode mode) {
        // Forwarded without logging or a null check on mode.
        if (brtcAdapter != null) {
            brtcAdapter.setGSensorMode(mode);
        }
    }
}
