// Stand-in for com.baijiayun.JNILogging (the maker's WebRTC fork): the object native code logs
// through; it hands each line to the injected Loggable.
package com.baijiayun;

public class JNILogging {
    private final Loggable loggable;

    public JNILogging(Loggable loggable) {
        this.loggable = loggable;
    }

    /** Called by the engine for each log line; severity is a Logging.Severity ordinal. */
    public void logToInjectable(String message, Integer severity, String tag) {
        loggable.onLogMessage(message, Logging.Severity.values()[severity], tag);
    }
}
