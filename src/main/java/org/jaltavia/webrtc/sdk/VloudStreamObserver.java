/*
 * Gives empty bodies for every callback of three VloudStreamImp interfaces (video track, audio
 * track and stream info). A single object of this type can therefore be passed to
 * VloudStream.registerObserver, and a subclass overrides only the events it needs.
 */
package org.jaltavia.webrtc.sdk;

import org.jaltavia.webrtc.sdk.stats.VloudStatsReport;

/**
 * Any callback added to one of the three interfaces needs an empty override here, or this class
 * fails to compile.
 */
public class VloudStreamObserver implements VloudStreamImp.StreamVideoTrackObserver,
        VloudStreamImp.StreamAudioTrackObserver,
        VloudStreamImp.StreamInfoObserver {

    @Override
    public void onVideoTrackAdded(VloudStream vloudStream) {

    }

    @Override
    public void onVideoTrackRemoved(VloudStream vloudStream) {

    }

    @Override
    public void onAudioTrackAdded(VloudStream vloudStream) {

    }

    @Override
    public void onAudioTrackRemoved(VloudStream vloudStream) {

    }

    @Override
    public void onStreamAVStateChange(VloudStream vloudStream, boolean isAudioMuted, boolean isVideoMuted) {

    }

    /**
     * The connection and stream state callbacks receive VloudStreamImp enum values; the defaults
     * ignore them.
     */
    @Override
    public void onStreamConnectionChange(VloudStream vloudStream, VloudStreamImp.ConnectionState new_state) {

    }

    /**
     * Two report callbacks share the VloudStatsReport type, one general and one for audio; both
     * are no-ops here.
     */
    @Override
    public void onStreamReport(VloudStream vloudStream, VloudStatsReport report) {

    }

    @Override
    public void onStreamAudioReport(VloudStream vloudStream, VloudStatsReport report) {

    }

    @Override
    public void onStreamStateChange(VloudStream vloudStream, VloudStreamImp.StreamState new_state) {

    }

    @Override
    public void onAnalyzeData(VloudStream vloudStream, String data) {

    }

    @Override
    public void onStartAnalyze(VloudStream vloudStream, String result) {

    }

    @Override
    public void onStopAnalyze(VloudStream vloudStream, String result) {

    }

    @Override
    public void onAnalyzeError(VloudStream vloudStream, String error) {

    }

    @Override
    public void onStreamBridgeStateChange(VloudStream vloudStream, boolean state) {

    }

    @Override
    public void onStreamFailed(VloudStream stream, int code, String description) {

    }

    @Override
    public void onRecvSEIMsg(VloudStream stream, byte[] data) {

    }
}
