// Stand-in for com.baijiayun.utils.BRTCLogListener (the maker's SDK utils): receives every line the
// SDK logs through LogUtil.
package com.baijiayun.utils;

public interface BRTCLogListener {
    /** level is an android.util.Log priority (Log.VERBOSE .. Log.ERROR). */
    void onLog(int level, String tag, String message);
}
