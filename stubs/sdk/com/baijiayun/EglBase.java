// Stand-in for com.baijiayun.EglBase (the maker's WebRTC fork). Plain: there is no GL on the host,
// so this is a usable object that draws nothing.
package com.baijiayun;

import android.graphics.SurfaceTexture;

public class EglBase {
    public interface Context {
    }

    public static final int[] CONFIG_PLAIN = new int[0];
    public static final int[] CONFIG_PIXEL_BUFFER = new int[0];

    private final Context eglBaseContext = new Context() {
    };

    public static EglBase create(Context sharedContext, int[] configAttributes) {
        return new EglBase();
    }

    public static EglBase createEgl14(int[] configAttributes) {
        return new EglBase();
    }

    public static EglBase createEgl10(int[] configAttributes) {
        return new EglBase();
    }

    public Context getEglBaseContext() {
        return eglBaseContext;
    }

    public void createSurface(SurfaceTexture surfaceTexture) {
    }

    public void createDummyPbufferSurface() {
    }

    public void makeCurrent() {
    }

    public int surfaceWidth() {
        return 0;
    }

    public int surfaceHeight() {
        return 0;
    }

    public void swapBuffers() {
    }

    public void release() {
    }
}
