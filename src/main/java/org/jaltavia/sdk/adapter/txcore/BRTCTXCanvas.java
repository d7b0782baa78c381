/*
 * Shows video in a SurfaceView wrapped by a TXCloudVideoView, and sizes that surface inside a
 * FrameLayout parent. Mirror, render mode and rotation are passed on to the wrapper. Mode and
 * rotation changes also re-run the resize, which runs on mainHandler. In Fit mode the resize
 * letterboxes the surface to the aspect ratio last given to setFrameSize; otherwise the surface
 * fills the parent. setParentView must come first: until the surface is added, its layout params
 * are null, so resizing is skipped and setZOrderMediaOverlay returns early.
 */
package org.jaltavia.sdk.adapter.txcore;

import android.content.Context;
import android.util.Pair;
import android.view.Gravity;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;

import com.baijiayun.utils.LogUtil;
import com.tencent.rtmp.ui.TXCloudVideoView;

import org.jaltavia.sdk.BRTCDef;
import org.jaltavia.sdk.BRTCVideoView;

class BRTCTXCanvas extends BRTCVideoView {
    private static final String TAG = "BRTCTXCanvas";
    private SurfaceView surfaceView;
    private FrameLayout parentView;
    private int width;
    private int height;

    BRTCTXCanvas(Context context) {
        super(context);
    }

    @Override
    public void setMirror(boolean horizontalMirror, boolean verticalMirror) {
        TXCloudVideoView videoView = (TXCloudVideoView) view;
        LogUtil.i(TAG, "setMirror: " + horizontalMirror);
        // Only the horizontal flag reaches the wrapper.
        videoView.setMirror(horizontalMirror);
    }

    @Override
    public void setRenderMode(BRTCDef.BRTCVideoFillMode renderMode) {
        this.renderMode = renderMode;
        TXCloudVideoView videoView = (TXCloudVideoView) view;
        switch (renderMode) {
            case BRTCVideoFillMode_Fill:
                // full fill screen
                videoView.setRenderMode(0);
                break;
            case BRTCVideoFillMode_Fit:
            default:
                // adjust to resolution
                videoView.setRenderMode(1);
                break;
        }
        // The mode picks letterboxed or full-parent layout, so the surface size is recomputed.
        updateViewSize();
    }

    @Override
    public void setRenderRotation(int rotation) {
        this.renderRotation = rotation;
        TXCloudVideoView videoView = (TXCloudVideoView) view;
        videoView.setRenderRotation(rotation);
        updateViewSize();
    }

    @Override
    public void setZOrderMediaOverlay(final boolean onTop) {
        // A call made before setParentView is dropped.
        if (null == parentView) {
            return;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // The surface is removed and re-added so it reattaches to the window with the new
                // z-order, keeping its current layout params.
                surfaceView.setZOrderMediaOverlay(onTop);
                parentView.removeAllViews();
                parentView.addView(surfaceView, surfaceView.getLayoutParams());
            }
        });
    }

    @Override
    protected void init() {
        surfaceView = new SurfaceView(context);
        view = new TXCloudVideoView(surfaceView);
        // view must be assigned before these calls, since each one casts it to TXCloudVideoView;
        // they replay the stored settings onto the new wrapper.
        setMirror(horizontalMirror, verticalMirror);
        setRenderMode(renderMode);
        setRenderRotation(renderRotation);
    }

    void setParentView(View parent) {
        parentView = (FrameLayout) parent;
        // The add is posted to the main thread, so until it runs the surface has no layout params
        // and updateViewSize does nothing.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                //add surfaceView as subview
                parentView.addView(surfaceView);
            }
        });

        parentView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // Only a real bounds change triggers a resize, because the Fit size depends on the
                // parent's width and height.
                if (left != oldLeft || top != oldTop || right != oldRight || bottom != oldBottom) {
                    updateViewSize();
                }
            }
        });
    }

    void setFrameSize(int width, int height) {
        int oldWidth = this.width;
        int oldHeight = this.height;
        this.width = width;
        this.height = height;
        // An unchanged size skips a redundant layout pass.
        if (oldWidth != width || oldHeight != height) {
            updateViewSize();
        }
    }

    private void updateViewSize() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                FrameLayout.LayoutParams flp = (FrameLayout.LayoutParams) surfaceView.getLayoutParams();
                // Null means the surface has not been added to the parent yet.
                if (flp == null) {
                    return;
                }
                if (renderMode == BRTCDef.BRTCVideoFillMode.BRTCVideoFillMode_Fit) {
                    Pair<Integer, Integer> size = getScaleSize();
                    flp.width = size.first;
                    flp.height = size.second;
                    // Centering splits the unused space evenly on both sides.
                    flp.gravity = Gravity.CENTER;
                } else {
                    flp.width = FrameLayout.LayoutParams.MATCH_PARENT;
                    flp.height = FrameLayout.LayoutParams.MATCH_PARENT;
                }
                surfaceView.setLayoutParams(flp);
            }
        });
    }

    private Pair<Integer, Integer> getScaleSize() {
        // With no frame size known, Fit falls back to the full parent size, which also avoids
        // dividing by zero.
        if (width == 0 || height == 0) {
            return new Pair<>(parentView.getWidth(), parentView.getHeight());
        }

        int wLimit = parentView.getWidth();
        int hLimit = parentView.getHeight();
        float wScale = wLimit * 1.0f / width;
        float hScale = hLimit * 1.0f / height;
        // The smaller scale keeps both sides inside the parent: a 1080x1920 parent with a 640x480
        // frame gives 1.6875 and 4, so 1.6875 is used and the result is 1080x810.
        float scale = Math.min(wScale, hScale);
        return new Pair<>((int) (width * scale), (int) (height * scale));
    }
}
