// Stand-in for com.baijiayun.CallSessionFileRotatingLogSink (the maker's WebRTC fork): the engine's
// native log files. Plain: the engine stand-in writes no native log.
package com.baijiayun;

public class CallSessionFileRotatingLogSink {
    public CallSessionFileRotatingLogSink(String dirPath, int maxFileSize, Logging.Severity severity) {
    }

    public void dispose() {
    }
}
