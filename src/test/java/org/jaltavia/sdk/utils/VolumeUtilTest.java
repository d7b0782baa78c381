package org.jaltavia.sdk.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.nio.ShortBuffer;

public class VolumeUtilTest {
    /** A partly filled, flipped buffer is read up to its limit. */
    @Test
    public void aFlippedBufferIsReadToItsLimit() {
        ShortBuffer samples = ShortBuffer.allocate(8);
        samples.put((short) 1000).put((short) -3000).flip();
        assertEquals(2000, VolumeUtil.getVolume(samples, 2));
    }
}
