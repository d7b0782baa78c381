/*
 * Pairs a BRTCStream with the last known video frame size. That size is forwarded to the attached
 * canvas, whether the size or the canvas arrives first.
 */
package org.jaltavia.sdk.adapter.txcore;

import org.jaltavia.sdk.model.output.BRTCStream;

public class BRTCTXStream {
    private int width = 0;
    private int height = 0;
    private BRTCTXCanvas canvas;

    private BRTCStream bRtcStream;

    BRTCTXStream(String userId, String streamId) {
        bRtcStream = new BRTCStream(userId, streamId);
    }

    BRTCStream getBRtcStream() {
        return bRtcStream;
    }

    public void setCanvas(BRTCTXCanvas canvas) {
        this.canvas = canvas;
        // A zero width or height means no size has arrived yet, so nothing is forwarded.
        if (canvas != null && width != 0 && height != 0) {
            canvas.setFrameSize(width, height);
        }
    }

    public void setFrameSize(int width, int height) {
        this.width = width;
        this.height = height;
        if (canvas != null) {
            canvas.setFrameSize(width, height);
        }
    }
}
