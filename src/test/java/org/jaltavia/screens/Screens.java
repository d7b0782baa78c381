package org.jaltavia.screens;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.os.Looper;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.tencent.trtc.TRTCCloud;

import org.jaltavia.brtcdemo.R;
import org.jaltavia.commontools.KeyCenter;
import org.jaltavia.sdk.BRTC;
import org.jaltavia.stubs.backend.Backend;
import org.jaltavia.stubs.relay.RelayClient;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * For the tests of the publish-and-play screens: the backend and permissions, real-time waiting on
 * the main looper, the common publish/play taps, and a second user in the room through the relay.
 */
public final class Screens {
    private Screens() {
    }

    /** The backend runs and the person has already tapped Allow. */
    public static void prepare() {
        Backend.ensureStarted();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO);
    }

    /** Ends the test's engine, so the next test starts from none. */
    public static void release() {
        BRTC.destroySharedInstance();
        shadowOf(Looper.getMainLooper()).idle();
        // The engine's thread is stopped with the test and may not have got to destroying the
        // TRTC stand-in's shared instance yet; left, it would carry this room into the next test.
        TRTCCloud.destroySharedInstance();
    }

    /**
     * Runs the main looper in real time until the condition holds (replies come from other threads);
     * the looper clock follows, so delayed tasks (the engine's timers) come due as on a device.
     */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Types room and user, taps publish and waits until the screen publishes. */
    public static void publish(Activity activity, String room, String user) throws InterruptedException {
        ((EditText) activity.findViewById(R.id.editRoomID)).setText(room);
        ((EditText) activity.findViewById(R.id.editUserID)).setText(user);
        activity.findViewById(R.id.startPublishButton).performClick();
        waitFor(() -> text(activity, R.id.startPublishButton).startsWith("✅"));
    }

    /** Types a user ID too long for an int and taps publish: the screen refuses it. */
    public static void refuseUserId(Activity activity) {
        ((EditText) activity.findViewById(R.id.editRoomID)).setText("1");
        ((EditText) activity.findViewById(R.id.editUserID)).setText("99999999999");
        activity.findViewById(R.id.startPublishButton).performClick();
        assertEquals("userID is not a number!", ShadowToast.getTextOfLatestToast());
    }

    /** Taps play once the screen knows the other user, and waits for its first frame. */
    public static void play(Activity activity) throws InterruptedException {
        waitFor(() -> !ReflectionHelpers.<List<?>>getField(activity, "remoteUsers").isEmpty());
        activity.findViewById(R.id.startPlayButton).performClick();
        waitFor(() -> text(activity, R.id.startPlayButton).startsWith("✅"));
    }

    public static void select(Activity activity, int spinner, int position) {
        ((Spinner) activity.findViewById(spinner)).setSelection(position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Drags a seek bar to the value and lets go. */
    public static void drag(Activity activity, int seekBar, int progress) {
        SeekBar bar = activity.findViewById(seekBar);
        bar.setProgress(progress);
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
    }

    /**
     * The engine stand-in's stream object (fields: config, layer, lastWidth...) in the room: the
     * local stream published there, or the remote stream subscribed; null if there is none.
     */
    public static Object engineStream(String room, boolean local) {
        Map<Long, Object> streams = ReflectionHelpers.getStaticField(
                ReflectionHelpers.loadClass(Screens.class.getClassLoader(), "org.jaltavia.stubs.engine.Engine"), "streams");
        for (Object stream : streams.values()) {
            Object client = ReflectionHelpers.getField(stream, "client");
            if (client != null && ReflectionHelpers.getField(client, "roomId").equals(room + "@" + KeyCenter.appID)
                    && ReflectionHelpers.<Boolean>getField(stream, "local") == local
                    && ReflectionHelpers.<Boolean>getField(stream, local ? "announced" : "subscribed")) {
                return stream;
            }
        }
        return null;
    }

    /** A second user in the room, as the engines meet there: events in, streams and messages out. */
    public static final class Peer implements RelayClient.Listener {
        public final List<JsonObject> events = new CopyOnWriteArrayList<>();
        private final RelayClient relay;
        private final String user;

        public Peer(String room, String user) throws IOException {
            this.user = user;
            relay = new RelayClient("http://localhost:18080/relay",
                    room + "@" + KeyCenter.appID, user, new JsonObject(), this);
            relay.join();
        }

        @Override
        public void onEvent(JsonObject event) {
            events.add(event);
        }

        /** Publishes a big stream with a small one under it. */
        public void publish(int width, int height) {
            JsonObject stream = new JsonObject();
            stream.addProperty("id", "peer-" + user);
            stream.addProperty("kind", "big");
            stream.addProperty("audio", true);
            stream.addProperty("video", true);
            stream.addProperty("width", width);
            stream.addProperty("height", height);
            stream.addProperty("fps", 15);
            JsonArray layers = new JsonArray();
            for (int[] size : new int[][]{{320, 240}, {width, height}}) {
                JsonObject layer = new JsonObject();
                layer.addProperty("width", size[0]);
                layer.addProperty("height", size[1]);
                layer.addProperty("fps", 15);
                layers.add(layer);
            }
            stream.add("layers", layers);
            relay.publish(stream);
        }

        /** The latest stream the user published or updated, or null; a small stream (TRTC's second layer) is passed over. */
        public JsonObject stream(String from) {
            JsonObject last = null;
            for (JsonObject event : events) {
                String type = event.get("type").getAsString();
                if ((type.equals("publish") || type.equals("update"))
                        && event.getAsJsonObject("stream").get("user").getAsString().equals(from)
                        && !event.getAsJsonObject("stream").get("kind").getAsString().equals("small")) {
                    last = event.getAsJsonObject("stream");
                } else if (type.equals("unpublish") && last != null
                        && event.getAsJsonObject("stream").get("id").equals(last.get("id"))) {
                    last = null;
                }
            }
            return last;
        }

        public void send(JsonObject data) {
            relay.send(null, data);
        }

        public void leave() {
            relay.leave();
        }
    }
}
