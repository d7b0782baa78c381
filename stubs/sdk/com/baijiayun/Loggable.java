// Stand-in for com.baijiayun.Loggable (the maker's WebRTC fork): receiver of engine log lines.
package com.baijiayun;

public interface Loggable {
    void onLogMessage(String message, Logging.Severity severity, String tag);
}
