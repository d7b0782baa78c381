/*
 * Declares the public audio/video stream API, with create returning a VloudStreamImp built from a
 * VloudStreamConfig. A stream goes through paired operations (preview and unPreview, publish and
 * unPublish, subscribe and unSubscribe), while observers, renderers, audio sinks, logos, bridging
 * and status reporting attach to it. Encoder rotation and mirroring are chosen from the two nested
 * enums, and getNativeVloudStream exposes a long handle only within the package.
 */
package org.jaltavia.webrtc.sdk;

import android.graphics.Bitmap;

import com.baijiayun.Size;
import com.baijiayun.VideoCapturer;
import com.baijiayun.VideoSink;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.jaltavia.webrtc.sdk.audio.AudioSink;
import org.jaltavia.webrtc.sdk.bean.VloudStreamConfig;
import org.jaltavia.webrtc.sdk.video.IVideoFrameListener;

public abstract class VloudStream {
    /**
     * The constants step clockwise by 90 degrees, with ordinals 0 to 3 in declaration order.
     */
    public enum EncRotationMode{
        KVideoRotation_0, // 0 degrees
        KVideoRotation_90,  // 90 degrees clockwise
        KVideoRotation_180, // 180 degrees
        KVideoRotation_270,  // 270 degrees clockwise
    };

    /**
     * Four combinations of horizontal and vertical flipping, with NO_MIRROR as ordinal 0.
     */
    public enum EncMirrorMode{
        NO_MIRROR,
        HORIZON_MIRROR,
        VERTICAL_MIRROR,
        HORIZON_VERTICAL_MIRROR
    }

    /**
     * Package-private, so only classes in this package can read the handle.
     */
    abstract long getNativeVloudStream();

    public abstract void release();

    //外部生成VloudStream对象
    public static VloudStream create(VloudStreamConfig streamConfig){
        // Every call builds a new VloudStreamImp from the given config; streams are not looked up
        // or reused here.
        return new VloudStreamImp(streamConfig);
    }

    //获取streamId
    public abstract String getStreamId();

    //获取userid
    public abstract String getUserId();

    //流所在房间号id
    public abstract String getRoomId();

    public abstract Map<String, String> getRelationalMap();

    public abstract boolean isAudioEnable();

    public abstract boolean isVideoEnable();

    public abstract boolean hasAudio();

    public abstract boolean hasVideo();

    public abstract void setConfig(VloudStreamConfig vloudStreamConfig);

    public abstract VloudStreamConfig getConfig();

    //设置外部采集
    public abstract void setVideoCapture(VideoCapturer videoCapturer, int orientationMode);

    /**
     * 用于发布流后的音视频开启关闭
     */
    public abstract void enableAudio(boolean isEnable);

    public abstract void enableVideo(boolean isEnable);


    /**
     * //用于音视频替换
     */
    public abstract void replaceAudioTrack(boolean isEnable);

    /**
     * The parameter is named mute here but isEnable in replaceAudioTrack; both take a single
     * boolean.
     */
    public abstract void replaceVideoTrack(boolean mute);

    public abstract boolean isLocal();


    /**
     * //用于音视频的预览，取消预览，发布，取消发布，订阅，取消订阅
     */
    public abstract void preview();

    public abstract void unPreview();

    public abstract void publish();

    public abstract void unPublish();

    public abstract void subscribe();

    public abstract void unSubscribe();

    //注册音视频观察者，用于观察流的状态
    public abstract void registerObserver(VloudStreamObserver vloudStreamObserver);

    public abstract void unregisterObserver();


    /**
     * //关闭或者还原视频流
     *
     */
    public abstract void toggleVideoStream(int type);

    /**
     * 本地流的开始处理
     * @param quality
     */
    public abstract void startLocalAudio(int quality);
    /**
     * Both overloads take a server URL and a mode, and the second adds a record frame rate.
     * getBridgeUrl and stopBridge are the related calls.
     */
    public abstract void startBridge(String serverUrl, int mode);
    public abstract void startBridge(String serverUrl, int mode, int recordFps);
    public abstract String getBridgeUrl();

    public abstract void stopBridge();


    //添加渲染画面,VideoRender请继承自VideoSink
    public abstract void addRender(VideoSink videoRender);
    public abstract void removeRender(VideoSink videoRender);


    //用于音频数据的接收，VloudAudioSink请继承AudioSink
    public abstract void addSink(AudioSink audioSink);
    public abstract void removeSink(AudioSink audioSink);

    public abstract void requestKeyframe();

    /**
     * Returns a boolean, unlike the other operations here; the caller supplies both the byte array
     * and the repeat count.
     */
    public abstract boolean sendSEIMsg(byte[] msg, int repeatCount);

    /**
     * Takes one of the EncRotationMode constants; setVideoEncoderMirror below takes an
     * EncMirrorMode.
     */
    public abstract void setVideoEncoderRotation(EncRotationMode rotation);

    public abstract void setVideoEncoderMirror(EncMirrorMode mirror);



    //设置本地视频帧数据的回调
    public abstract void setLocalVideoFrameListener(IVideoFrameListener videoFrameListener);




    //用于视频静音下的视频替换图片
    public abstract void setVideoMuteImage(Bitmap bitmap, int fps);


    //logo添加
    public abstract void addImageLogo(String name, Bitmap image, int x, int y, int screenWidth, int screenHeight, double alpha);
    /**
     * Overload without screenWidth and screenHeight; the size is chosen by the implementation.
     */
    public abstract void addImageLogo(String name, Bitmap image, int x, int y, double alpha);
    /**
     * The only method in this type that declares a checked exception, so callers must catch or
     * rethrow IOException.
     */
    public abstract void addTextLogo(String name, String text, String font, int x, int y, int color, int size, double alpha) throws IOException;
    public abstract void removeLogo(String name);
    //用于音频放大缩小
    public abstract void setVolume(double level);

    public abstract void setCameraCaptureSizeList(List<Size> sizeList);

    /**
     * setRecordVolume and getRecordVolume use int, while setVolume above takes a double level.
     */
    public abstract void setRecordVolume(int volume);

    public abstract int getRecordVolume();

    /**
     * startReportStatus and stopReportStatus form a pair with no arguments.
     */
    public abstract void startReportStatus();

    public abstract void stopReportStatus();
}
