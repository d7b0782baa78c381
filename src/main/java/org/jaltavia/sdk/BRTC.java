package org.jaltavia.sdk;

import android.content.Context;
import android.graphics.Bitmap;

import com.baijiayun.utils.BRTCLogListener;

/**
 * 组件外接口，使用组件的第一个类
 */
public abstract class BRTC {
    /**
     * 获取单例对象
     */
    public static BRTC sharedInstance(Context context) {
        // This class has no fields; the instance comes from BRTCImpl and callers only ever hold it
        // as a BRTC. The declared signatures are not uniform. updateRemoteView takes the view
        // before the stream type, which is the reverse of startRemoteView. setWatermark takes
        // streamType as a plain int, not BRTCVideoStreamType. setAudioRoute here takes an int,
        // while BRTCDeviceManager.setAudioRoute takes BRTCAudioRoute. Besides the getters, only
        // enableEncSmallVideoStream, setRemoteVideoStreamType and setLocalVideoProcessListener
        // return an int, and only sendSEIMsg and sendCustomCmdMsg return a boolean; every other
        // call returns nothing.
        return BRTCImpl.sharedInstance(context);
    }

    /**
     * 销毁单例对象
     */
    public static void destroySharedInstance() {
        // Teardown is also left to BRTCImpl. This class keeps no reference of its own, so a BRTC
        // returned by an earlier sharedInstance call stays in the caller's variable and is not
        // cleared by this method.
        BRTCImpl.destroySharedInstance();
    }

    /**
     * 设置回调
     *
     * @param listener 回调接口
     */
    public abstract void setListener(BRTCListener listener);

    /**
     * 进入房间（必须调用）
     *
     * @param param 进入房间所需的相关参数
     */
    public abstract void enterRoom(BRTCDef.BRTCParams param);

    /**
     * 退出房间
     */
    public abstract void exitRoom();

    /**
     * 设置网络质量控制方案
     *
     * @param qosParam 网络流控相关参数，包括 QoS 偏好和调控方案
     */
    public abstract void setNetworkQosParam(BRTCDef.BRTCNetworkQosParam qosParam);

    /**
     * 开启本地音频的采集和上行
     */
    public abstract void startLocalAudio(BRTCDef.BRTCAudioQuality quality);

    /**
     * 关闭本地音频的采集和上行
     */
    public abstract void stopLocalAudio();

    /**
     * 静音本地的音频
     *
     * @param mute true：静音；false：取消静音
     */
    public abstract void muteLocalAudio(boolean mute);

    /**
     * 设置本地视频预览 View
     *
     * @param frontCamera 是否开启前置摄像头
     * @param videoView 本地视频预览 View
     */
    public abstract void startLocalPreview(boolean frontCamera, BRTCVideoView videoView);

    /**
     * 停止本地视频采集及预览
     */
    public abstract void stopLocalPreview();

    /**
     * 显示/隐藏本地视频的预览画面
     *
     * @param mute true：隐藏；false：显示
     */
    public abstract void muteLocalVideo(boolean mute);

    /**
     * 暂停屏幕分享
     */
    public abstract void pauseScreenCapture();

    /**
     * 恢复屏幕分享
     */
    public abstract void resumeScreenCapture();

    /**
     * 设置本地渲染参数
     *
     * @param params 设置本地渲染参数
     */
    public abstract void setLocalRenderParams(BRTCDef.BRTCRenderParams params);

    /**
     * 设置本地画面编码参数
     *
     * @param params 本地画面编码参数
     */
    public abstract void setVideoEncoderParam(BRTCDef.BRTCVideoEncParam params);

    /**
     * 开启或关闭小流编码
     *
     * @param open 是否开启小流编码
     * @param smallVideoParams 小流编码参数
     */
    public abstract int enableEncSmallVideoStream(boolean open,
        BRTCDef.BRTCVideoEncParam smallVideoParams);

    /**
     * 选定观看指定 uid 的大画面或小画面
     *
     * @param uid 用户 ID
     * @param streamType 要观看的画面类型，可以选择高清大画面或者低清小画面，也可以选择辅流画面
     */
    public abstract int setRemoteVideoStreamType(String uid,
        BRTCDef.BRTCVideoStreamType streamType);

    /**
     * 开始显示远端视频画面
     *
     * @param userId 对方的用户 ID
     * @param streamType 要观看的视频类型，可以选择摄像头的高清画面或者低清画面，也可以选择屏幕分享的辅流画面
     * @param rendView 承载视频画面的控件
     */
    public abstract void startRemoteView(String userId, BRTCDef.BRTCVideoStreamType streamType,
        BRTCVideoView rendView);

    /**
     * 更新远端视频画面绑定的 View
     *
     * @param userId 对方的用户 ID
     * @param streamType 要观看的视频类型，可以选择摄像头的高清画面或者低清画面，也可以选择屏幕分享的辅流画面
     * @param renderView 承载视频画面的控件
     */
    public abstract void updateRemoteView(String userId, BRTCVideoView renderView,
        BRTCDef.BRTCVideoStreamType streamType);

    /**
     * 显示/隐藏远端视频的预览画面
     *
     * @param userId 对方的用户 ID
     * @param mute true：隐藏；false：显示
     */
    public abstract void muteRemoteVideoStream(String userId, boolean mute);

    /**
     * 显示/隐藏所有远端视频的预览画面
     *
     * @param mute true：隐藏；false：显示
     */
    public abstract void muteAllRemoteVideoStreams(final boolean mute);

    /**
     * 停止显示远端视频画面，同时不再拉取该路视频流
     *
     * @param userId 对方的用户 ID
     * @param streamType 要停止观看的视频类型，可以选择摄像头的高清画面或者低清画面，也可以选择屏幕分享的辅流画面
     */
    public abstract void stopRemoteView(String userId, BRTCDef.BRTCVideoStreamType streamType);

    /**
     * 开始接收并播放房间里的其他用户的音频流
     *
     * @param userId 对方的用户 ID
     * @param mute true：拒绝接收；false：接收并播放
     */
    public abstract void muteRemoteAudio(String userId, boolean mute);

    /**
     * 设置某个用户的音频播放音量
     *
     * @param userId 对方的用户 ID
     * @param volume 音量大小
     */
    public abstract void setRemoteAudioVolume(String userId, int volume);

    /**
     * 开始接收并播放房间里的所有其他成员的音频流
     *
     * @param mute true：拒绝接收；false：接收并播放
     */
    public abstract void muteAllRemoteAudio(boolean mute);

    /**
     * 设置 SDK 采集音量
     *
     * @param volume 音量大小
     */
    public abstract void setAudioCaptureVolume(int volume);

    /**
     * 获取 SDK 采集音量
     */
    public abstract int getAudioCaptureVolume();

    /**
     * 设置 SDK 播放音量
     *
     * @param volume 音量大小
     */
    public abstract void setAudioPlayoutVolume(int volume);

    /**
     * 获取 SDK 播放音量
     */
    public abstract int getAudioPlayoutVolume();

    /**
     *  启用音量大小提示
     *
     * @param intervalMs 音量回调的触发间隔，单位为ms
     */
    public abstract void enableAudioVolumeEvaluation(int intervalMs);

    /**
     * 开始进行录屏和直播
     *
     * @param param 推流编码参数
     * @param screenParam 录屏和直播相关参数
     */
    public abstract void startScreenCapture(BRTCDef.BRTCVideoEncParam param,
        BRTCDef.BRTCScreenShareParams screenParam);

    /**
     * 停止录屏和直播
     */
    public abstract void stopScreenCapture();

    /**
     * 本地画面视频水印
     *
     * @param streamType 大流或者小流
     * @param watermark 水印图片
     * @param xOffset 水印的 x 坐标
     * @param yOffset 水印的 y 坐标
     * @param scale   缩放系数
     */
    public abstract void setWatermark(Bitmap watermark, int streamType, float xOffset,
        float yOffset,
        float scale);

    /**
     * 添加自定义消息到视频帧中
     * @param data 消息内容
     * @param repeatCount 发送次数
     */
    public abstract boolean sendSEIMsg(final byte[] data, int repeatCount);

    /**
     * 视频截图
     *
     * @param userId 用户 ID
     * @param streamType 视频流类型，可以指定截取视频画面或屏幕分享的画面
     * @param listener 视频截图回调
     */
    public abstract void snapShotVideo(final String userId,
        final BRTCDef.BRTCVideoStreamType streamType, final BRTCListener.BRTCSnapShotListener listener);

    /**
     * 添加自定义消息到网络数据包中
     * @param cmdID  消息ID
     * @param data 消息内容
     * @param reliable 是否可靠传输
     * @param ordered 是否有序发送
     */
    public abstract boolean sendCustomCmdMsg(int cmdID,final byte[] data,boolean reliable,boolean ordered);

    /**
     * 设置视频采集原始帧回调
     * @param pixelFormat 回调的视频数据格式
     * @param bufferType 回调的数据类型
     * @param listener 回调接口
     */
    public abstract int setLocalVideoProcessListener(int pixelFormat, int bufferType,
                                            BRTCListener.BRTCVideoFrameListener listener);

    /**
     * 设置编码输出的数据镜像模式
     * @param mirror  是否镜像
     */
    public abstract void setVideoEncoderMirror(boolean mirror);

    /**
     * 设置视频编码器输出的画面方向
     */
    public abstract void setVideoEncoderRotation(BRTCDef.BRTCVideoRotation rotation);
    /**
     * 暂停视屏推流时推送默认图片
     */
    public abstract void setVideoMuteImage(Bitmap image, int frameRate);

    /**
     * 调用实验性函数
     */

    public abstract void callExperimentalAPI(String param);

    /**
     * 设置日志输出等级
     */
    public abstract void setLogLevel(BRTCDef.BRTCLogLevel logLevel);

    /**
     * 启用或禁用控制台日志打印
     */
    public abstract void setConsoleEnabled(boolean enabled);

    /**
     * 设置日志保存目录
     */
    public abstract void setLogDirPath(String dir);

    /**
     * 设置日志回调
     */
    public abstract void setLogListener(BRTCLogListener listener);

    /**
     * 获取设备管理对象
     */
    public abstract BRTCDeviceManager getDeviceManager();

    /**
     * 获取美颜管理对象
     */
    public abstract BRTCBeautyManager getBeautyManager();

    /**
     * 切换音频输出目标，支持扬声器和听筒
     */
    public abstract void setAudioRoute(int route);

    /**
     * 获取 SDK 版本号
     */
    public abstract String getSDKVersion();

    /**
     * 设置 SDK 是否开启重力感应
     */
    public abstract void setGSensorMode(BRTCDef.BRTCGSensorMode mode);

    /**
     * 设置系统音量类型
     */
    public abstract void setSystemVolumeType(BRTCDef.BRTCSystemVolumeType type);

    /**
     * 设置远端画面渲染参数
     */
    public abstract void setRemoteRenderParams(String uid, BRTCDef.BRTCVideoStreamType streamType,
                                      BRTCDef.BRTCRenderParams params);
}
