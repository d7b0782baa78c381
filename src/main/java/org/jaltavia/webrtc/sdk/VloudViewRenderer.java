/*
 * Extends SurfaceViewRenderer with a one-argument init that uses the EGL context of VloudClient's
 * shared root EglBase, a plain EGL config and a new GlRectDrawer.
 */
package org.jaltavia.webrtc.sdk;

import android.content.Context;
import android.util.AttributeSet;

import com.baijiayun.EglBase;
import com.baijiayun.GlRectDrawer;
import com.baijiayun.RendererCommon;
import com.baijiayun.SurfaceViewRenderer;

public class VloudViewRenderer extends SurfaceViewRenderer {
    public VloudViewRenderer(Context context) {
        super(context);
    }

    public VloudViewRenderer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * VloudClient.getRootEglBase() must return non-null before this runs, because its context is
     * fetched at once.
     */
    public void init(RendererCommon.RendererEvents rendererEvents) {
        init(VloudClient.getRootEglBase().getEglBaseContext(), rendererEvents, EglBase.CONFIG_PLAIN, new GlRectDrawer());
    }
}
