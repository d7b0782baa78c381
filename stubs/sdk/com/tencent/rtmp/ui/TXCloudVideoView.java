// Stand-in for the TRTC SDK's video view: a FrameLayout around the SurfaceView it is given that
// keeps its mirror, render mode and rotation. It draws nothing (the stand-in's frames are synthetic).
package com.tencent.rtmp.ui;

import android.view.SurfaceView;
import android.widget.FrameLayout;

public class TXCloudVideoView extends FrameLayout {
    private final SurfaceView surfaceView;
    private boolean mirror;
    private int renderMode;
    private int renderRotation;

    public TXCloudVideoView(SurfaceView surfaceView) {
        super(surfaceView.getContext());
        // The caller adds the SurfaceView to its own parent, so it is not added here.
        this.surfaceView = surfaceView;
    }

    public void setMirror(boolean mirror) {
        this.mirror = mirror;
    }

    public void setRenderMode(int renderMode) {
        this.renderMode = renderMode;
    }

    public void setRenderRotation(int renderRotation) {
        this.renderRotation = renderRotation;
    }
}
