/*
 * Tests the room message screen: input checks before sending, and a message round trip with a Peer
 * in the same room. send fills in the command id and text, clicks send and returns the latest
 * toast, so each check is a single call. The peer receives the message as an event whose data
 * carries cmd and a Base64 msg. It answers with a message object that the screen shows as the
 * sender id, a colon and the text.
 */
package org.jaltavia.commonfeatures.ui;

import static org.jaltavia.screens.Screens.waitFor;
import static org.junit.Assert.assertEquals;

import android.util.Base64;
import android.widget.EditText;

import com.google.gson.JsonObject;

import org.jaltavia.commonfeatures.R;
import org.jaltavia.screens.Screens;
import org.jaltavia.screens.Screens.Peer;
import org.junit.Before;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class RoomMessageActivityTest {
    /**
     * A new activity is built for each test in setUp, after Screens.prepare.
     */
    private RoomMessageActivity a;

    @Before
    public void setUp() {
        Screens.prepare();
        a = Robolectric.buildActivity(RoomMessageActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        Screens.release();
    }

    private String send(String id, String message) {
        ((EditText) a.findViewById(R.id.editCommandID)).setText(id);
        ((EditText) a.findViewById(R.id.editCommandMessage)).setText(message);
        a.findViewById(R.id.commandSendButton).performClick();
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void badInputOrNoRoomSendsNothing() {
        Screens.refuseUserId(a);
        // 0, 11 and an id past the int maximum are all refused, while 3 gets past the id check in
        // the lines below.
        assertEquals("输入无效", send("99999999999", "hi"));
        assertEquals("输入无效", send("0", "hi"));
        assertEquals("输入无效", send("11", "hi"));
        // With a valid id, empty text is reported before room membership is checked. With text
        // present, the missing room is reported instead.
        assertEquals("input is null!", send("3", ""));
        assertEquals("未进入房间，无法发送消息", send("3", "hi"));
    }

    @Test
    public void messagesPassBetweenTheUsersOfARoom() throws Exception {
        Peer peer = new Peer("3201", "22");
        Screens.publish(a, "3201", "11");

        assertEquals("消息发送成功", send("3", "你好 hello"));
        waitFor(() -> peer.events.stream().anyMatch(e -> e.get("type").getAsString().equals("message")));
        JsonObject got = peer.events.stream().filter(e -> e.get("type").getAsString().equals("message"))
                .findFirst().get().getAsJsonObject("data");
        assertEquals(3, got.get("cmd").getAsInt());
        // msg is the Base64 of the UTF-8 bytes, using NO_WRAP so there are no line breaks, and
        // decoding it must give back the exact mixed-language text.
        assertEquals("你好 hello", new String(Base64.decode(got.get("msg").getAsString(), Base64.NO_WRAP), StandardCharsets.UTF_8));

        // The reply uses the same format: kind message, a command number, Base64 text and a
        // sequence number.
        JsonObject reply = new JsonObject();
        reply.addProperty("kind", "message");
        reply.addProperty("cmd", 5);
        reply.addProperty("msg", Base64.encodeToString("收到".getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));
        reply.addProperty("seq", 1);
        peer.send(reply);
        // The screen shows the peer's user id 22 and a colon before the decoded text.
        waitFor(() -> Screens.text(a, R.id.customCommandReceived).equals("22:收到"));
        peer.leave();
    }
}
