/*
 * Holds process-wide static settings: video hardware acceleration, field-trial strings, logging
 * targets and a shared audio pipe. initLog reads the logging settings when it runs, so
 * setLoggingLevel, setLoggingStoragePath and setLoggable must be called before it to take effect.
 * unInitLog disposes the file sink, removes the injected logger, clears the collected field trials
 * and restores hardware acceleration. getFieldTrials joins fixed trials with those added through
 * setVideoAdapter, setOpusEncodeRedundancy or addFieldTrials, and getPipe always returns the same
 * audio pipe.
 */
package org.jaltavia.webrtc.sdk;

import com.baijiayun.CallSessionFileRotatingLogSink;
import com.baijiayun.JNILogging;
import com.baijiayun.Loggable;
import com.baijiayun.Logging;

import java.io.File;
import java.util.LinkedList;
import java.util.List;

import org.jaltavia.webrtc.sdk.audio.LocalAudioDataPipe;
import org.jaltavia.webrtc.sdk.util.Common;

class VloudSDKConfig {

    //视频是否使用硬编码，默认是true,false则表示使用软编码
    private static boolean mVideoHwAcceleration = true;

    //设置webrtc fieldtrial
    private static List<String> fieldTrialList = new LinkedList<String>();

    //日志输出等级
    static private Logging.Severity level = Logging.Severity.LS_ERROR;

    //日志存储路径，为null表示不存储
    static private String storagePath = null;
    //日志文件最大值
    static private int storageMaxSize = 0;
    //日志存储等级，该等级的日志才会存入文件中
    static private Logging.Severity storageLevel = Logging.Severity.LS_ERROR;
    //日志输出对象
    static private CallSessionFileRotatingLogSink mCallSessionFileRotatingLogSink = null;

    /**
     * When non-null, this logger replaces debug output in initLog and is injected into both Java
     * and native logging at LoggableLevel.
     */
    static private Loggable loggable = null;
    static private Logging.Severity LoggableLevel = Logging.Severity.LS_ERROR;


    // Audio pipe to inject data during RTC.
    private static final LocalAudioDataPipe pipe = new LocalAudioDataPipe();

    //用于设置日志输出等级
    static void setLoggingLevel(Logging.Severity level) {
        VloudSDKConfig.level = level;
    }

    //设置日志存储路径
    static void setLoggingStoragePath(String path, int maxSize, Logging.Severity level) {
        // File.mkdir creates only the last path component, so a missing parent leaves the folder
        // uncreated while the path is still stored. A null path throws before anything is stored.
        File dir = new File(path);
        if (!dir.exists()) {
            dir.mkdir();
        }
        VloudSDKConfig.storagePath = path;
        VloudSDKConfig.storageMaxSize = maxSize;
        VloudSDKConfig.storageLevel = level;
    }

    //注入外部日志输出
    public static void setLoggable(Loggable injectableLogger, Logging.Severity level) {
        loggable = injectableLogger;
        LoggableLevel = level;
    }

    //用于设置视频编码硬编，true为硬编，false为软编
    static void setVideoHwAcceleration(boolean acceleration) {
        mVideoHwAcceleration = acceleration;
    }

    static boolean getVideoHwAcceleration() {
        return mVideoHwAcceleration;
    }

    //用于设置网络弱情况下视频降级
    static void setVideoAdapter(VloudClient.VideoLowQualityType videoLowQualityOption) {
        // Appends the prefix, the enum constant's name and a slash; for example, a constant named
        // X adds the prefix followed by X/. Repeated calls add further entries instead of
        // replacing earlier ones.
        addFieldTrials(Common.VLOUD_DEGRADATION_PREFERENCE + videoLowQualityOption.name() + "/");
    }

    //用于设置音频opus编码冗余度
    static void setOpusEncodeRedundancy(float redundancy) {
        // String concatenation turns the float into text, so 0.5f adds the prefix followed by
        // 0.5/.
        addFieldTrials(Common.VLOUD_OPUS_ENCODE_REDUNDANCY + redundancy + "/");
    }

    static void addFieldTrials(String trials) {
        fieldTrialList.add(trials);
    }

    /**
     * Starts with two fixed trials, each followed by the enable marker, then appends the added
     * trials in insertion order, duplicates included. With nothing added, the result holds only
     * the two fixed trials.
     */
    static String getFieldTrials() {
        StringBuilder fieldTrials = new StringBuilder();

        fieldTrials.append(Common.WEBRTC_VIDEO_MTK_SUPPORTED);
        fieldTrials.append(Common.WEBRTC_FIELD_TRIAL_ENABLE);

        fieldTrials.append(Common.WEBRTC_VIDEO_SPS_PPS_IDR_IS_H264_KEY_FRAME);
        fieldTrials.append(Common.WEBRTC_FIELD_TRIAL_ENABLE);

        for (String trial : fieldTrialList) {
            fieldTrials.append(trial);
        }
        return fieldTrials.toString();
    }

    static void initLog() {

        if (loggable == null) {
            Logging.enableLogToDebugOutput(level);
        }

        // 设置了日志存储路径时才写入文件
        if (VloudSDKConfig.storagePath != null) {
            // Timestamps and thread ids are switched on only when a storage path makes initLog
            // write to a file.
            Logging.enableLogTimeStamps();
            Logging.enableLogThreads();
            mCallSessionFileRotatingLogSink = new CallSessionFileRotatingLogSink(storagePath,
                    storageMaxSize,
                    storageLevel);
        }

        if (loggable != null) {
            Logging.injectLoggable(loggable, LoggableLevel);
            VloudClient.nativeInjectLoggable(new JNILogging(loggable), LoggableLevel.ordinal());
        }

    }

    //反初始化
    static void unInitLog() {
        // Only the file sink, injected logger, field trials and acceleration flag are reset here.
        // level, storagePath, storageMaxSize and storageLevel keep their values, so a later
        // initLog writes to the same path again.
        if (mCallSessionFileRotatingLogSink != null) {
            mCallSessionFileRotatingLogSink.dispose();
            mCallSessionFileRotatingLogSink = null;
        }
        if (loggable != null) {
            loggable = null;
            Logging.deleteInjectedLoggable();
            VloudClient.nativeDeleteLoggable();
        }
        fieldTrialList.clear();
        mVideoHwAcceleration = true;
    }

    // Get the audio pipe SDK instance.
    static LocalAudioDataPipe getPipe() {
        return pipe;
    }
}
