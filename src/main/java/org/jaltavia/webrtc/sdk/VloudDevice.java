/*
 * Collects device and environment facts for the SDK: CPU and memory load, Wi-Fi strength, network
 * type, manufacturer and model, platform, version, a per-call id and built-in audio effect
 * support. Each getter is independent and package-private. Those that call CpuUtil, WifiUtil or
 * NetworkUtil catch any Exception and return 0 or an empty string instead, so callers never see a
 * failure from them.
 */
package org.jaltavia.webrtc.sdk;

import android.content.Context;
import android.os.Build;

import com.baijiayun.audio.JavaAudioDeviceModule;

import java.util.UUID;

import org.jaltavia.webrtc.sdk.util.Common;
import org.jaltavia.webrtc.sdk.util.CpuUtil;
import org.jaltavia.webrtc.sdk.util.NetworkUtil;
import org.jaltavia.webrtc.sdk.util.WifiUtil;

public class VloudDevice {

    /**
     * Used by getMemUsage, getWifiStrength and getNetwork; the two CPU getters do not read it.
     */
    private Context context;

    public VloudDevice(Context context) {
        this.context = context;
    }

    int getAppCpu() {
        try {
            return CpuUtil.getAppCpuUsage();
        } catch (Exception e) {
            return 0;
        }
    }

    int getSysCpu() {
        try {
            return CpuUtil.getSystemCpuUsage();
        } catch (Exception e) {
            return 0;
        }
    }

    int getMemUsage() {
        try {
            return CpuUtil.getMemUsage(context);
        } catch (Exception e) {
            return 0;
        }
    }

    int getWifiStrength() {
        try {
            return WifiUtil.getInstance(context).getWifiStrength();
        } catch (Exception e) {
            return 0;
        }
    }

    String getHardCodecInfo() {
        return "";
    }

    String getOpenGLVersion() {
        return "";
    }

    /**
     * Joins two Build fields with an underscore; for example, manufacturer Acme and model X1 give
     * Acme_X1.
     */
    String getDevice() {
        return Build.MANUFACTURER + "_" + Build.MODEL;
    }

    String getNetwork() {
        try {
            return NetworkUtil.getNetworkType(context);
        } catch (Exception e) {
            return "";
        }
    }

    String getPlatform() {
        return "Android";
    }


    String getRole() {
        return "anchor";
    }

    String getVersion() {
        return Common.VERSION_NUMBER;
    }

    String getUA() {
        return "";
    }

    String getIP() {
        return "";
    }

    /**
     * Generates a fresh random UUID on every call, so successive calls give different ids for the
     * same device.
     */
    String getEID() {
        return UUID.randomUUID().toString();
    }

    /**
     * These three getters ask JavaAudioDeviceModule directly and, unlike the helpers above, catch
     * no exceptions.
     */
    boolean getBuiltInAECSupported() {
        return JavaAudioDeviceModule.isBuiltInAcousticEchoCancelerSupported();
    }

    boolean getBuiltInNSSupported() {
        return JavaAudioDeviceModule.isBuiltInNoiseSuppressorSupported();
    }

    boolean getBuiltInAGCSupported() {
        return JavaAudioDeviceModule.isBuiltInAutomaticGainControlSupported();
    }
}
