// Stand-in for com.baijiayun.Logging (the maker's WebRTC fork): the engine's log switches. Plain;
// the severity order matters, since its ordinal is handed to native code.
package com.baijiayun;

public class Logging {
    public enum Severity { LS_VERBOSE, LS_INFO, LS_WARNING, LS_ERROR }

    public static void enableLogToDebugOutput(Severity severity) {
    }

    public static void enableLogTimeStamps() {
    }

    public static void enableLogThreads() {
    }

    public static void injectLoggable(Loggable loggable, Severity severity) {
    }

    public static void deleteInjectedLoggable() {
    }
}
