/*
 * Drives the multi-user scene. The login screen's checks come first, then the grid activity built
 * from the intent the login starts, while Screens.Peer members join, publish and leave through the
 * relay. Tiles are looked up by adapter position on every read, because a position may have no
 * bound view yet. Screens.waitFor polls until the grid, the button labels and the dialogs show the
 * expected state. One test runs on the trtc engine property, and one checks that an SDK error is
 * logged without the screen finishing.
 */
package org.jaltavia.scenes.ui;

import static org.jaltavia.screens.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.jaltavia.commontools.DemoConstants;
import org.jaltavia.scenes.R;
import org.jaltavia.screens.Screens;
import org.jaltavia.sdk.BRTC;
import org.jaltavia.sdk.BRTCDef;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The multi-user scene: three users in one room, the other two through the relay. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1600dp") // a tall screen: every tile of the grid is laid out
public class VideoForMultipleUsersTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * For example, nanoTime 1234567890 gives 1234567890 % 800000 = 167890, and adding 200000 gives
     * room 367890. For a non-negative nanoTime the room stays between 200000 and 999999.
     */
    private final String room = String.valueOf(200000 + System.nanoTime() % 800000);

    @Before
    public void setUp() {
        Screens.prepare();
    }

    @After
    public void tearDown() {
        Screens.release();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static View tile(RecyclerView grid, int position) {
        // Returns null while nothing is bound at that position, for example before layout; callers
        // wait on that.
        RecyclerView.ViewHolder holder = grid.findViewHolderForAdapterPosition(position);
        return holder == null ? null : holder.itemView;
    }

    private static String dialogText() {
        // Reads the list text from the newest dialog, whether that is the user list or the stream
        // list.
        return text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.listText);
    }

    @Test
    public void threeUsersMeetInTheGridAndOneIsPlayed() throws Exception {
        VideoForMultipleUsersLogin login = Robolectric.buildActivity(VideoForMultipleUsersLogin.class).setup().get();
        Button loginButton = login.findViewById(R.id.loginRoomButton);
        loginButton.performClick();
        // The login checks run in order: empty fields, a user id beyond int range, an empty fps.
        // Only the fourth tap, with every field valid, starts the grid screen.
        assertEquals("intput is null!", ShadowToast.getTextOfLatestToast());
        ((EditText) login.findViewById(R.id.editRoomID)).setText(room);
        ((EditText) login.findViewById(R.id.editUserID)).setText("99999999999");
        ((EditText) login.findViewById(R.id.editUserName)).setText("alice");
        loginButton.performClick();
        assertEquals("userID is not a number!", ShadowToast.getTextOfLatestToast());
        assertFalse(login.isFinishing());
        ((EditText) login.findViewById(R.id.editUserID)).setText("11");
        ((EditText) login.findViewById(R.id.editFps)).setText("");
        loginButton.performClick();
        assertEquals("FPS cannot be Empty", ShadowToast.getTextOfLatestToast());
        ((EditText) login.findViewById(R.id.editFps)).setText("15");
        loginButton.performClick();
        Intent[] started = new Intent[1];
        // getNextStartedActivity takes the intent off the queue, so the first one seen is kept
        // through the assignment and not asked for again.
        waitFor(() -> started[0] != null || (started[0] = shadowOf(app).getNextStartedActivity()) != null);
        VideoForMultipleUsersActivity screen = Robolectric.buildActivity(VideoForMultipleUsersActivity.class, started[0]).setup().get();
        RecyclerView grid = screen.findViewById(R.id.allVideo);
        Button userList = screen.findViewById(R.id.userListButton);
        Button streamList = screen.findViewById(R.id.streamListButton);
        waitFor(() -> tile(grid, 0) != null);
        // Tile 0 shows the app user with its name. The user count is read from the Userlist
        // button's label.
        assertEquals("我：alice", text(tile(grid, 0), R.id.myName));
        assertEquals("Userlist(1)", userList.getText().toString());

        // 22 comes in first, 33 second; only 33 publishes, so its stream is the first of the list
        // while its tile is the third
        Screens.Peer bob = new Screens.Peer(room, "22");
        waitFor(() -> "Userlist(2)".equals(userList.getText().toString()));
        Screens.Peer carol = new Screens.Peer(room, "33");
        carol.publish(640, 360);
        waitFor(() -> "Userlist(3)".equals(userList.getText().toString()) && tile(grid, 2) != null);
        assertEquals("UserID: 33", text(tile(grid, 2), R.id.userIDTextView));
        streamList.performClick();
        waitFor(() -> {
            // The dialog is refreshed on each poll, so the wait ends once a refreshed list shows
            // carol's stream with audio and video on.
            ShadowDialog.getLatestDialog().findViewById(R.id.listRefresh).performClick();
            return dialogText().contains("33  (33)  audio:on  video:on");
        });
        assertEquals("StreamList(1)", streamList.getText().toString());
        ShadowDialog.getLatestDialog().dismiss();

        tile(grid, 2).findViewById(R.id.playButton).performClick();
        // Playing is up once the tile's button carries the check mark and the tile reports carol's
        // 640x360.
        waitFor(() -> text(tile(grid, 2), R.id.playButton).startsWith("✅")
                && "640x360".equals(text(tile(grid, 2), R.id.playerResolution)));
        assertEquals("✅" + screen.getString(R.string.stop_playing), text(tile(grid, 2), R.id.playButton));
        assertEquals(View.VISIBLE, tile(grid, 2).findViewById(R.id.qualityLayout).getVisibility());

        // Carol's departure must drop the counts to two users and no streams. The user list then
        // shows 11 with its name, followed by 22.
        carol.leave();
        waitFor(() -> "Userlist(2)".equals(userList.getText().toString()));
        assertEquals("StreamList(0)", streamList.getText().toString());
        userList.performClick();
        assertEquals("11  alice\n22\n", dialogText());
        // The grid must also come down to two tiles before bob leaves.
        waitFor(() -> grid.getChildCount() == 2);
        bob.leave();
    }

    @Test
    public void aSecondPublishOnTheTrtcEngineStillSendsTheMicrophone() throws Exception {
        System.setProperty("backend.engine", "trtc");
        try {
            VideoForMultipleUsersLogin login = Robolectric.buildActivity(VideoForMultipleUsersLogin.class).setup().get();
            ((EditText) login.findViewById(R.id.editRoomID)).setText(room);
            ((EditText) login.findViewById(R.id.editUserID)).setText("11");
            ((EditText) login.findViewById(R.id.editUserName)).setText("alice");
            login.findViewById(R.id.loginRoomButton).performClick();
            Intent[] started = new Intent[1];
            waitFor(() -> started[0] != null || (started[0] = shadowOf(app).getNextStartedActivity()) != null);
            VideoForMultipleUsersActivity scene = Robolectric.buildActivity(VideoForMultipleUsersActivity.class, started[0])
                    .setup().get();
            RecyclerView grid = scene.findViewById(R.id.allVideo);
            Screens.Peer bob = new Screens.Peer(room, "22");
            // publish, stop (the stream goes), publish again: each publish carries audio; each tap
            // waits for the screen to show the new state (the first frame sent, the button reset)
            for (boolean publish : new boolean[] {true, false, true}) {
                waitFor(() -> tile(grid, 0) != null);
                tile(grid, 0).findViewById(R.id.publishButton).performClick();
                // In a publish round, the member must see user 11's stream with audio and the
                // screen's isPublish field must be true. In a stop round, the stream must be gone
                // and the button label must have lost its check mark.
                waitFor(() -> publish
                        ? bob.stream("11") != null && bob.stream("11").get("audio").getAsBoolean()
                                && ReflectionHelpers.<Boolean>getField(scene, "isPublish")
                        : bob.stream("11") == null && tile(grid, 0) != null
                                && !text(tile(grid, 0), R.id.publishButton).startsWith("\u2705"));
            }
            bob.leave();
        } finally {
            System.clearProperty("backend.engine");
        }
    }

    @Test
    public void anSdkErrorReachesTheScreenWithoutCrashingIt() throws Exception {
        Intent intent = new Intent(app, VideoForMultipleUsersActivity.class)
                .putExtra("roomID", room).putExtra("userID", "11").putExtra("userName", "alice");
        VideoForMultipleUsersActivity screen = Robolectric.buildActivity(VideoForMultipleUsersActivity.class, intent).setup().get();
        BRTC engine = BRTC.sharedInstance(app);
        // The engine is pointed at the demo API through the experimental config call before it
        // enters the room.
        engine.callExperimentalAPI("{\"brtc.global.config\":{\"api_url\":\"" + DemoConstants.API_URL + "\"}}");
        // a token the SDK's token service refuses
        engine.enterRoom(new BRTCDef.BRTCParams("1400424275", room, new BRTCDef.BRTCUser("11"), "refused.sig"));
        // The error is seen only in the screen's log tag; afterwards the screen must still be
        // open.
        waitFor(() -> ShadowLog.getLogsForTag("VideoForMultipleUsersActivity").stream()
                .anyMatch(log -> log.msg.startsWith("onError")));
        assertFalse(screen.isFinishing());
    }
}
