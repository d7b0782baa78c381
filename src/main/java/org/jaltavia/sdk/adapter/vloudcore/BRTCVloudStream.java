/*
 * Pairs one VloudStream with the canvas that should display it, for a given user id and stream id.
 * The canvas and stream may arrive in either order: renderCanvas stores the canvas until setStream
 * supplies a stream, and later calls swap renderers on the bound stream. streamLock serializes
 * setStream and renderCanvas so sinks are not added or removed while the stream reference is being
 * replaced. The object also stores per-stream state such as stream type, connection flag, loss
 * figures and a packet total, without acting on them.
 */
package org.jaltavia.sdk.adapter.vloudcore;

import com.baijiayun.VideoSink;
import com.baijiayun.utils.LogUtil;

import org.jaltavia.sdk.BRTCDef;
import org.jaltavia.sdk.BRTCVideoView;
import org.jaltavia.sdk.model.output.BRTCStream;
import org.jaltavia.webrtc.sdk.VloudStream;

class BRTCVloudStream {

    private static final String TAG = "BRTCVloudStream";
    private VloudStream vloudStream;
    private BRTCStream brtcStream;
    private BRTCVideoView canvas;
    private VideoSink firstRenderCallBack;
    private BRTCDef.BRTCVideoFillMode renderMode;
    /**
     * Set true by the first setRenderMode call and never reset, so renderCanvas pushes renderMode
     * onto a new canvas only once a mode has been set explicitly.
     */
    private boolean renderModeChange = false;
    private boolean isConnect;
    private BRTCDef.BRTCVideoStreamType type;
    private int receiveLoss;
    private int sendLoss;
    private long packetSum;

    private final Object streamLock = new Object();

    BRTCVloudStream(String uid, String streamId) {
        brtcStream = new BRTCStream(uid, streamId);
        // Defaults are the Fit fill mode, the Big stream type, and zero loss and packet counts.
        renderMode = BRTCDef.BRTCVideoFillMode.BRTCVideoFillMode_Fit;
        type = BRTCDef.BRTCVideoStreamType.BRTCVideoStreamTypeBig;
        receiveLoss = 0;
        sendLoss = 0;
        packetSum = 0L;
        LogUtil.i(TAG, "Ctor, uid=" + uid + ", streamId=" + streamId);
    }

    /**
     * The saved canvas view and firstRenderCallBack are attached here.
     */
    void setStream(VloudStream stream) {
        synchronized (streamLock) {
            this.vloudStream = stream;
            // A null stream is stored without attaching anything; with both present, the canvas
            // view, which must be a VideoSink, and the optional first-frame callback are added as
            // sinks.
            if ((null != this.canvas) && (null != stream)) {
                // step 2: render a stream after initialization
                stream.addRender((VideoSink) this.canvas.getView());
                if (null != this.firstRenderCallBack) {
                    stream.addRender(this.firstRenderCallBack);
                }
            }
        }
    }

    VloudStream getStream() {
        return vloudStream;
    }

    BRTCStream getBRtcStream(){
        return brtcStream;
    }

    void setRenderMode(BRTCDef.BRTCVideoFillMode mode) {
        // Only records the mode; it reaches a canvas at the next renderCanvas call made while a
        // stream is bound.
        this.renderModeChange = true;
        this.renderMode = mode;
    }

    void setRenderRotation(int rotation) {
        // Forwarded at once and not remembered, so a canvas bound later does not receive this
        // rotation.
        if (null != this.canvas) {
            this.canvas.setRenderRotation(rotation);
        }
    }

    void renderCanvas(BRTCVideoView canvas, VideoSink firstRenderCallBack) {
        synchronized (streamLock) {
            try {
                // Without a stream only the references are saved, and setStream attaches them
                // later.
                if (null == this.vloudStream) {
                    // step 1: bind a stream and renderer in any order
                    // step 1a: save canvas and callback for later use
                    this.canvas = canvas;
                    this.firstRenderCallBack = firstRenderCallBack;
                } else {
                    // step 3: swap renderer
                    if (null != this.canvas) {
                        vloudStream.removeRender((VideoSink) this.canvas.getView());
                    }
                    if (null != this.firstRenderCallBack) {
                        vloudStream.removeRender(this.firstRenderCallBack);
                    }

                    this.canvas = canvas;
                    if (null != canvas) {
                        // step 3a: reapply the render mode to the new canvas
                        if (this.renderModeChange) {
                            this.canvas.setRenderMode(this.renderMode);
                        }
                        vloudStream.addRender((VideoSink) this.canvas.getView());
                    }

                    this.firstRenderCallBack = firstRenderCallBack;
                    if (null != firstRenderCallBack) {
                        vloudStream.addRender(this.firstRenderCallBack);
                    }
                }
            } catch (IllegalStateException exception) {
                // An IllegalStateException from addRender or removeRender is printed to stderr
                // instead of reaching the caller.
                exception.printStackTrace();
            }
        }
    }

    boolean isConnect() {
        return isConnect;
    }

    void setConnect(boolean connect) {
        isConnect = connect;
    }

    void setType(BRTCDef.BRTCVideoStreamType type) {
        this.type = type;
    }

    BRTCDef.BRTCVideoStreamType getType() {
        return type;
    }

    void setReceiveLoss(int receiveLoss) {
        this.receiveLoss = receiveLoss;
    }

    int getReceiveLoss() {
        return receiveLoss;
    }

    void setSendLoss(int sendLoss) {
        this.sendLoss = sendLoss;
    }

    int getSendLoss() {
        return sendLoss;
    }

    void setPacketSum(long packetSum) {
        this.packetSum = packetSum;
    }

    long getPacketSum() {
        return packetSum;
    }
}
