/*
 * Applies beauty and whiteness levels to the beauty manager of whichever engine the adapter
 * supplies. Levels are clamped to 0–1 and cached in fields. Values set before setBRTCAdapter are
 * therefore kept, and updateParams pushes them to the engine once the adapter arrives. After that,
 * setter calls go straight to the current engine's manager: the TX manager gets an int from 0 to
 * 9, and the Vloud manager gets the float.
 */
package org.jaltavia.sdk;

import com.tencent.liteav.beauty.TXBeautyManager;

import org.jaltavia.sdk.adapter.ABRTC;
import org.jaltavia.sdk.adapter.txcore.TXRTC;
import org.jaltavia.sdk.adapter.vloudcore.VloudRTC;
import org.jaltavia.sdk.factory.BRTCFactory;
import org.jaltavia.webrtc.sdk.VloudBeautyManager;

public class BRTCBeautyManagerImpl implements BRTCBeautyManager {
    private static final String TAG = "BRTCBeautyManagerImpl";

    /**
     * Defaults to BRTC, so before any adapter is set the setters take the Vloud branch, which does
     * nothing while vloudBeautyManager is null.
     */
    private BRTCFactory.Engine engineType = BRTCFactory.Engine.BRTC;
    private TXBeautyManager txBeautyManager;
    private VloudBeautyManager vloudBeautyManager;
    /**
     * True when either level is above 0; only updateEnableState computes it.
     */
    private boolean enabled = false;
    private float beautyLevel = 0;
    private float whitenessLevel = 0;

    private void updateParams(){
        updateEnableState();
        if(txBeautyManager != null) {
            txBeautyManager.setBeautyStyle(1);
            // When disabled, the TX manager gets 0; otherwise the float is scaled by 10 and
            // truncated. For example, beauty 0 with whiteness 0.35 gives enabled true, beauty 0
            // and whiteness 3.
            txBeautyManager.setBeautyLevel(enabled ? (int) (beautyLevel*10) : 0);
            txBeautyManager.setWhitenessLevel(enabled ? (int) (whitenessLevel*10) : 0);
        }

        if(vloudBeautyManager != null) {
            vloudBeautyManager.setEnabled(enabled);
            vloudBeautyManager.setBeautyLevel(beautyLevel);
            vloudBeautyManager.setWhitenessLevel(whitenessLevel);
        }
    }

    private void updateEnableState() {
        boolean enableBeauty = beautyLevel > 0;
        boolean enableWhiteness = whitenessLevel > 0;
        enabled = enableBeauty || enableWhiteness;
        if (vloudBeautyManager != null) {
            vloudBeautyManager.setEnabled(enabled);
        }
    }

    @Override
    public void setBeautyLevel(float beautyLevel) {
        // 取值范围为0-1之间, 0代表关闭,1代表最大。
        beautyLevel = Math.min(1.0f, Math.max(0.0f, beautyLevel));
        this.beautyLevel = beautyLevel;
        if(engineType == BRTCFactory.Engine.TRTC && txBeautyManager != null) {
            // The TRTC path also caps the stored level at 0.9, so 1.0 is sent as 9 and the capped
            // value stays in the field for later updateParams calls.
            this.beautyLevel = Math.min(0.9f, this.beautyLevel);
            txBeautyManager.setBeautyLevel((int) (this.beautyLevel * 10));
        } else if(engineType == BRTCFactory.Engine.BRTC && vloudBeautyManager != null) {
            updateEnableState();
            vloudBeautyManager.setBeautyLevel(beautyLevel);
        }
    }

    @Override
    public void setWhitenessLevel(float whitenessLevel) {
        // 取值范围为0-1之间, 0代表关闭,1代表最大。
        whitenessLevel = Math.min(1.0f, Math.max(0.0f, whitenessLevel));
        this.whitenessLevel = whitenessLevel;
        if(engineType == BRTCFactory.Engine.TRTC && txBeautyManager != null) {
            this.whitenessLevel = Math.min(0.9f, this.whitenessLevel);
            txBeautyManager.setWhitenessLevel((int) (this.whitenessLevel * 10));
        } else if (engineType == BRTCFactory.Engine.BRTC && vloudBeautyManager != null) {
            updateEnableState();
            vloudBeautyManager.setWhitenessLevel(whitenessLevel);
        }
    }

    public void setBRTCAdapter(ABRTC brtcAdapter) {
        if (brtcAdapter instanceof TXRTC) {
            engineType = BRTCFactory.Engine.TRTC;
            txBeautyManager = ((TXRTC) brtcAdapter).getBeautyManager();
        } else if (brtcAdapter instanceof VloudRTC) {
            engineType = BRTCFactory.Engine.BRTC;
            vloudBeautyManager = ((VloudRTC) brtcAdapter).getVloudBeautyManager();
        }
        // A previously obtained manager is not cleared, so after both adapter types have been set,
        // updateParams writes to both managers.
        updateParams();
    }
}
