package org.jaltavia.sdk;

import java.nio.ByteBuffer;

/**
 * One video frame handed to a BRTCVideoFrameListener. pixelFormat 1 is I420 and 2 is a 2D
 * texture; bufferType 1 is a byte buffer and 3 is a texture. Only the member matching bufferType
 * is set.
 */
public class BRTCVideoFrame {
    public int pixelFormat;
    public int bufferType;
    public BRTCTexture texture;
    public byte[] data;
    public ByteBuffer buffer;
    public int width;
    public int height;
    public int rotation;
    public long timestamp;
}
