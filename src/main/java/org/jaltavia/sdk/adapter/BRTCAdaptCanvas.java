package org.jaltavia.sdk.adapter;

import android.content.Context;
import android.widget.FrameLayout;

import org.jaltavia.sdk.BRTCDef;
import org.jaltavia.sdk.BRTCVideoView;

/**
 * The canvas the app creates and places in its layout. Its view is a FrameLayout; the engine
 * builds its own canvas inside it on each start call and hands it over through setCanvas. Settings
 * made before that are kept and passed on to every engine canvas.
 */
public class BRTCAdaptCanvas extends BRTCVideoView {
    private BRTCVideoView canvas;
    /**
     * Null until the app asks for an order, so the engine canvas keeps its own by default.
     */
    private Boolean mediaOverlay;

    public BRTCAdaptCanvas(Context context) {
        super(context);
    }

    @Override
    protected void init() {
        view = new FrameLayout(context);
    }

    public BRTCVideoView getCanvas() {
        return canvas;
    }

    /**
     * Called on the main thread after canvas.setParentView(getView()), whose view is added by a
     * task posted to the main thread, so removing the earlier engine views here leaves the new
     * one.
     */
    public void setCanvas(BRTCVideoView canvas) {
        ((FrameLayout) view).removeAllViews();
        this.canvas = canvas;
        canvas.setMirror(horizontalMirror, verticalMirror);
        canvas.setRenderMode(renderMode);
        canvas.setRenderRotation(renderRotation);
        if (mediaOverlay != null) {
            canvas.setZOrderMediaOverlay(mediaOverlay);
        }
    }

    @Override
    public void setMirror(boolean horizontalMirror, boolean verticalMirror) {
        this.horizontalMirror = horizontalMirror;
        this.verticalMirror = verticalMirror;
        if (canvas != null) {
            canvas.setMirror(horizontalMirror, verticalMirror);
        }
    }

    @Override
    public void setRenderMode(BRTCDef.BRTCVideoFillMode renderMode) {
        this.renderMode = renderMode;
        if (canvas != null) {
            canvas.setRenderMode(renderMode);
        }
    }

    @Override
    public void setRenderRotation(int rotation) {
        this.renderRotation = rotation;
        if (canvas != null) {
            canvas.setRenderRotation(rotation);
        }
    }

    @Override
    public void setZOrderMediaOverlay(boolean onTop) {
        this.mediaOverlay = onTop;
        if (canvas != null) {
            canvas.setZOrderMediaOverlay(onTop);
        }
    }
}
