package org.jaltavia.webrtc.sdk.util;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import com.baijiayun.VideoFrame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageUtilsTest {

    @Test
    public void croppedI420FrameBecomesJpegOfItsSizeAndColour() {
        Bitmap picture = Bitmap.createBitmap(96, 64, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.rgb(200, 40, 60));

        VideoFrame frame = new VideoFrame(ImageUtils.cropAndScale(ImageUtils.aBGRToI420(picture), 48, 48), 0, 0);
        byte[] jpeg = ImageUtils.videoFrameToJpegByteArray(frame, 90);

        Bitmap snapshot = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        assertEquals(48, snapshot.getWidth());
        assertEquals(48, snapshot.getHeight());
        // I420 is studio range and JPEG full range, so colours come back within a few steps.
        int centre = snapshot.getPixel(24, 24);
        assertEquals(200, Color.red(centre), 12);
        assertEquals(40, Color.green(centre), 12);
        assertEquals(60, Color.blue(centre), 12);
    }
}
