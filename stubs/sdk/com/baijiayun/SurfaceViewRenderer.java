// Stand-in for com.baijiayun.SurfaceViewRenderer (the maker's WebRTC fork): a SurfaceView that video
// sinks render into. Plain (no GL on the host): it keeps its resource name and, between init and
// release, reports the first frame and each new resolution to its RendererEvents.
package com.baijiayun;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.SurfaceView;

public class SurfaceViewRenderer extends SurfaceView implements VideoSink {
    private String resourceName;
    private RendererCommon.RendererEvents rendererEvents;
    private boolean firstFrameRendered;
    private int frameWidth;
    private int frameHeight;
    private int frameRotation;

    public SurfaceViewRenderer(Context context) {
        super(context);
    }

    public SurfaceViewRenderer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public synchronized void init(EglBase.Context sharedContext, RendererCommon.RendererEvents rendererEvents,
                                  int[] configAttributes, RendererCommon.GlDrawer drawer) {
        this.rendererEvents = rendererEvents;
        firstFrameRendered = false;
        frameWidth = 0;
        frameHeight = 0;
        frameRotation = 0;
    }

    public synchronized void release() {
        rendererEvents = null;
    }

    /** Starts as the view id's resource entry name, or "" for a view without one. */
    public String getResourceName() {
        if (resourceName == null) {
            try {
                resourceName = getResources().getResourceEntryName(getId());
            } catch (Resources.NotFoundException e) {
                resourceName = "";
            }
        }
        return resourceName;
    }

    public void setResourceName(String resourceName) {
        this.resourceName = resourceName;
    }

    public void clearImage() {
    }

    public void setMirror(boolean mirror) {
    }

    public void setMirrorVertically(boolean mirrorVertically) {
    }

    public void setScalingType(RendererCommon.ScalingType scalingType) {
    }

    @Override
    public synchronized void onFrame(VideoFrame frame) {
        if (rendererEvents == null) {
            return;
        }
        int width = frame.getBuffer().getWidth();
        int height = frame.getBuffer().getHeight();
        if (width != frameWidth || height != frameHeight || frame.getRotation() != frameRotation) {
            frameWidth = width;
            frameHeight = height;
            frameRotation = frame.getRotation();
            rendererEvents.onFrameResolutionChanged(width, height, frameRotation);
        }
        if (!firstFrameRendered) {
            firstFrameRendered = true;
            rendererEvents.onFirstFrameRendered();
        }
    }
}
