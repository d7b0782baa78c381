/*
 * Turns a failure code into an SDK error code. Two specific codes become
 * BRTCAVError.BRTC_ERR_ROOM_ENTER_FAIL, and every other code passes through unchanged.
 */
package org.jaltavia.sdk.utils;

import org.jaltavia.sdk.BRTCAVError;

public class TransErrorCode {
    public static int TranErrorCodeFromFailedCode(int failedCode) {
        // 特定的失败码统一映射为 -3301
        if (failedCode == 0x16 || failedCode == 0xd00) {
            return BRTCAVError.BRTC_ERR_ROOM_ENTER_FAIL;
        }
        return failedCode;
    }
}
