/*
 * Picks the engine adapter behind the SDK. The Engine value selects either the VloudRTC or the
 * TXRTC factory method, and both are given the same internal params.
 */
package org.jaltavia.sdk.factory;

import org.jaltavia.sdk.adapter.ABRTC;
import org.jaltavia.sdk.adapter.BRTCInternalParams;
import org.jaltavia.sdk.adapter.txcore.TXRTC;
import org.jaltavia.sdk.adapter.vloudcore.VloudRTC;

public class BRTCFactory {
    /**
     * 引擎类型。
     */
    public enum Engine {
        BRTC,
        /**
         * 【腾讯TRTC-SDK】
         */
        TRTC
    }

    /**
     * Returns a new ABRTC from the chosen factory. The return after the switch makes VloudRTC the
     * result for any constant that no case matches. engine must not be null, because switching on
     * a null enum throws.
     */
    public static ABRTC createBRTCAdaptee(BRTCInternalParams brtcParams, Engine engine) {
        switch (engine) {
            case BRTC:
                return VloudRTC.createVloudRTC(brtcParams);
            case TRTC:
                return TXRTC.createTXRTC(brtcParams);
        }
        return VloudRTC.createVloudRTC(brtcParams);
    }
}
