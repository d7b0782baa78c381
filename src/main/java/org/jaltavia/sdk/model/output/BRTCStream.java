/*
 * Mutable state for one user's stream, identified by a user id and a stream id. Flags record
 * whether audio and video tracks exist, whether the stream is live, and whether each medium is
 * muted. A new stream starts with no tracks, not live and both media muted. Each setter changes
 * its field independently, with no check linking the mute flags to track presence.
 */
package org.jaltavia.sdk.model.output;

public class BRTCStream {
    private String userId;
    private String streamId;

    private boolean hasAudio;
    private boolean hasVideo;

    private boolean isLiving;
    private boolean isMuteVideo;
    private boolean isMuteAudio;

    /**
     * Both ids are stored as given, null included.
     */
    public BRTCStream(String userId, String streamId) {
        this.userId = userId;
        this.streamId = streamId;
        this.hasAudio = false;
        this.hasVideo = false;
        this.isLiving = false;
        // Mute starts true, so the stream reports muted until a setter clears it, even after
        // hasAudio or hasVideo becomes true.
        this.isMuteVideo = true;
        this.isMuteAudio = true;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getStreamId() {
        return streamId;
    }

    public void setStreamId(String streamId) {
        this.streamId = streamId;
    }

    public void setHasAudio(boolean hasAudio) {
        this.hasAudio = hasAudio;
    }

    public boolean isHasAudio() {
        return hasAudio;
    }

    public void setHasVideo(boolean hasVideo) {
        this.hasVideo = hasVideo;
    }

    public boolean isHasVideo() {
        return hasVideo;
    }

    public void setLiving(boolean living) {
        isLiving = living;
    }

    public boolean isLiving() {
        return isLiving;
    }

    public void setMuteAudio(boolean muteAudio) {
        isMuteAudio = muteAudio;
    }

    public boolean isMuteAudio() {
        return isMuteAudio;
    }

    public void setMuteVideo(boolean muteVideo) {
        isMuteVideo = muteVideo;
    }

    public boolean isMuteVideo() {
        return isMuteVideo;
    }

    @Override
    public String toString() {
        // For a new stream with ids u1 and s1 this gives "BRTCStream(u1), audio=(false,true),
        // video_mute=(false, true), living=false, streamId=s1". Each pair is presence, then mute.
        return "BRTCStream(" + userId + "), audio=(" + hasAudio + "," + isMuteAudio + ")," +
                " video_mute=(" + hasVideo + ", " + isMuteVideo + "), living=" + isLiving + ", streamId=" + streamId;
    }
}
