/*
 * Drives the SEI screen under Robolectric. One test checks that sending is refused before the app
 * user is in a room. The other puts the app user and an EnginePeer in one room and checks that SEI
 * text travels both ways. Screens.prepare and Screens.release bracket every test, and the peer
 * leaves explicitly at the end of the round-trip test.
 */
package org.jaltavia.others.ui;

import static org.jaltavia.screens.Screens.waitFor;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.EditText;
import android.widget.ListView;

import org.jaltavia.others.R;
import org.jaltavia.screens.Screens;
import org.jaltavia.webrtc.sdk.VloudStream;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SEIActivityTest {

    @Before
    public void setUp() {
        Screens.prepare();
    }

    @After
    public void tearDown() {
        Screens.release();
    }

    @Test
    public void sendingNeedsPublishing() throws Exception {
        Activity a = Robolectric.buildActivity(SEIActivity.class).setup().get();
        Screens.refuseUserId(a);
        ((EditText) a.findViewById(R.id.editSei)).setText("hello");
        a.findViewById(R.id.seiSendButton).performClick();
        assertEquals("未进入房间，无法发送消息", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void seiTextsReachTheOtherUserAndTheirsAreListed() throws Exception {
        Activity a = Robolectric.buildActivity(SEIActivity.class).setup().get();
        String room = "4102";
        Screens.publish(a, room, "1001");
        EnginePeer bob = new EnginePeer(room, "2002");
        VloudStream alice = bob.play("1001", false);
        // The peer must already be receiving frames of the app user's stream before any text is
        // sent. Its SEI list is filled only through the observer that play registered on that
        // stream.
        waitFor(() -> bob.frames.containsKey(alice.getStreamId()));
        Screens.play(a);

        ((EditText) a.findViewById(R.id.editSei)).setText("hello bob");
        a.findViewById(R.id.seiSendButton).performClick();
        waitFor(() -> bob.sei.contains("hello bob"));

        // The peer sends from its own camera stream, which the app started playing through
        // Screens.play. The app lists each text it receives, so exactly one entry is expected.
        bob.camera.sendSEIMsg("hello alice".getBytes(), 1);
        ListView received = a.findViewById(R.id.receivedSEIList);
        waitFor(() -> received.getCount() == 1);
        assertEquals("hello alice", received.getItemAtPosition(0));

        bob.leave();
    }
}
