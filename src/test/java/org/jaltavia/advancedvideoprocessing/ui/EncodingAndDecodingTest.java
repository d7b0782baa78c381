/*
 * Verifies that the hardware-encode switch, codec spinner and simulcast switch shape the stream
 * the engine publishes, and that the subscription spinner picks the width of the stream received.
 * published and receivedWidth look up the engine's stream for room 3501 through
 * Screens.engineStream, passing true for the local stream and false for the remote one, and read
 * private fields by reflection. Both return an empty string or zero while no stream exists, so
 * waitFor can poll them before the stream appears without throwing. The peer's JSON view of the
 * activity's stream confirms the layers from the other side.
 */
package org.jaltavia.advancedvideoprocessing.ui;

import static org.jaltavia.screens.Screens.engineStream;
import static org.jaltavia.screens.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.util.ReflectionHelpers.getField;

import android.widget.CompoundButton;

import org.jaltavia.advancedvideoprocessing.R;
import org.jaltavia.screens.Screens;
import org.jaltavia.screens.Screens.Peer;
import org.jaltavia.webrtc.sdk.bean.VloudStreamConfig;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class EncodingAndDecodingTest {

    @After
    public void tearDown() {
        Screens.release();
    }

    /** Codec and layer count of the stream the engine publishes, e.g. "VP8/2". */
    private static String published() {
        Object stream = engineStream("3501", true);
        VloudStreamConfig config = stream == null ? null : getField(stream, "config");
        // The layer count is the size of getVideoInfos: the test expects 2 with simulcast on and 1
        // with it off.
        return config == null ? "" : config.codec + "/" + config.getVideoInfos().size();
    }

    private static int receivedWidth() {
        Object stream = engineStream("3501", false);
        return stream == null ? 0 : getField(stream, "lastWidth");
    }

    @Test
    public void codecHardwareAndSimulcastApplyOnPublishAndTheSubscriptionPicksTheStream() throws Exception {
        Screens.prepare();
        EncodingAndDecoding a = Robolectric.buildActivity(EncodingAndDecoding.class).setup().get();
        Screens.refuseUserId(a);
        Peer peer = new Peer("3501", "22");
        peer.publish(640, 360);
        ((CompoundButton) a.findViewById(R.id.hardEncodeSwitch)).setChecked(true);
        Screens.select(a, R.id.encodeTypeSpinner, 1);            // VP8
        Screens.publish(a, "3501", "11");
        waitFor(() -> peer.stream("11") != null);
        // VP8 with simulcast on at publish time gives two layers, seen both in the engine config
        // and in the peer's layers array.
        assertEquals("VP8/2", published());
        assertEquals(2, peer.stream("11").getAsJsonArray("layers").size());
        assertTrue(ReflectionHelpers.callStaticMethod(
                Class.forName("org.jaltavia.webrtc.sdk.VloudSDKConfig"), "getVideoHwAcceleration"));

        // Changing the codec alone does not republish, so the engine still reports VP8/2 straight
        // after.
        Screens.select(a, R.id.encodeTypeSpinner, 0);            // H264, kept for the next publish
        assertEquals("VP8/2", published());
        ((CompoundButton) a.findViewById(R.id.simulcastSwitch)).setChecked(false);
        // Turning simulcast off republishes, and only then does the stored H264 choice take
        // effect. The result is one layer, with audio still on.
        waitFor(() -> published().equals("H264/1")
                && peer.stream("11") != null && peer.stream("11").getAsJsonArray("layers").size() == 1
                && peer.stream("11").get("audio").getAsBoolean());

        Screens.play(a);
        waitFor(() -> receivedWidth() == 640);
        Screens.select(a, R.id.subscribeTypeSpinner, 1);         // 小流
        // With the smaller stream chosen, the peer's 640-wide publication is expected to arrive at
        // 320, half the width.
        waitFor(() -> receivedWidth() == 320);
        Screens.select(a, R.id.subscribeTypeSpinner, 0);         // 大流
        // Returning to index 0 brings the full 640 width back.
        waitFor(() -> receivedWidth() == 640);
        peer.leave();
    }
}
