/*
 * Routes each device call according to which adapter is set. If setBRTCAdapter was given a TXRTC,
 * the call goes to that engine's TXDeviceManager and its result is returned unchanged. Otherwise
 * it falls back to the ABRTC adapter: calls the adapter supports return 0 once issued, and calls
 * it has no counterpart for return -1, 0 or false. Setting a new adapter replaces both fields, so
 * the manager follows whichever engine was set last.
 */
package org.jaltavia.sdk;

import com.tencent.liteav.device.TXDeviceManager;

import org.jaltavia.sdk.adapter.ABRTC;
import org.jaltavia.sdk.adapter.txcore.TXRTC;
import org.jaltavia.sdk.adapter.vloudcore.VloudRTC;

/**
 * Camera and audio-route controls of the current adapter: the TRTC engine's own device manager,
 * or the BRTC engine's adapter calls. Until an adapter is set, every call fails with -1 or false.
 */
public class BRTCDeviceManagerImpl implements BRTCDeviceManager {
    private ABRTC adapter;
    private TXDeviceManager txDeviceManager;

    public BRTCDeviceManagerImpl() {
    }

    public void setBRTCAdapter(ABRTC adapter) {
        this.adapter = adapter;
        // Caching the device manager once lets every method test this field first; passing null
        // clears both routes, so later calls take their -1 or false paths.
        txDeviceManager = adapter instanceof TXRTC ? ((TXRTC) adapter).getDeviceManager() : null;
    }

    @Override
    public int setCameraZoomRatio(float ratio) {
        if (txDeviceManager != null) {
            return txDeviceManager.setCameraZoomRatio(ratio);
        }
        if (adapter == null) {
            return -1;
        }
        // The adapter takes a whole-number zoom, so the ratio is truncated (2.7 becomes 2, 1.5
        // becomes 1), and 0 is returned without any result from the adapter.
        adapter.setZoom((int) ratio);
        return 0;
    }

    /**
     * The BRTC engine has no focus position; it fails with -1.
     */
    @Override
    public int setCameraFocusPosition(int x, int y) {
        if (txDeviceManager != null) {
            return txDeviceManager.setCameraFocusPosition(x, y);
        }
        return -1;
    }

    @Override
    public float getCameraZoomMaxRatio() {
        if (txDeviceManager != null) {
            return txDeviceManager.getCameraZoomMaxRatio();
        }
        // On the fallback route 0 is returned, since no maximum is known there.
        return 0;
    }

    @Override
    public boolean enableCameraTorch(boolean enable) {
        if (txDeviceManager != null) {
            return txDeviceManager.enableCameraTorch(enable);
        }
        return adapter != null && adapter.enableTorch(enable);
    }

    @Override
    public boolean isFrontCamera() {
        if (txDeviceManager != null) {
            return txDeviceManager.isFrontCamera();
        }
        // Only a VloudRTC adapter can report the side; any other adapter, or none, counts as not
        // front.
        return adapter instanceof VloudRTC && ((VloudRTC) adapter).isFrontCamera();
    }

    /**
     * The BRTC engine only toggles the camera, so it is switched only when frontCamera differs
     * from the current side.
     */
    @Override
    public int switchCamera(boolean frontCamera) {
        if (txDeviceManager != null) {
            return txDeviceManager.switchCamera(frontCamera);
        }
        if (adapter == null) {
            return -1;
        }
        // The adapter can only toggle, so comparing first avoids flipping away from the side
        // already requested.
        if (frontCamera != isFrontCamera()) {
            adapter.switchCamera();
        }
        return 0;
    }

    @Override
    public int enableCameraAutoFocus(boolean enabled) {
        if (txDeviceManager != null) {
            return txDeviceManager.enableCameraAutoFocus(enabled);
        }
        return -1;
    }

    @Override
    public boolean isAutoFocusEnabled() {
        if (txDeviceManager != null) {
            return txDeviceManager.isAutoFocusEnabled();
        }
        return false;
    }

    @Override
    public int setSystemVolumeType(BRTCDef.BRTCSystemVolumeType systemVolumeType) {
        if (txDeviceManager != null) {
            switch (systemVolumeType) {
                case BRTCSystemVolumeTypeVOIP:
                    return txDeviceManager.setSystemVolumeType(TXDeviceManager.TXSystemVolumeType.TXSystemVolumeTypeVOIP);
                case BRTCSystemVolumeTypeMedia:
                    return txDeviceManager.setSystemVolumeType(TXDeviceManager.TXSystemVolumeType.TXSystemVolumeTypeMedia);
                case BRTCSystemVolumeTypeAuto:
                // Auto and any value not listed map to the engine's auto volume type.
                default:
                    return txDeviceManager.setSystemVolumeType(TXDeviceManager.TXSystemVolumeType.TXSystemVolumeTypeAuto);
            }
        }
        if (adapter == null) {
            return -1;
        }
        adapter.setSystemVolumeType(systemVolumeType);
        return 0;
    }

    @Override
    public int setAudioRoute(BRTCDef.BRTCAudioRoute audioRoute) {
        if (txDeviceManager != null) {
            // Only the earpiece value maps to the earpiece route; every other route value becomes
            // speakerphone.
            return txDeviceManager.setAudioRoute(audioRoute == BRTCDef.BRTCAudioRoute.BRTCAudioModeEarpiece
                    ? TXDeviceManager.TXAudioRoute.TXAudioRouteEarpiece
                    : TXDeviceManager.TXAudioRoute.TXAudioRouteSpeakerphone);
        }
        if (adapter == null) {
            return -1;
        }
        adapter.setAudioRoute(audioRoute);
        return 0;
    }
}
