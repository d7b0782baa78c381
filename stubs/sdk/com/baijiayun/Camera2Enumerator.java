// Stand-in for com.baijiayun.Camera2Enumerator (the maker's WebRTC fork): the same two synthetic
// cameras as Camera1Enumerator.
package com.baijiayun;

import android.content.Context;

public class Camera2Enumerator extends Camera1Enumerator {
    public Camera2Enumerator(Context context) {
    }

    public static boolean isSupported(Context context) {
        return true;
    }
}
