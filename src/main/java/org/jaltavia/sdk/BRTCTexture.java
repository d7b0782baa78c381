package org.jaltavia.sdk;

import android.graphics.Matrix;

/**
 * A video texture with the EGL context it lives in. textureType 2 is RGB, any other value OES.
 */
public class BRTCTexture {
    public int textureId;
    public javax.microedition.khronos.egl.EGLContext eglContext10;
    public android.opengl.EGLContext eglContext14;
    public int textureType;
    public Matrix matrix;
}
