/*
 * Checks that the stream-monitoring screen fills its panels with live statistics for its own
 * published stream and a played remote stream, and that stopping publishing zeroes them. A Peer in
 * the same room publishes 640x360 before the activity publishes and plays, so the player side has
 * a stream to measure. waitFor polls until the player resolution and both fps fields have left
 * their starting values. Each field is then matched by pattern rather than exact value, because
 * the numbers vary from run to run.
 */
package org.jaltavia.advancedstreaming.ui;

import static org.jaltavia.screens.Screens.text;
import static org.jaltavia.screens.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.jaltavia.advancedstreaming.R;
import org.jaltavia.screens.Screens;
import org.jaltavia.screens.Screens.Peer;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StreamMonitoringTest {

    @After
    public void tearDown() {
        Screens.release();
    }

    @Test
    public void liveStatisticsFillThePanelsAndLeavingResetsThem() throws Exception {
        Screens.prepare();
        StreamMonitoring a = Robolectric.buildActivity(StreamMonitoring.class).setup().get();
        Screens.refuseUserId(a);
        Peer peer = new Peer("3401", "22");
        peer.publish(640, 360);
        Screens.publish(a, "3401", "11");
        Screens.play(a);

        waitFor(() -> text(a, R.id.playerResolution).equals("640x360")
                && !text(a, R.id.videoFps).equals("0f/s") && !text(a, R.id.prevVdeoFps).equals("0f/s"));
        assertTrue(text(a, R.id.publisherResolution).matches("[1-9]\\d*x[1-9]\\d*"));
        assertTrue(text(a, R.id.publisherBitrate).matches("[1-9]\\d*kbps"));
        assertTrue(text(a, R.id.playerBitrate).matches("[1-9]\\d*kbps"));
        // The received frame rate must be between 10 and 19; single digits and values of 20 or
        // more fail this pattern.
        assertTrue(text(a, R.id.videoFps).matches("1[0-9]f/s"));
        for (int id : new int[]{R.id.publisherRtt, R.id.rtt, R.id.delay}) {
            assertTrue(text(a, id).matches("\\d+ms"));
        }
        assertTrue(text(a, R.id.publisherLoss).matches("\\d+%") && text(a, R.id.loss).matches("\\d+%"));

        // The same button that started publishing now stops it, and the test expects the player
        // panel to be cleared as well.
        a.findViewById(R.id.startPublishButton).performClick();
        waitFor(() -> text(a, R.id.playerResolution).isEmpty());
        // The publisher side shows bitrate, fps, rtt and loss. The player side adds delay between
        // rtt and loss, so it has one more ms field.
        assertEquals("0kbps 0f/s 0ms 0% / 0kbps 0f/s 0ms 0ms 0%", text(a, R.id.publisherBitrate) + " "
                + text(a, R.id.prevVdeoFps) + " " + text(a, R.id.publisherRtt) + " " + text(a, R.id.publisherLoss)
                + " / " + text(a, R.id.playerBitrate) + " " + text(a, R.id.videoFps) + " " + text(a, R.id.rtt)
                + " " + text(a, R.id.delay) + " " + text(a, R.id.loss));
        // The peer leaves only after the checks, so the reset above comes from the button alone.
        peer.leave();
    }
}
