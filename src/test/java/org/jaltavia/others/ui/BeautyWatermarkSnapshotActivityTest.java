/*
 * Tests the snapshot, watermark and beauty controls of one screen, with native graphics so bitmap
 * drawing and JPEG and PNG coding really run. The first test shows that snapshots are refused
 * before publishing or playing, and that picked watermark files are refused unless they are PNG.
 * The second test publishes as user 1001 and has an EnginePeer, 2002, play that stream. It then
 * saves both snapshots under images/ and applies each control in turn, waiting each time until the
 * brightness plane of the frames the peer receives changes. luma copies the Y plane row by row
 * without stride padding, so frames can be compared with Arrays.equals.
 */
package org.jaltavia.others.ui;

import static org.jaltavia.screens.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;

import com.baijiayun.VideoFrame;

import org.jaltavia.others.R;
import org.jaltavia.screens.Screens;
import org.jaltavia.webrtc.sdk.VloudStream;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.Arrays;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BeautyWatermarkSnapshotActivityTest {

    @Before
    public void setUp() {
        Screens.prepare();
    }

    @After
    public void tearDown() {
        Screens.release();
    }

    /** The Y plane of a frame: what the other user sees, in brightness. */
    private static byte[] luma(VideoFrame frame) {
        VideoFrame.I420Buffer i420 = frame.getBuffer().toI420();
        ByteBuffer y = i420.getDataY();
        // The output is tightly packed at width times height, so a 320x240 frame gives 76800
        // bytes.
        byte[] out = new byte[i420.getWidth() * i420.getHeight()];
        for (int row = 0; row < i420.getHeight(); row++) {
            // Each row starts at row times strideY in the source but at row times width in the
            // output, so any bytes between width and stride are skipped.
            y.get(row * i420.getStrideY(), out, row * i420.getWidth(), i420.getWidth());
        }
        return out;
    }

    /** Taps the picker button and picks the file in the picker. */
    private static void pick(Activity a, File file) {
        a.findViewById(R.id.watermarkFile).performClick();
        // Takes the intent recorded for the picker, and receiveResult delivers RESULT_OK with the
        // file's Uri as if the user had chosen it.
        ShadowActivity.IntentForResult picker = shadowOf(a).getNextStartedActivityForResult();
        shadowOf(a).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    }

    @Test
    public void snapshotsWaitForPublishingAndPlayingAndOnlyPngMarksAreTaken() throws Exception {
        Activity a = Robolectric.buildActivity(BeautyWatermarkSnapshotActivity.class).setup().get();
        Screens.refuseUserId(a);
        a.findViewById(R.id.snapshotPublisherButton).performClick();
        assertEquals("Please start publishing firstly", ShadowToast.getTextOfLatestToast());
        a.findViewById(R.id.snapshotPlayerButton).performClick();
        assertEquals("Please start playing firstly", ShadowToast.getTextOfLatestToast());

        File jpeg = new File(a.getCacheDir(), "mark.jpg");
        try (FileOutputStream out = new FileOutputStream(jpeg)) {
            // A 20x20 JPEG with a .jpg name, which the screen must refuse.
            Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, out);
        }
        pick(a, jpeg);
        assertEquals("请选择png格式图片", ShadowToast.getTextOfLatestToast());
        // A .png name with text content is refused as well, so the check goes beyond the file
        // name.
        File notAnImage = new File(a.getCacheDir(), "text.png");
        Files.write(notAnImage.toPath(), "not an image".getBytes());
        // Resetting ensures the next assertion cannot see the toast left by the JPEG pick, which
        // has the same text.
        ShadowToast.reset();
        pick(a, notAnImage);
        assertEquals("请选择png格式图片", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void markAndBeautyReachTheOtherUserAndBothSnapshotsAreSaved() throws Exception {
        Activity a = Robolectric.buildActivity(BeautyWatermarkSnapshotActivity.class).setup().get();
        String room = "4101";
        Screens.publish(a, room, "1001");
        EnginePeer bob = new EnginePeer(room, "2002");
        VloudStream alice = bob.play("1001", false);
        Screens.play(a);
        // Waits until the peer holds a frame for the activity's stream, so the later luma reads
        // have a frame to use.
        waitFor(() -> bob.frames.containsKey(alice.getStreamId()));

        // both snapshots: JPEG files of the frame size under images/, one a second (named by time)
        File images = new File(a.getExternalFilesDir(null), "images");
        a.findViewById(R.id.snapshotPublisherButton).performClick();
        // images.list() returns null until the directory exists, hence the null check.
        waitFor(() -> images.list() != null && images.list().length == 1);
        // More than a second passes so the player snapshot gets a different name and sorts after
        // the publisher one.
        Thread.sleep(1100);
        a.findViewById(R.id.snapshotPlayerButton).performClick();
        waitFor(() -> images.list().length == 2);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("截图成功"));
        File[] files = images.listFiles();
        // Time-based names sort in capture order, so files[0] is the publisher snapshot and
        // files[1] is the player's.
        Arrays.sort(files);
        VideoFrame.Buffer published = bob.frames.get(alice.getStreamId()).getBuffer();
        BufferedImage mine = ImageIO.read(files[0]);
        BufferedImage theirs = ImageIO.read(files[1]);
        // The local snapshot must match the size of the frame the peer receives.
        assertEquals(published.getWidth() + "x" + published.getHeight(), mine.getWidth() + "x" + mine.getHeight());
        assertEquals("320x240", theirs.getWidth() + "x" + theirs.getHeight());

        // the mark, the picked PNG and both seek bars change what the other user gets
        File png = new File(a.getCacheDir(), "mark.png");
        Bitmap red = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(png)) {
            red.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // A one-element array lets the lambda below read the current baseline while the loop
        // replaces it.
        byte[][] seen = {luma(bob.frames.get(alice.getStreamId()))};
        Runnable[] steps = {
                () -> a.findViewById(R.id.watermarkSwitch).performClick(),
                () -> pick(a, png),
                () -> Screens.drag(a, R.id.beautySeekBar, 100),
                () -> Screens.drag(a, R.id.brightSeekBar, 80),
        };
        for (Runnable step : steps) {
            step.run();
            // Each step must change the received brightness plane, and that plane then becomes the
            // baseline for the next step, so each control is checked on its own.
            waitFor(() -> !Arrays.equals(seen[0], luma(bob.frames.get(alice.getStreamId()))));
            seen[0] = luma(bob.frames.get(alice.getStreamId()));
        }
        // The brightness label shows the seek bar value of 80 as is.
        assertEquals("80", Screens.text(a, R.id.brightLevel));

        bob.leave();
    }
}
