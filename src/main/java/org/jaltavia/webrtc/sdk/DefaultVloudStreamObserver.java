/*
 * Forwards each stream callback from native code to a replaceable target observer. setObserver
 * swaps the volatile target. Every override reads the target once into a local, checks it for
 * null, and calls the same method on it with the same arguments. Because of this, a swap between
 * the check and the call cannot become a null dereference.
 */
package org.jaltavia.webrtc.sdk;

import org.jaltavia.webrtc.sdk.stats.VloudStatsReport;

/**
 * The observer native code holds for a stream. It forwards every callback to the current target,
 * which setObserver can change or clear (null) at any time; with no target, callbacks are dropped.
 */
class DefaultVloudStreamObserver extends VloudStreamObserver {
    /**
     * Volatile, so a target set on one thread is seen by whatever thread delivers callbacks,
     * without a lock. Null means callbacks go nowhere.
     */
    private volatile VloudStreamObserver target;

    /**
     * There is no lock and no check, so the last write wins. A callback that has already read the
     * field still goes to the previous observer.
     */
    void setObserver(VloudStreamObserver target) {
        this.target = target;
    }

    @Override
    public void onVideoTrackAdded(VloudStream vloudStream) {
        // Reading the field once keeps the null check and the call on the same object. Reading
        // this.target twice could see a clear in between and throw NullPointerException.
        VloudStreamObserver target = this.target;
        if (target != null) {
            target.onVideoTrackAdded(vloudStream);
        }
    }

    @Override
    public void onVideoTrackRemoved(VloudStream vloudStream) {
        VloudStreamObserver target = this.target;
        if (target != null) {
            target.onVideoTrackRemoved(vloudStream);
        }
    }

    @Override
    public void onAudioTrackAdded(VloudStream vloudStream) {
        VloudStreamObserver target = this.target;
        if (target != null) {
            target.onAudioTrackAdded(vloudStream);
        }
    }

    @Override
    public void onAudioTrackRemoved(VloudStream vloudStream) {
        VloudStreamObserver target = this.target;
        if (target != null) {
            target.onAudioTrackRemoved(vloudStream);
        }
    }

    @Override
    public void onStreamAVStateChange(VloudStream vloudStream, boolean isAudioMuted, boolean isVideoMuted) {
        VloudStreamObserver target = this.target;
        if (target != null) {
            target.onStreamAVStateChange(vloudStream, isAudioMuted, isVideoMuted);
        }
    }

    /**
     * The state is passed on as received. Nothing is remembered here, so the target sees every
     * report, repeated states included.
     */
    @Override
    public void onStreamConnectionChange(VloudStream vloudStream, VloudStreamImp.ConnectionState new_state) {
        VloudStreamObserver target = this.target;
        if (target != null) {
            target.onStreamConnectionChange(vloudStream, new_state);
        }
    }

    @Override
    public void onStreamReport(VloudStream vloudStream, VloudStatsReport report) {
        VloudStreamObserver target = this.target;
        if (target != null) {
            target.onStreamReport(vloudStream, report);
        }
    }

    @Override
    public void onStreamAudioReport(VloudStream vloudStream, VloudStatsReport report) {
        VloudStreamObserver target = this.target;
        if (target != null) {
            target.onStreamAudioReport(vloudStream, report);
        }
    }

    @Override
    public void onStreamStateChange(VloudStream vloudStream, VloudStreamImp.StreamState new_state) {
        VloudStreamObserver target = this.target;
        if (target != null) {
            target.onStreamStateChange(vloudStream, new_state);
        }
    }

    @Override
    public void onAnalyzeData(VloudStream vloudStream, String data) {
        VloudStreamObserver target = this.target;
        if (target != null) {
            target.onAnalyzeData(vloudStream, data);
        }
    }

    @Override
    public void onStartAnalyze(VloudStream vloudStream, String result) {
        VloudStreamObserver target = this.target;
        if (target != null) {
            target.onStartAnalyze(vloudStream, result);
        }
    }

    @Override
    public void onStopAnalyze(VloudStream vloudStream, String result) {
        VloudStreamObserver target = this.target;
        if (target != null) {
            target.onStopAnalyze(vloudStream, result);
        }
    }

    @Override
    public void onAnalyzeError(VloudStream vloudStream, String error) {
        VloudStreamObserver target = this.target;
        if (target != null) {
            target.onAnalyzeError(vloudStream, error);
        }
    }

    @Override
    public void onStreamBridgeStateChange(VloudStream vloudStream, boolean state) {
        VloudStreamObserver target = this.target;
        if (target != null) {
            target.onStreamBridgeStateChange(vloudStream, state);
        }
    }

    /**
     * The code and description go through unchanged; nothing here interprets, filters or logs the
     * failure.
     */
    @Override
    public void onStreamFailed(VloudStream stream, int code, String description) {
        VloudStreamObserver target = this.target;
        if (target != null) {
            target.onStreamFailed(stream, code, description);
        }
    }

    /**
     * The same array it received is passed on, without a copy.
     */
    @Override
    public void onRecvSEIMsg(VloudStream stream, byte[] data) {
        VloudStreamObserver target = this.target;
        if (target != null) {
            target.onRecvSEIMsg(stream, data);
        }
    }
}
