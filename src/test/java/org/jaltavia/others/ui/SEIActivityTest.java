package org.jaltavia.others.ui;

import static org.jaltavia.others.ui.Steps.waitFor;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.ListView;

import org.jaltavia.others.R;
import org.jaltavia.stubs.backend.Backend;
import org.jaltavia.webrtc.sdk.VloudStream;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SEIActivityTest {

    @BeforeClass
    public static void startBackend() {
        Backend.ensureStarted();
    }

    @Before
    public void allowPermissions() {
        Steps.allowPermissions();
    }

    @Test
    public void sendingNeedsPublishing() throws Exception {
        ActivityController<SEIActivity> c = Robolectric.buildActivity(SEIActivity.class).setup();
        Steps.type(c.get(), R.id.editSei, "hello");
        c.get().findViewById(R.id.seiSendButton).performClick();
        assertEquals("未进入房间，无法发送消息", ShadowToast.getTextOfLatestToast());
        Steps.close(c);
    }

    @Test
    public void seiTextsReachTheOtherUserAndTheirsAreListed() throws Exception {
        ActivityController<SEIActivity> c = Robolectric.buildActivity(SEIActivity.class).setup();
        Activity a = c.get();
        String room = Steps.room();
        Steps.publish(a, room, "1001");
        Peer bob = new Peer(room, "2002");
        VloudStream alice = bob.play("1001", false);
        waitFor(() -> bob.frames.containsKey(alice.getStreamId()));
        Steps.play(a);

        Steps.type(a, R.id.editSei, "hello bob");
        a.findViewById(R.id.seiSendButton).performClick();
        waitFor(() -> bob.sei.contains("hello bob"));

        bob.camera.sendSEIMsg("hello alice".getBytes(), 1);
        ListView received = a.findViewById(R.id.receivedSEIList);
        waitFor(() -> received.getCount() == 1);
        assertEquals("hello alice", received.getItemAtPosition(0));

        bob.leave();
        Steps.close(c);
    }
}
