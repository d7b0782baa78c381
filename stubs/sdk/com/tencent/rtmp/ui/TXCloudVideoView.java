// Stand-in for the TRTC SDK's video view: a FrameLayout made for the caller's SurfaceView that
// takes its mirror, render mode and rotation. It draws nothing (the stand-in's frames are synthetic).
package com.tencent.rtmp.ui;

import android.view.SurfaceView;
import android.widget.FrameLayout;

public class TXCloudVideoView extends FrameLayout {
    public TXCloudVideoView(SurfaceView surfaceView) {
        super(surfaceView.getContext());
        // The caller adds the SurfaceView to its own parent, so it is not added here.
    }

    public void setMirror(boolean mirror) {
    }

    public void setRenderMode(int renderMode) {
    }

    public void setRenderRotation(int renderRotation) {
    }
}
