/*
 * Describes a stream by ID and extra info, with its user and audio/video flags.
 */
package org.jaltavia.scenes.bean;

public class BRTCStream {
    public BRTCUser user;
    public String streamID;
    public String extraInfo;
    public boolean enableAudio;
    public boolean enableVideo;
}
