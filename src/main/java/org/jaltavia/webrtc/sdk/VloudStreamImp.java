/*
 * Wraps one native stream handle and forwards almost every public call to it, after checking that
 * the handle is still nonzero. The private constructor wraps an existing handle and asks native
 * code whether it is local; the package constructor creates a new local stream from a config. For
 * local capture, setVideoCapture builds a VideoSource, a capture thread and a processor chain of
 * logo and GPU processors, and preview or publish then starts the capturer. Video and audio sinks
 * are kept with their native pointers in identity maps, each under its own lock. release stops the
 * Java capture objects, detaches sinks and the observer, frees the native stream and zeroes the
 * handle.
 */
package org.jaltavia.webrtc.sdk;

import android.graphics.Bitmap;

import com.baijiayun.ContextUtils;
import com.baijiayun.Size;
import com.baijiayun.SurfaceTextureHelper;
import com.baijiayun.SurfaceViewRenderer;
import com.baijiayun.VideoCapturer;
import com.baijiayun.VideoSink;
import com.baijiayun.VideoSource;
import com.baijiayun.utils.LogUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import org.jaltavia.webrtc.sdk.audio.AudioSink;
import org.jaltavia.webrtc.sdk.bean.VloudStreamConfig;
import org.jaltavia.webrtc.sdk.stats.VloudStatsReport;
import org.jaltavia.webrtc.sdk.util.FontUtils;
import org.jaltavia.webrtc.sdk.video.DefaultVideoProcessor;
import org.jaltavia.webrtc.sdk.video.GPUImageProcessor;
import org.jaltavia.webrtc.sdk.video.IVideoFrameListener;
import org.jaltavia.webrtc.sdk.video.VideoLogoProcessor;

/**
 * use isLocal() to determinate local and remote Stream
 */

public class VloudStreamImp extends VloudStream {

    private static final String TAG = "VloudStream";

    /**
     * Native stream handle. Zero means released, and checkVloudStreamExists throws for any guarded
     * call once it is zero.
     */
    private long nativeVloudStream;

    /**
     * Holder returned by the one native observer registration; getNativeObserver hands out its
     * array.
     */
    private NativeObserverHold nativeObserverHold;

    /**
     * Created by setVideoCapture and swapped by replaceVideoTrack; null until setVideoCapture
     * runs, which turns preview, enableVideo and the mute image into no-ops on the source side.
     */
    private VideoSource source;

    /**
     * Processor chain installed on the source. The constructors create it, and setVideoCapture
     * adds the logo and GPU processors to it.
     */
    private DefaultVideoProcessor defaultVideoProcessor;
    /**
     * Created in setVideoCapture and started only on the first addImageLogo or addTextLogo call.
     */
    private VideoLogoProcessor videoLogoProcessor;
    /**
     * Built only when a SurfaceTextureHelper exists, on that helper's handler, and registered as a
     * beauty-manager observer until release.
     */
    private GPUImageProcessor gpuImageProcessor;

    // stored local video renderers and it's native pointer
    // protect the relationship of {renderer, shadow pointer}
    private final IdentityHashMap<VideoSink, Long> mVideoSinks = new IdentityHashMap<>();

    // stored audio sinks
    // protect the relationship of {audio, shadow pointer}
    private final IdentityHashMap<AudioSink, Long> mAudioSinks = new IdentityHashMap<>();

    /**
     * Taken from the constructor argument or read back from native code after creation, then never
     * re-read.
     */
    private String streamId;

    // stored video renderers lock
    private final Object mVideoSinksLock = new Object();

    /**
     * Separate from the video lock, so audio and video sink operations never wait on each other.
     */
    private final Object mAudioSinksLock = new Object();

    /**
     * Registered with native code once per instance; registerObserver only swaps the delegate
     * inside it.
     */
    private DefaultVloudStreamObserver defaultObserver = new DefaultVloudStreamObserver();

    private SurfaceTextureHelper surfaceTextureHelper = null;
    private VideoCapturer videoCapturer = null;

    /**
     * True for config-created streams; for wrapped handles it is whatever native code reports at
     * construction.
     */
    private boolean isLocal = false;
    /**
     * Empty for config-created streams; filled from native code for wrapped handles.
     */
    private Map<String, String> relationalMap;
    private List<Size> cameraSize = new ArrayList<>();
    /**
     * Mute image and its rate, which setVideoMuteImage clamps to 5..10; enableVideo(false) shows
     * the image instead of stopping capture.
     */
    private Bitmap mVideoBitmap = null;
    private int mVideoBitmapFps = 5;
    /**
     * Kept so that a listener set before setVideoCapture still reaches the GPU processor created
     * there later.
     */
    private IVideoFrameListener videoFrameListener;

    /**
     * Wraps an existing native handle: it caches the handle, registers the default observer, then
     * queries native code for locality and the relational map.
     */
    private VloudStreamImp(long trackStream, String streamId) {
        LogUtil.d(TAG, "c++ VloudStreamImp(): [config] " + this + "  " + Long.toHexString(trackStream));
        nativeVloudStream = trackStream;
        this.streamId = streamId;
        nativeCache(trackStream);
        registerDefaultObserver();
        isLocal = nativeIsLocal();
        relationalMap = nativeRelationalMap();
    }

    /**
     * Creates the native stream from the config, caches the handle and only then reads the stream
     * id back from native code.
     */
    VloudStreamImp(VloudStreamConfig config) {
        LogUtil.d(TAG, "java VloudStreamImp(): [config] " + this);
        nativeVloudStream = nativeCreate(config);
        nativeCache(nativeVloudStream);
        streamId = nativeGetStreamId();
        registerDefaultObserver();
        isLocal = true;
        relationalMap = new HashMap<>();
    }

    /**
     * Each constructor calls this exactly once, so there is one native registration and one
     * default processor per instance.
     */
    private void registerDefaultObserver() {
        nativeObserverHold = nativeRegisterObserver(defaultObserver);
        defaultVideoProcessor = new DefaultVideoProcessor();
    }

    @Override
    long getNativeVloudStream() {
        return nativeVloudStream;
    }

    /**
     * Returns the array inside the registration holder.
     */
    Long[] getNativeObserver() {
        return nativeObserverHold.nativeObservers;
    }

    /**
     * After this, checkVloudStreamExists rejects every guarded method.
     */
    private void releaseNativeRef() {
        nativeVloudStream = 0;
    }

    /**
     * Tears down in a fixed order: processors, capturer, source, capture thread, then native
     * objects. A second call throws IllegalStateException from the handle check. If stopCapture is
     * interrupted, the RuntimeException skips the remaining steps and the handle stays nonzero.
     */
    @Override
    public void release() {
        checkVloudStreamExists();
        LogUtil.d(TAG, "release(): [] begin");
        if (videoLogoProcessor != null) {
            videoLogoProcessor.stop();
            videoLogoProcessor = null;
        }
        if (gpuImageProcessor != null) {
            gpuImageProcessor.stop();
            // Pairs with the addObserver done in setVideoCapture.
            VloudClient.getVloudBeautyManager().removeObserver(gpuImageProcessor);
            gpuImageProcessor = null;
        }
        if (defaultVideoProcessor != null) {
            defaultVideoProcessor.clearProcessor();
            defaultVideoProcessor = null;
        }

        if (videoCapturer != null) {
            try {
                videoCapturer.stopCapture();
            } catch (InterruptedException e) {
                // Restores the interrupt flag before rethrowing, so callers can still see the
                // interruption.
                Thread.currentThread().interrupt();
                throw new RuntimeException(e);
            }
            videoCapturer.dispose();
            videoCapturer = null;
        }
        if (source != null) {
            source.dispose();
            source = null;
        }
        if (surfaceTextureHelper != null) {
            surfaceTextureHelper.dispose();
        }
        // Native capture is unset only after the Java capturer and source have been disposed.
        nativeUnSetVideoCapture();
        // The sinks and the observer are detached before the native stream is let go, and the
        // zeroed handle makes every later guarded call throw.
        clearSink();
        nativeUnRegisterObserver();
        nativeRelease();
        releaseNativeRef();

        LogUtil.d(TAG, "release(): [] end");
    }

    @Override
    public void registerObserver(VloudStreamObserver observer) {
        // Only one observer is held at a time; passing null has the same effect as
        // unregisterObserver.
        defaultObserver.setObserver(observer);
    }

    @Override
    public void unregisterObserver() {
        defaultObserver.setObserver(null);
    }

    @Override
    public String getStreamId() {
        return streamId;
    }

    @Override
    public String getRoomId(){
        checkVloudStreamExists();
        return nativeGetRoomId();
    }

    @Override
    public String getUserId(){
        checkVloudStreamExists();
        return nativeGetUserId();
    }

    @Override
    public VloudStreamConfig getConfig() {
        checkVloudStreamExists();
        return nativeGetConfig();
    }

    @Override
    public void setConfig(VloudStreamConfig config) {
        checkVloudStreamExists();
        // Config changes are ignored for local streams and forwarded only for remote ones.
        if (isLocal()) {
            return;
        }
        nativeSetConfig(config);
    }

    /**
     * Builds the local capture pipeline. It creates a native source with isScreencast false, wraps
     * it, and starts a "CaptureThread" helper on the root EGL context. It chains the logo and GPU
     * processors into the source. The capturer is initialized with the source's capturer observer
     * so frames flow into the source, and the native stream receives the source last.
     */
    @Override
    public void setVideoCapture(VideoCapturer capture, int oriMode) {
        checkVloudStreamExists();
        videoCapturer = capture;
        long nativeSource = nativeCreateVideoSource(false);
        source = new VideoSource(nativeSource);
        source.setOrientationMode(oriMode);
        surfaceTextureHelper = SurfaceTextureHelper.create("CaptureThread", VloudClient.getRootEglBase().getEglBaseContext());
        source.setVideoProcessor(defaultVideoProcessor);
        videoLogoProcessor = new VideoLogoProcessor(nativeSource);
        if (surfaceTextureHelper != null) {
            gpuImageProcessor = new GPUImageProcessor(surfaceTextureHelper.getHandler());
            // The beauty manager shares the capture thread's handler with the GPU processor.
            VloudClient.getVloudBeautyManager().setI420Handler(surfaceTextureHelper.getHandler());
        }
        VloudClient.getVloudBeautyManager().addObserver(gpuImageProcessor);
        VloudClient.getVloudBeautyManager().setYuvConverter(gpuImageProcessor.getYuvConverter());
        // Applies a listener that setLocalVideoFrameListener stored before the GPU processor
        // existed.
        if (videoFrameListener != null) {
            gpuImageProcessor.setVideoFrameListener(videoFrameListener);
        }
        defaultVideoProcessor.addProcessor(videoLogoProcessor);
        defaultVideoProcessor.addProcessor(gpuImageProcessor);
        capture.initialize(surfaceTextureHelper, ContextUtils.getApplicationContext(), source.getCapturerObserver());

        nativeSetVideoSource(nativeSource);
    }
    @Override
    public void setCameraCaptureSizeList(List<Size> sizes) {
        // Keeps the caller's list reference as given.
        cameraSize = sizes;
    }

    @Override
    public void setVideoEncoderMirror(EncMirrorMode mode) {
        checkVloudStreamExists();
        int mMode = 0;
        if (mode == EncMirrorMode.HORIZON_MIRROR) {
            mMode = 1;
        } else if (mode == EncMirrorMode.VERTICAL_MIRROR) {
            mMode = 2;
        } else if (mode == EncMirrorMode.HORIZON_VERTICAL_MIRROR) {
            mMode = 3;
        }
        nativeSetVideoEncoderMirror(mMode);
    }

    @Override
    public void setVideoEncoderRotation(EncRotationMode mode) {
        checkVloudStreamExists();
        int mMode = 0;
        if (mode == EncRotationMode.KVideoRotation_90) {
            mMode = 1;
        } else if (mode == EncRotationMode.KVideoRotation_180) {
            mMode = 2;
        } else if (mode == EncRotationMode.KVideoRotation_270) {
            mMode = 3;
        }
        nativeSetVideoEncoderRotation(mMode);
    }

    @Override
    public void setVideoMuteImage(Bitmap bitmap, int fps) {
        if (fps < 5) {
            fps = 5;
        } else if (fps > 10) {
            fps = 10;
        }
        mVideoBitmapFps = fps;
        mVideoBitmap = bitmap;
    }

    @Override
    public boolean sendSEIMsg(byte[] seiMsg, int repeat) {
        checkVloudStreamExists();
        return nativeSendSEIMsg(seiMsg, repeat);
    }

    @Override
    public void startLocalAudio(int audioQuality) {
        checkVloudStreamExists();
        nativeStartLocalAudio(audioQuality);
    }

    @Override
    public void setLocalVideoFrameListener(IVideoFrameListener videoFrameListener) {
        this.videoFrameListener = videoFrameListener;
        if (gpuImageProcessor != null) {
            gpuImageProcessor.setVideoFrameListener(videoFrameListener);
        }
    }

    @Override
    public void startReportStatus() {
        checkVloudStreamExists();
        nativeStartGetStatus();
    }

    @Override
    public void stopReportStatus() {
        checkVloudStreamExists();
        nativeStopGetStatus();
    }

    @Override
    public void startBridge(String rtmpUrl, int delay) {
        // A keyFrameInterval of 0 is passed on unchanged.
        startBridge(rtmpUrl, delay, 0);
    }

    @Override
    public void startBridge(String rtmpUrl, int delay, int keyFrameInterval) {
        checkVloudStreamExists();
        nativeStartBridge(rtmpUrl, delay, keyFrameInterval);
    }

    @Override
    public void stopBridge() {
        checkVloudStreamExists();
        nativeStopBridge();
    }

    @Override
    public void preview() {
        VloudStreamConfig config = getConfig();
        if (!config.getVideoInfos().isEmpty()) {
            VloudStreamConfig.VideoInfo videoInfo = config.getVideoInfos().get(config.getVideoInfos().size() - 1);
            if (videoCapturer != null) {
                videoCapturer.startCapture(videoInfo.getWidth(), videoInfo.getHeight(), config.getFps() + 5);
                nativePreview();
            }
            if (source != null) {
                source.adaptOutputFormat(videoInfo.getWidth(), videoInfo.getHeight(), config.getFps());
            }
        }
    }

    @Override
    public void unPreview() {
        try {
            if (videoCapturer != null) {
                videoCapturer.stopCapture();
                nativeUnPreview();
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            e.printStackTrace();
        }
    }

    @Override
    public void publish() {
        checkVloudStreamExists();
        // Capture starts before the native publish.
        preview();
        nativePublish();
    }

    @Override
    public void unPublish() {
        checkVloudStreamExists();
        // Capture stops first; true is passed for the notify parameter.
        unPreview();
        nativeUnPublish(true);
    }

    @Override
    public void subscribe(){
        checkVloudStreamExists();
        nativeSubscribe();
    }

    @Override
    public void unSubscribe(){
        checkVloudStreamExists();
        nativeUnSubscribe();
    }

    @Override
    public void toggleVideoStream(int index) {
        checkVloudStreamExists();
        nativeToggleVideoStream(index);
    }

    @Override
    public void addRender(VideoSink render) {
        checkVloudStreamExists();
        LogUtil.d(TAG, "addRender(): [renderer] " + this.streamId + "  " + render + this.nativeVloudStream + "  " + this.mVideoSinks.size());
        if (render == null) {
            throw new IllegalArgumentException("The VideoSink is not allowed to be null");
        }
        if (render instanceof SurfaceViewRenderer) {
            SurfaceViewRenderer surfaceViewRenderer = (SurfaceViewRenderer) render;
            String splicingstreamId = surfaceViewRenderer.getResourceName() + "|" + this.streamId;
            surfaceViewRenderer.setResourceName(splicingstreamId);
        }

        synchronized (mVideoSinksLock) {
            if (!mVideoSinks.containsKey(render)) {
                mVideoSinks.put(render, this.nativeAddVideoSink(render));
            }
        }
    }

    @Override
    public void removeRender(VideoSink render) {
        checkVloudStreamExists();
        LogUtil.d(TAG, "removeRender(): [renderer] " + this.streamId + "  " + render + this.nativeVloudStream + "  " + this.mVideoSinks.size());
        Long pointer;
        if (render instanceof SurfaceViewRenderer) {
            SurfaceViewRenderer surfaceViewRenderer = (SurfaceViewRenderer) render;
            String[] parts = surfaceViewRenderer.getResourceName().split("\\|" + this.streamId);
            StringBuilder splicingstreamId = new StringBuilder();
            for (int i = 0; i < parts.length; i++) {
                splicingstreamId.append(parts[i]);
            }
            surfaceViewRenderer.setResourceName(splicingstreamId.toString());
        }
        synchronized (mVideoSinksLock) {
            pointer = this.mVideoSinks.remove(render);
        }
        if (pointer != null) {
            nativeRemoveVideoSink(pointer);
        }
    }

    @Override
    public void addSink(AudioSink audioSink) {
        checkVloudStreamExists();
        LogUtil.d(TAG, "addSink(): [sink] " + this + "  " + this.nativeVloudStream + "  " + this.mAudioSinks.size());
        if (audioSink == null) {
            throw new IllegalArgumentException("The AudioSink is not allowed to be null");
        }
        long pointer = 0;

        synchronized (mAudioSinksLock) {
            if (!mAudioSinks.containsKey(audioSink)) {
                if (isLocal()){
                    VloudSDKConfig.getPipe().addSink(audioSink);
                    this.mAudioSinks.put(audioSink, pointer);
                } else {
                    pointer = this.nativeAddAudioSink(audioSink);
                    this.mAudioSinks.put(audioSink, pointer);
                }
            }
        }
    }

    @Override
    public void removeSink(AudioSink audioSink) {
        checkVloudStreamExists();
        LogUtil.d(TAG, "removeSink(): [sink] " + this + "  " + this.nativeVloudStream + "  " + this.mAudioSinks.size());

        Long pointer;
        synchronized (mAudioSinksLock) {
            pointer = this.mAudioSinks.remove(audioSink);
        }
        if (pointer != null) {
            if (isLocal()){
                VloudSDKConfig.getPipe().removeSink(audioSink);
            } else {
                nativeRemoveAudioSink(pointer);
            }
        }
    }

    /**
     * Called from release. It frees every native video sink, clears the image of VloudViewRenderer
     * sinks, detaches audio sinks by the same local or remote rule as removeSink, then empties
     * both maps under their locks.
     */
    private void clearSink() {
        LogUtil.d(TAG, "clearSink(): [] " + this + "  " + this.nativeVloudStream);
        // remove renderer sink
        synchronized (mVideoSinksLock) {
            for (Map.Entry<VideoSink, Long> entry : this.mVideoSinks.entrySet()) {
                if (entry != null) {
                    nativeRemoveVideoSink(entry.getValue());
                    VideoSink renderer = entry.getKey();
                    if (renderer instanceof VloudViewRenderer) {
                        ((VloudViewRenderer) renderer).clearImage();
                    }
                }
            }
            this.mVideoSinks.clear();
        }
        // remove audio sink
        synchronized (mAudioSinksLock) {
            if (isLocal()) {
                for (AudioSink audioSink : this.mAudioSinks.keySet()) {
                    VloudSDKConfig.getPipe().removeSink(audioSink);
                }
            } else {
                for (Long pointer : this.mAudioSinks.values()) {
                    if (pointer != null) {
                        nativeRemoveAudioSink(pointer);
                    }
                }
            }
            this.mAudioSinks.clear();
        }
    }

    @Override
    public void setVolume(double volume) {
        checkVloudStreamExists();
        nativeSetVolume(volume);
    }

    @Override
    public void setRecordVolume(int volume) {
        checkVloudStreamExists();
        nativeSetRecordVolume(volume);
    }

    @Override
    public int getRecordVolume() {
        checkVloudStreamExists();
        return nativeGetRecordVolume();
    }

    @Override
    public void enableAudio(boolean enable) {
        checkVloudStreamExists();
        nativeEnableAudio(enable);
    }

    @Override
    public void replaceAudioTrack(boolean enable) {
        checkVloudStreamExists();
        nativeReplaceAudioTrack(enable);
    }

    @Override
    public void enableVideo(boolean enable) {
        checkVloudStreamExists();
        if (mVideoBitmap != null && source != null && !enable) {
            source.setVideoMuteImage(mVideoBitmap, mVideoBitmapFps);
            return;
        }
        if (enable) {
            preview();
        } else {
            unPreview();
        }
        nativeEnableVideo(enable);
        if (source != null) {
            source.setVideoMuteImage(null, mVideoBitmapFps);
        }
    }

    @Override
    public void replaceVideoTrack(boolean mute) {
        checkVloudStreamExists();
        // Each call builds a fresh native source and rewires the existing capturer to it. It needs
        // setVideoCapture to have run first for videoCapturer and surfaceTextureHelper. The previous
        // source is disposed once the native stream has the new one.
        VideoSource oldSource = source;
        long nativeSource = nativeCreateVideoSource(false);
        source = new VideoSource(nativeSource);
        videoCapturer.initialize(surfaceTextureHelper, ContextUtils.getApplicationContext(), source.getCapturerObserver());
        nativeSetVideoSource(nativeSource);
        if (oldSource != null) {
            oldSource.dispose();
        }
        // Muting passes 0, so native code gets no source; unmuting passes the new source.
        nativeReplaceVideoTrack(mute ? 0 : nativeSource);
    }

    @Override
    public boolean isAudioEnable() {
        checkVloudStreamExists();
        return nativeIsAudioEnable();
    }

    @Override
    public boolean isVideoEnable() {
        checkVloudStreamExists();
        return nativeIsVideoEnable();
    }

    @Override
    public boolean isLocal() {
        return isLocal;
    }

    @Override
    public boolean hasVideo() {
        checkVloudStreamExists();
        return nativeHasVideo();
    }

    @Override
    public boolean hasAudio() {
        checkVloudStreamExists();
        return nativeHasAudio();
    }

    @Override
    public String getBridgeUrl() {
        checkVloudStreamExists();
        return nativeGetBridgeUrl();
    }

    @Override
    public  Map<String, String> getRelationalMap() {
        return relationalMap;
    }


    /**
     * Creates the file if it is absent and overwrites any existing content. Failures are only
     * printed, never thrown, and the stream is closed in finally.
     */
    void writeFile(byte[] bytes, String path) {
        FileOutputStream fileOutputStream = null;
        try {
            File file = new File(path);
            if (!file.exists()) {
                if (!file.createNewFile()) {
                    LogUtil.e(TAG, "create file failed");
                }
            }
            fileOutputStream = new FileOutputStream(file);
            fileOutputStream.write(bytes);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void addImageLogo(String id, Bitmap bitmap, int x, int y, double alpha) {
        // The bitmap's own size is used as the screen size.
        addImageLogo(id, bitmap, x, y, bitmap.getWidth(), bitmap.getHeight(), alpha);
    }

    @Override
    public void addImageLogo(String id, Bitmap bitmap, int x, int y, int screenWidth, int screenHeight, double alpha) {
        if (videoLogoProcessor != null) {
            videoLogoProcessor.start();
        }
        ByteBuffer buffer = ByteBuffer.allocate(bitmap.getByteCount());
        bitmap.copyPixelsToBuffer(buffer);
        nativeAddImageLogo(id, buffer.array(), x, y, bitmap.getWidth(), bitmap.getHeight(), screenWidth, screenHeight, (byte) (255.0 * alpha));
    }

    @Override
    public void addTextLogo(String id, String text, String fontPath, int x, int y, int color, int size, double alpha) throws IOException {
        if (videoLogoProcessor != null) {
            videoLogoProcessor.start();
        }
        File fontFile;
        if ((fontPath == null || fontPath.isEmpty())) {
            fontPath = FontUtils.createDefaultFont(ContextUtils.getApplicationContext());
            if (fontPath == null) {
                throw new IOException("can't create default font file.");
            }
        } else {
            fontFile = new File(fontPath);
            if (!fontFile.exists()) {
                throw new IOException("font file does not exist.");
            }
        }
        nativeAddTextLogo(id, text, fontPath, x, y, color, size, (byte) (255.0 * alpha));
    }

    @Override
    public void removeLogo(String id) {
        // Like requestKeyframe, this skips the handle check that most methods do.
        nativeRemoveLogo(id);
    }

    @Override
    public void requestKeyframe() {
        nativeRequestKeyframe();
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        LogUtil.d(TAG, "finalize(): [] " + this);
    }

    private void checkVloudStreamExists() {
        // The zero handle that releaseNativeRef writes triggers this check.
        if (nativeVloudStream == 0) {
            throw new IllegalStateException("VloudStream has been close.");
        }
    }

    /**
     * Returns the new native stream handle that the package constructor stores.
     */
    private static native long nativeCreate(VloudStreamConfig config);

    private native void nativeCache(long trackStream);

    private native void nativeRelease();

    private native NativeObserverHold nativeRegisterObserver(VloudStreamObserver observer);

    private native void nativeUnRegisterObserver();

    private native String nativeGetStreamId();

    private native String nativeGetRoomId();

    private native String nativeGetUserId();

    private native VloudStreamConfig nativeGetConfig();

    private native void nativeSetConfig(VloudStreamConfig config);

    /**
     * Returns a native source handle that is wrapped in a VideoSource and passed to
     * nativeSetVideoSource.
     */
    private static native long nativeCreateVideoSource(boolean isScreencast);

    private native void nativeSetVideoSource(long nativeSource);

    private native void nativeUnSetVideoCapture();

    private native void nativeSetVideoEncoderMirror(int mode);

    private native void nativeSetVideoEncoderRotation(int mode);

    private native boolean nativeSendSEIMsg(byte[] data, int repeat);

    private native void nativeStartLocalAudio(int quality);

    private native void nativeStartGetStatus();

    private native void nativeStopGetStatus();

    private native void nativeStartBridge(String rtmpUrl, int delay, int keyFrameInterval);

    private native void nativeStopBridge();

    private native void nativePreview();

    private native void nativePublish();

    private native void nativeUnPreview();

    private native void nativeUnPublish(boolean notify);

    private native void nativeSubscribe();

    private native void nativeUnSubscribe();

    private native void nativeToggleVideoStream(int index);

    private native boolean nativeIsLocal();

    private native boolean nativeHasAudio();

    private native boolean nativeHasVideo();

    private native void nativeRequestKeyframe();

    /**
     * A raw Map that getRelationalMap hands out as a String map.
     */
    private native Map nativeRelationalMap();

    private native long nativeAddVideoSink(VideoSink render);

    private native void nativeRemoveVideoSink(long pointer);

    private native long nativeAddAudioSink(AudioSink sink);

    private native void nativeRemoveAudioSink(long pointer);

    private native void nativeSetVolume(double volume);

    private native void nativeSetRecordVolume(int volume);

    private native int nativeGetRecordVolume();

    private native void nativeEnableAudio(boolean enable);

    private native void nativeReplaceAudioTrack(boolean enable);

    private native void nativeReplaceVideoTrack(long nativeSource);

    private native void nativeEnableVideo(boolean enable);

    private native void nativeAddImageLogo(String id, byte[] data, int x, int y, int dataWidth, int dataHeight, int screenWidth, int screenHeight, byte alpha);

    private native void nativeAddTextLogo(String id, String text, String fontFilePath, int x, int y, int color, int size, byte alpha);

    private native void nativeRemoveLogo(String id);

    private native boolean nativeIsVideoEnable();

    private native boolean nativeIsAudioEnable();

    private native String nativeGetBridgeUrl();

    /**
     * Callback contracts for track, stream-info and renderer events, each taking the stream they
     * concern.
     */
    interface StreamVideoTrackObserver {
        void onVideoTrackAdded(VloudStream stream);

        void onVideoTrackRemoved(VloudStream stream);
    }

    interface StreamAudioTrackObserver {
        void onAudioTrackAdded(VloudStream stream);

        void onAudioTrackRemoved(VloudStream stream);
    }

    interface StreamInfoObserver {
        void onStreamConnectionChange(VloudStream stream, ConnectionState connectionState);

        void onAnalyzeData(VloudStream stream, String data);

        void onAnalyzeError(VloudStream stream, String error);

        void onStartAnalyze(VloudStream stream, String url);

        void onStopAnalyze(VloudStream stream, String url);

        void onStreamAVStateChange(VloudStream stream, boolean audio, boolean video);

        void onStreamFailed(VloudStream stream, int type, String error);

        void onStreamStateChange(VloudStream stream, StreamState state);

        void onStreamBridgeStateChange(VloudStream stream, boolean enable);

        void onStreamAudioReport(VloudStream stream, VloudStatsReport report);

        void onStreamReport(VloudStream stream, VloudStatsReport report);

        void onRecvSEIMsg(VloudStream stream, byte[] msg);
    }

    interface VideoRenderObserver {
        void onVideoRendererAdded(VloudStream stream, VideoSink videoRenderer);
    }

    public enum ConnectionState {
        Inited,
        Connecting,
        Failed,
        Disconnected,
        Connected,
        Closed;

        static ConnectionState fromNativeIndex(int nativeIndex) {
            // Index into declaration order: 2 gives Failed. An index outside 0..5 throws
            // ArrayIndexOutOfBoundsException, so the constant order must match the native
            // numbering.
            return values()[nativeIndex];
        }
    }

    public enum StreamState {
        Close,
        Preview,
        Publish,
        Subscribe,
        StreamAdded,
        StreamRemoved,
        UnSubscribe,
        UnPublish,
        UnPreview;

        static StreamState fromNativeIndex(int nativeIndex) {
            // Same ordinal lookup: 0 gives Close and 8 gives UnPreview; any index outside 0..8
            // throws.
            return values()[nativeIndex];
        }
    }

}
