/*
 * Tests the video settings screen in two ways. Invalid frame-rate and bitrate input must be
 * refused before any engine exists, and valid settings must change what both the engine and
 * another user in the room see. Screens.prepare runs before each test and Screens.release after
 * it. In the second test a Peer publishes, the activity publishes and plays, and the peer's view
 * of the activity's stream is polled until the new size, frame rate, rotation and mirroring all
 * show.
 */
package org.jaltavia.commonfeatures.ui;

import static org.jaltavia.screens.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.view.ViewGroup;
import android.widget.EditText;

import com.google.gson.JsonObject;

import org.jaltavia.commonfeatures.R;
import org.jaltavia.screens.Screens;
import org.jaltavia.screens.Screens.Peer;
import org.jaltavia.webrtc.sdk.bean.VloudStreamConfig;
import org.jaltavia.webrtc.sdk.bean.VloudStreamConfig.VideoInfo;
import org.junit.Before;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CommonVideoConfigActivityTest {

    @After
    public void tearDown() {
        Screens.release();
    }

    @Before
    public void setUp() {
        Screens.prepare();
    }

    @Test
    public void emptyOrTooLargeFpsAndBitrateAreRefused() {
        CommonVideoConfigActivity a = Robolectric.buildActivity(CommonVideoConfigActivity.class).setup().get();
        Screens.refuseUserId(a);
        ((EditText) a.findViewById(R.id.editRoomID)).setText("3101");
        ((EditText) a.findViewById(R.id.editUserID)).setText("11");
        EditText fps = a.findViewById(R.id.videoFps);
        EditText bitrate = a.findViewById(R.id.videoBitrate);
        // Each row holds the fps text, the bitrate text and the toast expected. The value
        // 99999999999 exceeds the int maximum of 2147483647.
        String[][] cases = {
                {"", "800", "FPS cannot be Empty"}, {"99999999999", "800", "FPS is too large"},
                {"15", "", "Bitrate cannot be Empty"}, {"15", "99999999999", "Bitrate is too large"}};
        // Both fields are rewritten each round, so only one is bad at a time and the expected
        // toast shows which check fired.
        for (String[] c : cases) {
            fps.setText(c[0]);
            bitrate.setText(c[1]);
            a.findViewById(R.id.startPublishButton).performClick();
            assertEquals(c[2], ShadowToast.getTextOfLatestToast());
        }
        // None of the refused clicks may create the engine, so the field is still null.
        assertNull(ReflectionHelpers.getField(a, "engine"));
    }

    @Test
    public void settingsReachTheEngineAndTheOtherUserSeesTheNewSize() throws Exception {
        CommonVideoConfigActivity a = Robolectric.buildActivity(CommonVideoConfigActivity.class).setup().get();
        Peer peer = new Peer("3102", "22");
        peer.publish(640, 360);
        Screens.publish(a, "3102", "11");
        waitFor(() -> peer.stream("11") != null && peer.stream("11").get("video").getAsBoolean());
        // Before any change, the peer sees the activity's stream at width 1280.
        assertEquals(1280, peer.stream("11").get("width").getAsInt());
        Screens.play(a);

        Screens.select(a, R.id.encodeResolution, 1);            // 640 x 480
        ((EditText) a.findViewById(R.id.videoFps)).setText("24");
        ((EditText) a.findViewById(R.id.videoBitrate)).setText("600");
        Screens.select(a, R.id.mirrorSpinner, 2);               // Both
        Screens.select(a, R.id.publishRotationMode, 1);         // 90度
        Screens.select(a, R.id.publishViewMode, 1);             // AspectFill
        Screens.select(a, R.id.subscribeViewMode, 1);
        Screens.select(a, R.id.subscribeRotationMode, 2);       // 180度
        waitFor(() -> {
            JsonObject s = peer.stream("11");
            // All four values must show at once, and height is checked separately afterwards.
            return s != null && s.get("width").getAsInt() == 640 && s.get("fps").getAsInt() == 24
                    && s.get("rotation").getAsInt() == 90 && s.get("mirror").getAsInt() == 1;
        });
        // 480 completes the 640 x 480 choice. Because width stays 640 with a 90 degree rotation,
        // the rotation is carried as its own field rather than by swapping the sides.
        assertEquals(480, peer.stream("11").get("height").getAsInt());
        VloudStreamConfig config = ReflectionHelpers.getField(Screens.engineStream("3102", true), "config");
        List<VideoInfo> layers = config.getVideoInfos();
        // The typed bitrate of 600 lands on the last layer of the published config.
        assertEquals(600, layers.get(layers.size() - 1).bitrate);
        // The 180 degree subscribe rotation is applied as view rotation on the first child of
        // playView's first child.
        assertEquals(180f, ((ViewGroup) a.playView.getChildAt(0)).getChildAt(0).getRotation(), 0);
        peer.leave();
    }
}
