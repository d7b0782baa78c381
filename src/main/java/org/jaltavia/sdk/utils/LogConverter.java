/*
 * Converts between BRTCLogLevel, its int value and the com.baijiayun Logging.Severity. It also
 * decides whether a message of a given severity passes the configured level.
 */
package org.jaltavia.sdk.utils;

import com.baijiayun.Logging;

import org.jaltavia.sdk.BRTCDef;

public class LogConverter {
    /**
     * brtcLogLevel must be non-null, since getValue is called on it.
     */
    public static int convertBRTCLogLevelToInt(BRTCDef.BRTCLogLevel brtcLogLevel) {
        return brtcLogLevel.getValue();
    }

    /**
     * Clamps to a valid index, then picks by position in values() rather than by matching
     * getValue. For example, -2 gives the first constant and 99 gives the last.
     */
    public static BRTCDef.BRTCLogLevel convertIntToBRTCLogLevel(int logLevel) {
        logLevel = Math.max(0, logLevel);
        logLevel = Math.min(logLevel, BRTCDef.BRTCLogLevel.values().length-1);
        return BRTCDef.BRTCLogLevel.values()[logLevel];
    }

    public static boolean compareLogLevel(BRTCDef.BRTCLogLevel brtcLogLevel, Logging.Severity logSeverity) {
        // Verbose messages pass only at the Verbose level. Info, warning and error messages pass
        // when the configured level is lessEqualsThan Info, Warn or Fatal respectively. Any other
        // severity is rejected.
        switch (logSeverity) {
            case LS_VERBOSE:
                return brtcLogLevel == BRTCDef.BRTCLogLevel.BRTCLogLevelVerbose;
            case LS_INFO:
                return brtcLogLevel.lessEqualsThan(BRTCDef.BRTCLogLevel.BRTCLogLevelInfo);
            case LS_WARNING:
                return brtcLogLevel.lessEqualsThan(BRTCDef.BRTCLogLevel.BRTCLogLevelWarn);
            case LS_ERROR:
                return brtcLogLevel.lessEqualsThan(BRTCDef.BRTCLogLevel.BRTCLogLevelFatal);
            default:
                return false;
        }
    }
}
