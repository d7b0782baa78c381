package org.jaltavia.sdk.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Matrix;

import com.baijiayun.JavaI420Buffer;
import com.baijiayun.TextureBufferImpl;
import com.baijiayun.VideoFrame;
import com.tencent.trtc.TRTCCloudDef;

import org.jaltavia.sdk.BRTCVideoFrame;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VideoFrameConverterTest {
    /** A TRTC frame that carries bytes and no texture goes to BRTC and back. */
    @Test
    public void aByteFrameWithoutATextureConvertsBothWays() {
        TRTCCloudDef.TRTCVideoFrame trtc = new TRTCCloudDef.TRTCVideoFrame();
        trtc.data = new byte[6];
        BRTCVideoFrame frame = VideoFrameConverter.convertTRTCToBRTCVideoFrame(trtc);
        assertNull(frame.texture);
        VideoFrameConverter.convertToTRTCVideoFrame(frame, trtc);
        assertEquals(6, trtc.data.length);
    }

    /** An OES texture, such as a camera's, stays OES through the BRTC frame. */
    @Test
    public void anOesTextureKeepsItsType() {
        VideoFrame frame = new VideoFrame(new TextureBufferImpl(4, 4, VideoFrame.TextureBuffer.Type.OES, 7,
                new Matrix(), null, null, null), 0, 0);
        BRTCVideoFrame brtc = VideoFrameConverter.convertToBRTCVideoFrame(frame);
        assertEquals(VideoFrame.TextureBuffer.Type.OES, VideoFrameConverter.getTextureBufferType(brtc.texture.textureType));
    }

    /** An odd width gives chroma planes of (width + 1) / 2 columns, copied tightly. */
    @Test
    public void anOddWidthI420FrameIsCopied() {
        JavaI420Buffer i420 = JavaI420Buffer.allocate(3, 2);
        i420.getDataV().put(1, (byte) 9);
        assertEquals(9, VideoFrameConverter.javaI420BufferToByteBuffer(i420).get(3 * 2 + 2 + 1));
    }
}
