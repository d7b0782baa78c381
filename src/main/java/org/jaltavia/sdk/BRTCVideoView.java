package org.jaltavia.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

/**
 * A view that shows a video stream. The constructor calls init(), which a subclass uses to create
 * its view; fields of the subclass are not yet set at that point.
 */
public abstract class BRTCVideoView {
    protected Context context;
    protected View view;
    protected Handler mainHandler;
    protected BRTCDef.BRTCVideoFillMode renderMode;
    /**
     * Ordinal of BRTCDef.BRTCVideoRotation.
     */
    protected int renderRotation;
    protected boolean horizontalMirror;
    protected boolean verticalMirror;

    public BRTCVideoView(Context context) {
        this.context = context;
        this.mainHandler = new Handler(Looper.getMainLooper());
        this.renderMode = BRTCDef.BRTCVideoFillMode.BRTCVideoFillMode_Fit;
        this.renderRotation = 0;
        init();
    }

    public View getView() {
        return view;
    }

    public Context getContext() {
        return context;
    }

    public abstract void setMirror(boolean horizontalMirror, boolean verticalMirror);

    public abstract void setRenderMode(BRTCDef.BRTCVideoFillMode renderMode);

    public abstract void setRenderRotation(int rotation);

    public abstract void setZOrderMediaOverlay(boolean onTop);

    protected abstract void init();
}
