package org.jaltavia.scenes.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.jaltavia.commontools.DemoConstants;
import org.jaltavia.commontools.KeyCenter;
import org.jaltavia.scenes.R;
import org.jaltavia.sdk.BRTC;
import org.jaltavia.sdk.BRTCDef;
import org.jaltavia.sdk.adapter.BRTCAdaptCanvas;
import org.jaltavia.sdk.adapter.BRTCAdapter;
import org.jaltavia.stubs.backend.Backend;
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

import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The multi-user scene: three users in one room, the other two on BRTC adapters of their own. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1600dp") // a tall screen: every tile of the grid is laid out
public class VideoForMultipleUsersTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final String room = String.valueOf(200000 + System.nanoTime() % 800000);
    private final List<BRTCAdapter> others = new ArrayList<>();

    @Before
    public void setUp() {
        Backend.ensureStarted();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
    }

    @After
    public void tearDown() {
        for (BRTCAdapter other : others) {
            other.destroy();
        }
        BRTC.destroySharedInstance();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper while real time passes, until the condition holds. */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        assertTrue("condition not met in time", condition.getAsBoolean());
    }

    /** Another user's phone: enters the room with its own app token. */
    private BRTCAdapter enter(String userId) throws Exception {
        JsonObject body = new JsonObject();
        body.addProperty("user_id", Integer.valueOf(userId));
        body.addProperty("app_id", KeyCenter.appID);
        body.addProperty("room_id", room);
        body.addProperty("duration", 14400);
        HttpURLConnection connection = (HttpURLConnection) new URL(DemoConstants.API_URL + "/api/auth/service/token").openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Authorization", "Bearer " + KeyCenter.appSign);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        String sig;
        try (InputStreamReader in = new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8)) {
            sig = JsonParser.parseReader(in).getAsJsonObject().getAsJsonObject("data").get("u_sig").getAsString();
        }
        BRTCAdapter other = new BRTCAdapter(app);
        others.add(other);
        other.setExtraParameters("{\"brtc.global.config\":{\"api_url\":\"" + DemoConstants.API_URL + "\"}}");
        other.joinRoom(new BRTCDef.BRTCParams("1400424275", room, new BRTCDef.BRTCUser(userId), sig));
        return other;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static View tile(RecyclerView grid, int position) {
        RecyclerView.ViewHolder holder = grid.findViewHolderForAdapterPosition(position);
        return holder == null ? null : holder.itemView;
    }

    private static String dialogText() {
        return text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.listText);
    }

    @Test
    public void threeUsersMeetInTheGridAndOneIsPlayed() throws Exception {
        VideoForMultipleUsersLogin login = Robolectric.buildActivity(VideoForMultipleUsersLogin.class).setup().get();
        Button loginButton = login.findViewById(R.id.loginRoomButton);
        loginButton.performClick();
        assertEquals("intput is null!", ShadowToast.getTextOfLatestToast());
        ((EditText) login.findViewById(R.id.editRoomID)).setText(room);
        ((EditText) login.findViewById(R.id.editUserID)).setText("11");
        ((EditText) login.findViewById(R.id.editUserName)).setText("alice");
        ((EditText) login.findViewById(R.id.editFps)).setText("");
        loginButton.performClick();
        assertEquals("FPS cannot be Empty", ShadowToast.getTextOfLatestToast());
        ((EditText) login.findViewById(R.id.editFps)).setText("15");
        loginButton.performClick();
        Intent[] started = new Intent[1];
        waitFor(() -> started[0] != null || (started[0] = shadowOf(app).getNextStartedActivity()) != null);
        VideoForMultipleUsersActivity screen = Robolectric.buildActivity(VideoForMultipleUsersActivity.class, started[0]).setup().get();
        RecyclerView grid = screen.findViewById(R.id.allVideo);
        Button userList = screen.findViewById(R.id.userListButton);
        Button streamList = screen.findViewById(R.id.streamListButton);
        waitFor(() -> tile(grid, 0) != null);
        assertEquals("我：alice", text(tile(grid, 0), R.id.myName));
        assertEquals("Userlist(1)", userList.getText().toString());

        // 22 comes in first, 33 second; only 33 publishes, so its stream is the first of the list
        // while its tile is the third
        enter("22");
        waitFor(() -> "Userlist(2)".equals(userList.getText().toString()));
        BRTCAdapter carol = enter("33");
        carol.startLocalPreview(true, new BRTCAdaptCanvas(app));
        carol.muteLocalVideo(false);
        carol.muteLocalAudio(false);
        waitFor(() -> "Userlist(3)".equals(userList.getText().toString()) && tile(grid, 2) != null);
        assertEquals("UserID: 33", text(tile(grid, 2), R.id.userIDTextView));
        streamList.performClick();
        waitFor(() -> {
            ShadowDialog.getLatestDialog().findViewById(R.id.listRefresh).performClick();
            return dialogText().contains("33  (33)  audio:on  video:on");
        });
        assertEquals("StreamList(1)", streamList.getText().toString());
        ShadowDialog.getLatestDialog().dismiss();

        tile(grid, 2).findViewById(R.id.playButton).performClick();
        waitFor(() -> text(tile(grid, 2), R.id.playButton).startsWith("✅")
                && !text(tile(grid, 2), R.id.playerResolution).isEmpty());
        assertEquals("✅" + screen.getString(R.string.stop_playing), text(tile(grid, 2), R.id.playButton));
        assertEquals(View.VISIBLE, tile(grid, 2).findViewById(R.id.qualityLayout).getVisibility());

        carol.destroy();
        waitFor(() -> "Userlist(2)".equals(userList.getText().toString()));
        assertEquals("StreamList(0)", streamList.getText().toString());
        userList.performClick();
        assertEquals("11  alice\n22\n", dialogText());
        waitFor(() -> grid.getChildCount() == 2);
    }

    @Test
    public void anSdkErrorReachesTheScreenWithoutCrashingIt() throws Exception {
        Intent intent = new Intent(app, VideoForMultipleUsersActivity.class)
                .putExtra("roomID", room).putExtra("userID", "11").putExtra("userName", "alice");
        VideoForMultipleUsersActivity screen = Robolectric.buildActivity(VideoForMultipleUsersActivity.class, intent).setup().get();
        BRTC engine = BRTC.sharedInstance(app);
        engine.callExperimentalAPI("{\"brtc.global.config\":{\"api_url\":\"" + DemoConstants.API_URL + "\"}}");
        // a token the SDK's token service refuses
        engine.enterRoom(new BRTCDef.BRTCParams("1400424275", room, new BRTCDef.BRTCUser("11"), "refused.sig"));
        waitFor(() -> ShadowLog.getLogsForTag("VideoForMultipleUsersActivity").stream()
                .anyMatch(log -> log.msg.startsWith("onError")));
        assertFalse(screen.isFinishing());
    }
}
