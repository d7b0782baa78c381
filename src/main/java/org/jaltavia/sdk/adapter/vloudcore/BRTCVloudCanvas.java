/*
 * Adapts a VloudViewRenderer to BRTCVideoView so a stream can draw into a FrameLayout supplied by
 * the caller. Every view change is posted to mainHandler rather than applied on the caller's
 * thread. Renderer setup follows window attachment: attaching posts init and detaching posts
 * release, guarded by eglContextCreated so each happens once per attach. setRenderMode,
 * setRenderRotation and setZOrderMediaOverlay do nothing until setParentView has stored a
 * FrameLayout.
 */
package org.jaltavia.sdk.adapter.vloudcore;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.baijiayun.RendererCommon;

import org.jaltavia.sdk.BRTCDef;
import org.jaltavia.sdk.BRTCVideoView;
import org.jaltavia.webrtc.sdk.VloudViewRenderer;

class BRTCVloudCanvas extends BRTCVideoView {

    /**
     * Flipped on the calling thread when init or release is posted, not when it runs, so repeated
     * attach or detach events are ignored.
     */
    private boolean eglContextCreated = false;
    private boolean horizontalMirror;
    private boolean verticalMirror;
    private FrameLayout parentView;

    BRTCVloudCanvas(Context context) {
        super(context);
    }

    @Override
    public void setMirror(final boolean horizontalMirror, final boolean verticalMirror) {
        // Unlike the other setters this has no parentView check, so it takes effect even when
        // called from init before the view is placed.
        final VloudViewRenderer videoView = (VloudViewRenderer) view;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                videoView.setMirror(horizontalMirror);
                videoView.setMirrorVertically(verticalMirror);
                videoView.requestLayout();
            }
        });
    }

    @Override
    public void setRenderMode(final BRTCDef.BRTCVideoFillMode renderMode) {
        if (null == parentView) {
            return;
        }
        final VloudViewRenderer videoView = (VloudViewRenderer) view;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Only Fill maps to SCALE_ASPECT_FILL; Fit and any other mode fall through to
                // SCALE_ASPECT_FIT.
                switch (renderMode) {
                    case BRTCVideoFillMode_Fill:
                        videoView.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL);
                        break;
                    case BRTCVideoFillMode_Fit:
                    default:
                        videoView.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT);
                }
                videoView.requestLayout();
            }
        });
    }

    @Override
    public void setRenderRotation(int rotation) {
        if (null == parentView) {
            return;
        }
        final VloudViewRenderer videoView = (VloudViewRenderer) view;
        // rotation is used as an ordinal of BRTCVideoRotation on the calling thread, so a negative
        // or too-large value throws ArrayIndexOutOfBoundsException before anything is posted; the
        // switch then sets the view rotation in degrees.
        final BRTCDef.BRTCVideoRotation brtcRotation = BRTCDef.BRTCVideoRotation.values()[rotation];
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                switch (brtcRotation) {
                    default:
                    case BRTCVideoRotation_0:
                        videoView.setRotation(0);
                        break;
                    case BRTCVideoRotation_90:
                        videoView.setRotation(90);
                        break;
                    case BRTCVideoRotation_180:
                        videoView.setRotation(180);
                        break;
                    case BRTCVideoRotation_270:
                        videoView.setRotation(270);
                        break;
                }
                videoView.requestLayout();
            }
        });
    }

    @Override
    public void setZOrderMediaOverlay(final boolean isMediaOverlay) {
        if (null == parentView) {
            return;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                final VloudViewRenderer videoView = (VloudViewRenderer) view;
                videoView.setZOrderMediaOverlay(isMediaOverlay);
                // The view is removed and re-added with its current layout params so the new
                // z-order is set before it is attached again; this runs the detach listener,
                // releasing the renderer, and, when parentView is in a window, the attach listener
                // that initializes it again, and it also drops any other children of parentView.
                parentView.removeAllViews();
                parentView.addView(videoView, videoView.getLayoutParams());
            }
        });
    }


    @Override
    protected void init() {
        view = new VloudViewRenderer(context);
        // Ties renderer setup to the window: init on attach, release on detach.
        view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                createEglContext();
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                destroyEglContext();
            }
        });
        // Applies the stored settings to the new view; if parentView is still null, the mode and
        // rotation calls return at their null check and only mirroring is posted.
        setMirror(horizontalMirror, verticalMirror);
        setRenderMode(renderMode);
        setRenderRotation(renderRotation);
    }

    void setParentView(View parentView) {
        // Any other view type is ignored and parentView stays as it was; a FrameLayout gets the
        // renderer added centered and filling it, and attaching it to a window then runs
        // createEglContext.
        if (parentView instanceof FrameLayout) {
            this.parentView = (FrameLayout) parentView;
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    FrameLayout.LayoutParams layoutParams =
                            new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER);
                    BRTCVloudCanvas.this.parentView.addView(view, layoutParams);
                }
            });
        }
    }

    private void createEglContext() {
        if (!eglContextCreated) {
            final VloudViewRenderer videoView = (VloudViewRenderer) view;
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Renderer events are received but ignored, since both callbacks are empty.
                    videoView.init(new RendererCommon.RendererEvents() {
                        @Override
                        public void onFirstFrameRendered() {

                        }

                        @Override
                        public void onFrameResolutionChanged(int videoWidth, int videoHeight, int rotation) {

                        }
                    });
                }
            });
            eglContextCreated = true;
        }
    }

    private void destroyEglContext() {
        if (eglContextCreated) {
            final VloudViewRenderer videoView = (VloudViewRenderer) view;
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    videoView.release();
                }
            });
            eglContextCreated = false;
        }
    }
}
