// Stand-in for com.baijiayun.SurfaceTextureHelper (the maker's WebRTC fork): owns the capture
// thread that capturers deliver frames on. The texture side is plain (no GL on the host).
package com.baijiayun;

import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.os.HandlerThread;

public class SurfaceTextureHelper {
    private final HandlerThread thread;
    private final Handler handler;

    private SurfaceTextureHelper(String threadName) {
        thread = new HandlerThread(threadName);
        thread.start();
        handler = new Handler(thread.getLooper());
    }

    public static SurfaceTextureHelper create(String threadName, EglBase.Context sharedContext) {
        return new SurfaceTextureHelper(threadName);
    }

    public Handler getHandler() {
        return handler;
    }

    public SurfaceTexture getSurfaceTexture() {
        return null;
    }

    public void setTextureSize(int textureWidth, int textureHeight) {
    }

    public void startListening(VideoSink listener) {
    }

    public void stopListening() {
    }

    /** Work already posted to the handler still runs; then the thread ends. */
    public void dispose() {
        thread.quitSafely();
    }
}
