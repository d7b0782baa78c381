/*
 * Runs the three quick-start screens (CommonUsage, Publishing, Playing) end to end against the
 * backend from Backend.ensureStarted. A relay member, user 22, shares the test's room. Every relay
 * event the member receives is appended to events. awaitEvent scans that list forward from the
 * seen cursor, so the assertions consume events in order. waitFor both sleeps and idles the main
 * looper, so engine threads and UI callbacks both make progress. Two tests choose the trtc engine
 * through a system property and clear it in finally.
 */
package org.jaltavia.quickstart.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.jaltavia.commontools.LogView;
import org.jaltavia.quickstart.R;
import org.jaltavia.sdk.BRTC;
import org.jaltavia.sdk.BRTCDef;
import org.jaltavia.screens.Screens;
import org.jaltavia.stubs.backend.Backend;
import org.jaltavia.stubs.relay.RelayClient;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

/** The quick-start screens against the stand-in backend; the other user of the room is a relay member. */
@RunWith(RobolectricTestRunner.class)
public class QuickStartTest {
    /**
     * Prefix the screens put on a button label once that button's action has succeeded.
     */
    private static final String CHECK = "\u2705";
    private static final String RELAY = "http://localhost:18080/relay";

    /**
     * A room from nanoTime: for example, 1234567890 % 900000 = 667890, and adding 100000 gives
     * 767890. For a non-negative nanoTime this stays between 100000 and 999999, so separate runs
     * seldom share a room.
     */
    private final String room = String.valueOf(100000 + System.nanoTime() % 900000);
    /**
     * Appended by the member's event callback while awaitEvent reads it; a copy-on-write list lets
     * a scan run while new events arrive.
     */
    private final List<JsonObject> events = new CopyOnWriteArrayList<>();
    private RelayClient peer;
    /**
     * Index of the first event no awaitEvent call has consumed yet.
     */
    private int seen;

    @Before
    public void setUp() {
        Backend.ensureStarted();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO);
    }

    @After
    public void tearDown() {
        // peer is null when no member joined, or when a test has already made it leave, as the
        // playing test does.
        if (peer != null) {
            peer.leave();
        }
        Screens.release();
    }

    /** Runs the main looper with real time passing until the condition holds. */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Runs at most 500 rounds of 20 ms sleep plus 20 ms of looper time, about ten seconds of
        // real time. The final assert supplies the failure message when the condition never holds.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        assertTrue("condition not met in time", condition.getAsBoolean());
    }

    /** The next relay event the other user got that matches (earlier ones are passed over). */
    private JsonObject awaitEvent(Predicate<JsonObject> match) throws InterruptedException {
        JsonObject[] found = new JsonObject[1];
        waitFor(() -> {
            // The scan stops at the first match and moves seen past it. Earlier non-matching
            // events are skipped for good, and the next call starts after the match.
            for (int i = seen; i < events.size() && found[0] == null; i++) {
                if (match.test(events.get(i))) {
                    found[0] = events.get(i);
                    seen = i + 1;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** A published or updated stream of the other user whose field has that value. */
    private static Predicate<JsonObject> stream(String field, Object value) {
        // Values are compared as JSON text. A boolean true prints as true and the number 1 as 1,
        // matching String.valueOf of the argument. Unpublish events are excluded even though they
        // carry a stream.
        return e -> e.has("stream") && !e.get("type").getAsString().equals("unpublish")
                && e.getAsJsonObject("stream").get(field).toString().equals(String.valueOf(value));
    }

    /** The other user, "22", joins the room and, if asked, publishes 640x480 video (small layer 320x240) and audio. */
    private void joinPeer(boolean publish) throws Exception {
        // The member joins room@brtcdemo with an empty JSON body. Every event it receives goes to
        // events::add.
        peer = new RelayClient(RELAY, room + "@brtcdemo", "22", new JsonObject(), events::add);
        peer.join();
        if (publish) {
            JsonObject stream = new JsonObject();
            stream.addProperty("id", "peer-" + room);
            stream.addProperty("kind", "big");
            stream.addProperty("audio", true);
            stream.addProperty("video", true);
            stream.addProperty("width", 640);
            stream.addProperty("height", 480);
            stream.addProperty("fps", 15);
            JsonArray layers = new JsonArray();
            // The small layer comes first and the big one second; the Playing test tells them
            // apart by the snapshot's width.
            layers.add(layer(320, 240));
            layers.add(layer(640, 480));
            stream.add("layers", layers);
            peer.publish(stream);
        }
    }

    private static JsonObject layer(int width, int height) {
        JsonObject layer = new JsonObject();
        layer.addProperty("width", width);
        layer.addProperty("height", height);
        layer.addProperty("fps", 15);
        return layer;
    }

    private void enterIds(Activity a, String userId) {
        ((EditText) a.findViewById(R.id.editRoomID)).setText(room);
        ((EditText) a.findViewById(R.id.editUserID)).setText(userId);
    }

    private static String label(Activity a, int id) {
        return ((Button) a.findViewById(id)).getText().toString();
    }

    /**
     * Selects the last entry equal to item; if no entry matches, the selection is left as it was.
     * The looper is then idled so the selection listener runs before the test goes on.
     */
    private static void select(Activity a, int id, String item) {
        Spinner spinner = a.findViewById(id);
        for (int i = 0; i < spinner.getCount(); i++) {
            if (item.equals(spinner.getItemAtPosition(i))) {
                spinner.setSelection(i);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void commonUsageNeedsAnEngineAndARoomFirst() {
        CommonUsage a = Robolectric.buildActivity(CommonUsage.class).setup().get();
        a.findViewById(R.id.loginRoomButton).performClick();
        // Without an engine, the login tap only reminds the user to create one. With an engine but
        // empty fields, it complains about the input and the label stays unchecked.
        assertEquals(a.getString(R.string.create_engine_reminder), ShadowToast.getTextOfLatestToast());
        a.findViewById(R.id.createEngineButton).performClick();
        a.findViewById(R.id.loginRoomButton).performClick();
        assertEquals("intput is null!", ShadowToast.getTextOfLatestToast());
        assertEquals(a.getString(R.string.login_room), label(a, R.id.loginRoomButton));

        // the log button lists AppLogger's lines
        a.findViewById(R.id.logView).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The log button shows a LogView as the first fragment. Its view is a ScrollView whose
        // first child is the text holding the logged lines.
        LogView log = (LogView) a.getSupportFragmentManager().getFragments().get(0);
        String lines = ((TextView) ((ScrollView) log.getView()).getChildAt(0)).getText().toString();
        assertTrue(lines.contains("FAIL Login Fail"));
        assertTrue(lines.contains("API CreateBRTCEngine"));
    }

    @Test
    public void commonUsageCreatesLogsInPublishesPlaysAndDestroys() throws Exception {
        joinPeer(true);
        CommonUsage a = Robolectric.buildActivity(CommonUsage.class).setup().get();
        a.findViewById(R.id.createEngineButton).performClick();
        assertEquals(CHECK + a.getString(R.string.create_engine), label(a, R.id.createEngineButton));
        enterIds(a, "11");
        a.findViewById(R.id.loginRoomButton).performClick();
        waitFor(() -> label(a, R.id.loginRoomButton).equals(CHECK + a.getString(R.string.login_room)));

        a.findViewById(R.id.startPublishingButton).performClick();
        waitFor(() -> label(a, R.id.startPublishingButton).equals(CHECK + a.getString(R.string.start_publishing)));
        // The first published-with-video event the member sees must come from the app user, 11.
        assertEquals("11", awaitEvent(stream("video", true)).getAsJsonObject("stream").get("user").getAsString());

        a.findViewById(R.id.startPlayingButton).performClick();
        waitFor(() -> label(a, R.id.startPlayingButton).equals(CHECK + a.getString(R.string.start_playing)));

        a.findViewById(R.id.destroyButton).performClick();
        // Destroying must make the app user leave the room. All four labels then go back to their
        // plain text, and the preview holds no views.
        awaitEvent(e -> e.get("type").getAsString().equals("leave"));
        waitFor(() -> label(a, R.id.createEngineButton).equals(a.getString(R.string.create_engine)));
        assertEquals(a.getString(R.string.login_room), label(a, R.id.loginRoomButton));
        assertEquals(a.getString(R.string.start_publishing), label(a, R.id.startPublishingButton));
        assertEquals(a.getString(R.string.start_playing), label(a, R.id.startPlayingButton));
        assertEquals(0, ((LinearLayout) a.findViewById(R.id.PreviewView)).getChildCount());
    }

    @Test
    public void publishingSendsEveryControlToTheEngineAndStopLeaves() throws Exception {
        joinPeer(false);
        Publishing a = Robolectric.buildActivity(Publishing.class).setup().get();
        enterIds(a, "11");
        a.findViewById(R.id.startButton).performClick();
        // The second tap arrives while joining is still under way, so it must get the please-wait
        // toast rather than start a second join.
        a.findViewById(R.id.startButton).performClick();
        assertEquals("正在加入房间，请稍后", ShadowToast.getTextOfLatestToast());
        JsonObject published = awaitEvent(stream("video", true)).getAsJsonObject("stream");
        // The first publish carries two layers. Tapping the simulcast switch at the end must bring
        // this down to one.
        assertEquals(2, published.getAsJsonArray("layers").size());
        assertEquals(CHECK + a.getString(R.string.stop_publishing), label(a, R.id.startButton));

        // Each control is checked by the stream update the member then sees, in this order: mirror
        // 1, video off and back on through cameraOritationSwitch, then audio off.
        select(a, R.id.mirrorSpinner, "OnlyPublish");
        awaitEvent(stream("mirror", 1));
        a.findViewById(R.id.cameraOritationSwitch).performClick();
        awaitEvent(stream("video", false));
        a.findViewById(R.id.cameraOritationSwitch).performClick();
        awaitEvent(stream("video", true));
        select(a, R.id.cameraSpinner, "后置");
        // The camera side is not carried in relay events, so it is read back from the engine's
        // device manager.
        waitFor(() -> !BRTC.sharedInstance(a).getDeviceManager().isFrontCamera());
        a.findViewById(R.id.micphoneSwitch).performClick();
        awaitEvent(stream("audio", false));
        select(a, R.id.audioSpinner, "通话");
        AudioManager audio = (AudioManager) a.getSystemService(Context.AUDIO_SERVICE);
        // The audio choice is checked on the system AudioManager's mode.
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());
        a.findViewById(R.id.simulcastSwitch).performClick();
        awaitEvent(e -> stream("video", true).test(e) && e.getAsJsonObject("stream").getAsJsonArray("layers").size() == 1);

        a.findViewById(R.id.startButton).performClick();
        // Stopping must make user 11 leave the room and empty the preview, and the button must
        // return to its start label.
        assertEquals("11", awaitEvent(e -> e.get("type").getAsString().equals("leave")).get("user").getAsString());
        waitFor(() -> ((LinearLayout) a.findViewById(R.id.preView)).getChildCount() == 0);
        assertEquals(a.getString(R.string.start_publishing), label(a, R.id.startButton));
    }

    @Test
    public void playingPlaysTheFirstRemoteUserUntilItLeaves() throws Exception {
        joinPeer(true);
        Playing a = Robolectric.buildActivity(Playing.class).setup().get();
        enterIds(a, "33");
        a.findViewById(R.id.startButton).performClick();
        waitFor(() -> label(a, R.id.startButton).equals(CHECK + a.getString(R.string.stop_playing)));
        // 640 is the big layer's width; after the small layer is chosen, snapshots must show 320.
        assertEquals(640, snapshot(a, "22").getWidth());
        select(a, R.id.simulcastSpinner, "小流");
        Thread.sleep(200); // frames of the big layer already on their way
        assertEquals(320, snapshot(a, "22").getWidth());

        peer.leave();
        // peer is cleared so tearDown does not make the member leave a second time.
        peer = null;
        waitFor(() -> ((LinearLayout) a.findViewById(R.id.playView)).getChildCount() == 0);
        assertEquals(a.getString(R.string.start_playing), label(a, R.id.startButton));
    }

    @Test
    public void aUserIdThatIsNotAnIntJoinsNoRoom() {
        CommonUsage common = Robolectric.buildActivity(CommonUsage.class).setup().get();
        common.findViewById(R.id.createEngineButton).performClick();
        enterIds(common, "99999999999");
        common.findViewById(R.id.loginRoomButton).performClick();
        assertEquals("userID is not a number!", ShadowToast.getTextOfLatestToast());
        assertFalse(common.isFinishing());
        for (Activity a : new Activity[] {Robolectric.buildActivity(Publishing.class).setup().get(),
                Robolectric.buildActivity(Playing.class).setup().get()}) {
            enterIds(a, "99999999999");
            a.findViewById(R.id.startButton).performClick();
            a.findViewById(R.id.startButton).performClick(); // not "joining, please wait"
            assertEquals("userID is not a number!", ShadowToast.getTextOfLatestToast());
            assertFalse(a.isFinishing());
        }
    }

    @Test
    public void publishingOnTheTrtcEngineSendsTheMicrophone() throws Exception {
        // Activities built after this line use the trtc engine; the finally block clears the
        // property so later tests get the default engine.
        System.setProperty("backend.engine", "trtc");
        try {
            joinPeer(false);
            Publishing a = Robolectric.buildActivity(Publishing.class).setup().get();
            enterIds(a, "11");
            a.findViewById(R.id.startButton).performClick();
            awaitEvent(stream("audio", true));
            a.findViewById(R.id.startButton).performClick();
            awaitEvent(e -> e.get("type").getAsString().equals("leave"));
            // Waits until Publishing has dropped its engine before CommonUsage creates one, and
            // checks that CommonUsage's publish also carries audio.
            waitFor(() -> ReflectionHelpers.getField(a, "engine") == null);

            CommonUsage c = Robolectric.buildActivity(CommonUsage.class).setup().get();
            c.findViewById(R.id.createEngineButton).performClick();
            enterIds(c, "11");
            c.findViewById(R.id.loginRoomButton).performClick();
            waitFor(() -> label(c, R.id.loginRoomButton).equals(CHECK + c.getString(R.string.login_room)));
            c.findViewById(R.id.startPublishingButton).performClick();
            awaitEvent(stream("audio", true));
        } finally {
            System.clearProperty("backend.engine");
        }
    }

    /** The next frame the engine receives from that user. */
    private static Bitmap snapshot(Activity a, String userId) throws InterruptedException {
        Bitmap[] taken = new Bitmap[1];
        // The engine fills the array from its callback, and waitFor polls until that happens. The
        // caller gets whichever frame of the big stream comes next.
        BRTC.sharedInstance(a).snapShotVideo(userId, BRTCDef.BRTCVideoStreamType.BRTCVideoStreamTypeBig,
                (id, bitmap) -> taken[0] = bitmap);
        waitFor(() -> taken[0] != null);
        return taken[0];
    }
}
