/*
 * Sets up the native media engine for the whole process and tracks the live clients. initGlobals
 * loads the native library and builds the audio device module from the echo, noise and gain flags.
 * It then picks hardware or software video codec factories and hands them to nativeInit, so those
 * flag setters and addVideoDecoderLimitInfo only matter if called first. create asks native code
 * for a client and its observer pointers, wraps them in VloudClientImp and records it; destroy
 * removes it, and uninitGlobals destroys every remaining client before closing the native side.
 * The client list and init state change only inside synchronized static methods, which share the
 * class lock.
 */
package org.jaltavia.webrtc.sdk;

import android.content.Context;

import com.baijiayun.BuiltinAudioDecoderFactoryFactory;
import com.baijiayun.BuiltinAudioEncoderFactoryFactory;
import com.baijiayun.ContextUtils;
import com.baijiayun.DefaultVideoDecoderFactory;
import com.baijiayun.DefaultVideoEncoderFactory;
import com.baijiayun.EglBase;
import com.baijiayun.JNILogging;
import com.baijiayun.Loggable;
import com.baijiayun.Logging;
import com.baijiayun.NativeLibrary;
import com.baijiayun.SoftwareVideoDecoderFactory;
import com.baijiayun.SoftwareVideoEncoderFactory;
import com.baijiayun.VideoDecoderFactory;
import com.baijiayun.VideoEncoderFactory;
import com.baijiayun.audio.AudioDeviceModule;
import com.baijiayun.audio.JavaAudioDeviceModule;
import com.baijiayun.utils.LogUtil;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.jaltavia.webrtc.sdk.audio.AudioErrorProxies;
import org.jaltavia.webrtc.sdk.bean.JoinConfig;
import org.jaltavia.webrtc.sdk.bean.RoomState;
import org.jaltavia.webrtc.sdk.bean.UpdateUserInfo;
import org.jaltavia.webrtc.sdk.bean.VloudConnectConfig;
import org.jaltavia.webrtc.sdk.bean.VloudPresence;
import org.jaltavia.webrtc.sdk.util.Common;

/**
 *  音视频通话客户端，一场通话需要创建一个VloudClient来加入房间
 *  VloudClient会话中的数据流信息都会反馈到{@link VloudClientObserver}接收到
 *  加入房间后通过上报{@link VloudStream}来发布流，结束时调用 {@link #destroy(VloudClient)}，否则无法正常析构
 */
public abstract class VloudClient {
    private final static String TAG = "VloudClient";
    /**
     * Set only at the end of initGlobals and cleared by uninitGlobals; while true, a further
     * initGlobals call only logs and returns.
     */
    private static boolean initialized = false;
    /**
     * Created lazily by getRootEglBase and kept afterwards; uninitGlobals does not clear it.
     */
    private static EglBase rootEglBase = null;

    /**
     * Filled by create and emptied by destroy, so uninitGlobals can find every client whose native
     * object still exists.
     */
    private static List<VloudClient> clients = new LinkedList<>();
    /**
     * Built by initGlobals from the mAEC, mNS and mAGC values it sees at that moment and released
     * by uninitGlobals; the static audio setters check it for null, so they do nothing before
     * initialization or after teardown.
     */
    private static AudioDeviceModule audioDeviceModule = null;
    private static AudioErrorProxies audioErrorProxies = null;
    private static VloudBeautyManager beautyManager = null;
    /**
     * Maps a codec name to the maximum number of hardware decoder instances. It is read only in
     * the hardware branch of initGlobals.
     */
    private static ConcurrentHashMap<String, Integer> videoDecoderMaxInstanceLimitInfo = new ConcurrentHashMap<String, Integer>();

    /**
     * Read only when initGlobals builds the audio device module; hardware echo cancellation starts
     * off, while noise suppression and gain control start on.
     */
    private static boolean mAEC = false;
    private static boolean mNS = true;
    private static boolean mAGC = true;

    /**
     * Passed through setVideoAdapter to VloudSDKConfig.
     */
    public enum VideoLowQualityType {
        DISABLED,
        FRAMERATE,
        RESOLUTION,
        BALANCED
    }

    /*
     * 初始化上下文对象
     * */
    public synchronized static void initGlobals(Context context) {
        if (context == null) return;
        // Returns early if the native library could not be loaded, leaving initialized false.
        if (!initializeGlobal(context)) {
            return;
        }

        String fieldTrials = VloudSDKConfig.getFieldTrials();

        LogUtil.i(TAG, "initGlobals(" + initialized + ")"
                + ", use hardware accelerate: " + VloudSDKConfig.getVideoHwAcceleration()
                + ", hw aec: " + JavaAudioDeviceModule.isBuiltInAcousticEchoCancelerSupported()
                + ", hw ns: " + JavaAudioDeviceModule.isBuiltInNoiseSuppressorSupported()
                + ", field trials: " + fieldTrials + ", version: " + Common.VERSION_NUMBER);
        // A repeated call reaches this point, logs the current settings and returns without
        // rebuilding anything.
        if (initialized) {
            return;
        }

        audioErrorProxies = new AudioErrorProxies();
        // The hardware audio flags are captured here, so setAcousticEchoCanceler and its two
        // siblings must run before this call to have an effect. Both error callbacks go to the one
        // proxy object that setRecordErrorCallback and setTrackErrorCallback configure.
        audioDeviceModule =
                JavaAudioDeviceModule.builder(ContextUtils.getApplicationContext())
                        .setSamplesReadyCallback(VloudSDKConfig.getPipe())
                        .setAudioRecordErrorCallback(audioErrorProxies)
                        .setAudioTrackErrorCallback(audioErrorProxies)
                        .setUseHardwareAcousticEchoCanceler(mAEC)
                        .setUseHardwareNoiseSuppressor(mNS)
                        .setUseHardwareAutomaticGainControl(mAGC)
                        .createAudioDeviceModule();

        VideoEncoderFactory encoderFactory;
        VideoDecoderFactory decoderFactory;
        if (VloudSDKConfig.getVideoHwAcceleration()) {
            // Without an EglBase the hardware codecs get no shared context and use byte buffers.
            EglBase eglBase = VloudClient.getRootEglBase();
            EglBase.Context eglContext = eglBase == null ? null : eglBase.getEglBaseContext();
            encoderFactory = new DefaultVideoEncoderFactory(eglContext, true, true);
            decoderFactory = new DefaultVideoDecoderFactory(eglContext);
            // Limits added after this point are not seen, because the map is read only here.
            Set<Map.Entry<String, Integer>> set = videoDecoderMaxInstanceLimitInfo.entrySet();
            Iterator<Map.Entry<String, Integer>> iterator = set.iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, Integer> it = iterator.next();
                ((DefaultVideoDecoderFactory) decoderFactory).setMaxHardwareDecoderLimit(it.getKey(), it.getValue());
            }
        } else {
            encoderFactory = new SoftwareVideoEncoderFactory();
            decoderFactory = new SoftwareVideoDecoderFactory();
        }

        // Field trials are set before nativeInit. nativeInit takes the audio module pointer, the
        // built-in native audio codec factories and the chosen video factories, with its last five
        // pointer arguments passed as 0.
        nativeInitializeFieldTrials(fieldTrials);
        nativeInit(audioDeviceModule.getNativeAudioDeviceModulePointer(),
                new BuiltinAudioEncoderFactoryFactory().createNativeAudioEncoderFactory(),
                new BuiltinAudioDecoderFactoryFactory().createNativeAudioDecoderFactory(),
                encoderFactory,
                decoderFactory,
                0, 0, 0, 0, 0);
        VloudSDKConfig.initLog();
        // Set last, so an exception earlier in this method leaves the flag false and a later call
        // runs the whole setup again.
        initialized = true;
    }

    /*
     * 初始化上下文对象
     * */
    public synchronized static void initClient(Context context) {
        if (context == null) return;

        // Loads the native library and Android globals like initGlobals, but builds no audio
        // module or codec factories and leaves initialized unchanged. The result of
        // initializeGlobal is ignored.
        initializeGlobal(context);
        VloudSDKConfig.initLog();
    }

    public synchronized static void uninitGlobals() {
        if (initialized) {
            LogUtil.i(TAG, "uninitGlobals");

            // destroy removes the client it is given, so taking the first entry again and again
            // empties the list before the native side is closed.
            while (!clients.isEmpty()) {
                destroy(clients.get(0));
            }

            VloudSDKConfig.unInitLog();

            LogUtil.i(TAG, "close native");
            nativeClose();
            // The next initGlobals builds a new module, so this one is released.
            audioDeviceModule.release();
            audioDeviceModule = null;
            initialized = false;
        }
    }

    /*
     * 设置日志等级
     * */
    public static void setLoggingLevel(Logging.Severity level) {
        VloudSDKConfig.setLoggingLevel(level);
    }

    /*
     * 设置内部日志存储路径
     * */
    public static void setLoggingStoragePath(String path, int maxLogSize, Logging.Severity level) {
        VloudSDKConfig.setLoggingStoragePath(path, maxLogSize, level);
    }

    /*
    *设置日志回调
    * */
    public static void setLoggable(Loggable loggable, Logging.Severity level) {
        VloudSDKConfig.setLoggable(loggable, level);
    }

    public static void setVideoHwAcceleration(boolean enable) {
        VloudSDKConfig.setVideoHwAcceleration(enable);
    }

    public static void setVideoAdapter(VideoLowQualityType type) {
        VloudSDKConfig.setVideoAdapter(type);
    }

    public static void setOpusEncodeRedundancy(float red) {
        VloudSDKConfig.setOpusEncodeRedundancy(red);
    }

    public static void setAcousticEchoCanceler(boolean enable) {
        mAEC = enable;
    }

    public static void setNoiseSuppressor(boolean enable) {
        mNS = enable;
    }

    public static void setAutomaticGainControl(boolean enable) {
        mAGC = enable;
    }
    /*
    *  根据brtc提供的参数设置webrtc的参数如果不设置则使用webrtc的默认配置
    * */
    public static void addFieldTrails(String key) {
        VloudSDKConfig.addFieldTrials(key);
    }


    /**
     * The mute state is not stored, so it is not re-applied when a later initGlobals builds a new
     * module.
     */
    public static void setSpeakerMute(boolean mute) {
        if (audioDeviceModule != null) {
            audioDeviceModule.setSpeakerMute(mute);
        }
    }

    public static void setMicrophoneMute(boolean mute) {
        if (audioDeviceModule != null) {
            audioDeviceModule.setMicrophoneMute(mute);
        }
    }

    public static void setMicrophoneVolume(int volume) {
        if (audioDeviceModule != null) {
            audioDeviceModule.setMicrophoneVolume(volume);
        }
    }

    public static int getMicrophoneVolume() {
        if (audioDeviceModule != null) {
            return audioDeviceModule.getMicrophoneVolume();
        }

        // Also returned when no audio module exists, so 0 can mean "not initialized".
        return 0;
    }

    /**
     * 设置麦克风错误的通知回调
     */
    public static void setRecordErrorCallback(JavaAudioDeviceModule.AudioRecordErrorCallback callback) {
        // audioErrorProxies is only assigned in initGlobals, so this must be called after it.
        audioErrorProxies.setRecordErrorCallback(callback);
    }

    /**
     * 设置扬声器错误的通知回调
     */
    public static void setTrackErrorCallback(JavaAudioDeviceModule.AudioTrackErrorCallback callback) {
        audioErrorProxies.setTrackErrorCallback(callback);
    }


    /**
     * Create VloudClient object.
     *
     * @param params
     * @param observer
     * @return VloudClient
     */
    public synchronized static VloudClient create(String params, VloudClientObserver observer) {
        // Native code is given this wrapper as the observer, which lets setObserver change the app
        // observer later without touching native code.
        DefaultVloudClientObserver wrapper = new DefaultVloudClientObserver(observer);
        NativeObserverHold hold = nativeCreate(params, wrapper);
        // the last native pointer is the client itself, the rest are its observers
        Long[] observers = new Long[hold.nativeObservers.length - 1];
        // Example: for three returned pointers, observers gets length 2, nclient is element 2, and
        // elements 0 and 1 are copied back, so the hold keeps only observer pointers.
        long nclient = hold.nativeObservers[observers.length];
        System.arraycopy(hold.nativeObservers, 0, observers, 0, observers.length);
        hold.nativeObservers = observers;

        // The constructor throws if nclient is 0, and in that case the client is never added to
        // the list.
        VloudClient client = new VloudClientImp(nclient, hold, wrapper);
        clients.add(client);

        LogUtil.i(TAG, "Create new VloudClient, native object:" + nclient + ", current VloudClient count:" + clients.size());
        return client;
    }

    public synchronized static void destroy(VloudClient client) {
        // remove returns false for a client that was already destroyed or never registered, so a
        // second destroy does nothing. nativeDestroy runs before dispose, which zeroes the stored
        // native pointer.
        if (clients.remove(client)) {
            nativeDestroy(client);
            client.dispose();
        }
    }

    public abstract void dispose();

    /**
     * Set client observer
     *
     * @param observer
     */
    public abstract void setObserver(VloudClientObserver observer);


    /**
     * Refresh token before token expire
     *
     * @param token
     */
    public abstract void refreshToken(String token);

    /**
     * Set reconnect config
     *
     * @param config VloudConnectConfig
     */
    public abstract void setReconnectConfig(VloudConnectConfig config);


    public abstract VloudUser getUser(String userid);

    /**
     * join room with config.
     *
     * @param config
     */
    public abstract void joinRoom(JoinConfig config, String extInfo);


    @Deprecated
    public abstract void updateRoom(Boolean auido, Boolean door, String password);

    public abstract void updateRoom(RoomState roomInfo);


    public abstract void updateUser(String userId, UpdateUserInfo info);

    public abstract void changeMaster(String userId);

    public abstract void getUserList(int pageSize, int pageIndex);

    public abstract void getMessageList(int startSeq, int endSeq);

    public abstract void evictUser(String userId);

    public abstract void statisticsStatus(boolean qos, int failedCount, int delay);

    public abstract void reConnect(String param, int failedCount);

    /**
     * 数据传输通道（DateChannel）发送文本数据
     *
     * @param data
     */
    public abstract void dataChannelSendMessage(String data);

    public abstract void sendMessage(int cmdId, String to, String message);

    public abstract void sendCustomMessage(String to, String message);

    public abstract void setComments(String comments);


    /**
     * Publish local stream after join room success.
     *
     * @param stream Local stream object {@link VloudStream}
     */
    public abstract void addStream(VloudStream stream);

    public abstract void removeStream(VloudStream stream);


    public abstract void leaveRoom();

    public abstract void releaseRoom();


    public abstract void CreatePresence(boolean exlusive, String info);

    public abstract void PubPresence(VloudPresence presence, String param);

    public abstract void UpdatePresence(VloudPresence presence, Boolean exlusive, String curUser, String info);

    public abstract void GetPresenceInfo(VloudPresence presence);

    public abstract void GetPresencePubs(VloudPresence presence, long offset, long limit);

    public abstract void RequestPresence(VloudPresence presence);

    public abstract void ReleasePresence(VloudPresence presence);


    public abstract void AddDevice(VloudDevice device);


    /**
     * Change the usage attribute of the playback audio track.
     *
     * @param type AudioType
     */
    public abstract void setSystemVolumeType(int type);


    private static native void nativeInit(long audioDeviceModulePointer,
                                          long audioEncoderFactoryPointer, long audioDecoderFactoryPointer,
                                          VideoEncoderFactory encoderFactory, VideoDecoderFactory decoderFactory,
                                          long nativeAudioProcessor, long nativeFecControllerFactory,
                                          long nativeNetworkControllerFactory, long devExtNativeAudioDeviceModulePointer,
                                          long devExtNativeAudioProcessingPointer);

    private static native NativeObserverHold nativeCreate(String params, VloudClientObserver observer);

    private static native void nativeDestroy(VloudClient client);


    private static native void nativeClose();

    private static native void nativeInitializeAndroidGlobals();

    private static native void nativeInitializeFieldTrials(String fieldTrials);

    static native void nativeInjectLoggable(JNILogging jniLogging, int severity);

    static native void nativeDeleteLoggable();

    /**
     * Tries EGL 1.4 first and then EGL 1.0, logging the last exception if both fail. Only a
     * successful result is cached, so after a failure each call tries again and returns null.
     */
    synchronized static EglBase getRootEglBase() {
        if (VloudClient.rootEglBase == null) {
            EglBase eglbase = null;
            int[] attributes = EglBase.CONFIG_PLAIN;
            RuntimeException exception = null;
            try {
                eglbase = EglBase.createEgl14(attributes);
            } catch (RuntimeException ex) {
                exception = ex;
            }
            if (eglbase == null) {
                try {
                    eglbase = EglBase.createEgl10(attributes);
                } catch (RuntimeException ex) {
                    exception = ex;
                }
            }
            if (eglbase == null) {
                LogUtil.e(TAG, "Failed to create EglBase", exception);
            } else {
                VloudClient.rootEglBase = eglbase;
            }
        }
        return VloudClient.rootEglBase;
    }

    /**
     * Loads the library and Android globals only when they are not yet loaded. The return value
     * reports whether loading succeeded, and initGlobals uses it to return early.
     */
    private static boolean initializeGlobal(Context context) {
        if (!NativeLibrary.isLoaded()) {
            ContextUtils.initialize(context);
            NativeLibrary.initialize(new NativeLibrary.DefaultLoader(), "vloud_so");
            nativeInitializeAndroidGlobals();
        }
        return NativeLibrary.isLoaded();
    }

    /**
     * Lazily created under the class lock and never cleared by uninitGlobals, so every caller gets
     * the same instance.
     */
    public synchronized static VloudBeautyManager getVloudBeautyManager() {
        if (beautyManager == null) {
            beautyManager = new VloudBeautyManager();
        }
        return beautyManager;
    }

    /**
     *
     * @param codecName           视频解码器的名称
     * @param maxInstanceLimit   视频解码器名称最大实例数
     *
     *注意：
     * 此限制信息只在 {@link #initGlobals(Context)} 开启硬件加速时生效，必须在其之前调用
     *
     */
    public static void addVideoDecoderLimitInfo(String codecName, int maxInstanceLimit) {
        // put replaces any earlier limit for the same codec name, and a null codecName makes the
        // ConcurrentHashMap throw NullPointerException.
        if (videoDecoderMaxInstanceLimitInfo != null) {
            videoDecoderMaxInstanceLimitInfo.put(codecName, maxInstanceLimit);
        }
    }

}
