/*
 * Checks the BRTC engine through the shared instance the screens use, with the second user of a
 * room as a plain BRTCAdapter. Tokens come from the backend's token endpoint. Every listener is a
 * Calls proxy that records each callback as its name followed by its arguments, and tests await
 * those records while the main looper and its clock follow real time. Later tests go below the
 * SDK, to the engine's Java classes, token-reply handling and the canvas. tearDown destroys the
 * second adapter and the shared instance so no room carries into the next test.
 */
package org.jaltavia.sdk.adapter.vloudcore;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.os.Looper;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import org.jaltavia.sdk.BRTC;
import org.jaltavia.sdk.BRTCDef;
import org.jaltavia.sdk.BRTCListener;
import org.jaltavia.sdk.adapter.BRTCAdaptCanvas;
import org.jaltavia.sdk.adapter.BRTCAdapter;
import org.jaltavia.sdk.model.output.BRTCStatistics;
import org.jaltavia.stubs.backend.Backend;
import org.jaltavia.stubs.engine.ShadowVloudClient;
import org.jaltavia.webrtc.sdk.VloudClient;
import org.jaltavia.webrtc.sdk.VloudStream;
import org.jaltavia.webrtc.sdk.bean.VloudStreamConfig;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

/**
 * The BRTC engine through BRTC.sharedInstance, as the screens call it, on the engine stand-in and
 * the stand-in backend. The second user of a room is a second BRTCAdapter.
 */
@RunWith(RobolectricTestRunner.class)
public class VloudRTCTest {
    /**
     * The backend's address. apiConfig passes it to the engines, and sig posts to it directly.
     */
    private static final String API_URL = "http://localhost:18080";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * A per-test six-digit room, built as in TXRTCTest. Both enter and enterOther join it.
     */
    private final String room = String.valueOf(100000 + System.nanoTime() % 900000);
    private BRTC brtc;
    private BRTCAdapter other;

    /** Every callback a listener got, with its arguments, in order. */
    public static class Calls {
        /**
         * Package-visible so snapshot can add its own entries and tests can clear the list.
         * Copy-on-write because callbacks are recorded from other threads while await iterates.
         */
        final List<Object[]> calls = new CopyOnWriteArrayList<>();
        public final BRTCListener listener = (BRTCListener) Proxy.newProxyInstance(BRTCListener.class.getClassLoader(),
                new Class<?>[]{BRTCListener.class}, (proxy, method, args) -> {
                    // Object's own methods are answered without being recorded: equals by
                    // identity, hashCode from identityHashCode, and toString as "Calls". Putting
                    // the listener in a set or logging it therefore adds no false calls.
                    if (method.getDeclaringClass() == Object.class) {
                        return method.getName().equals("equals") ? proxy == args[0]
                                : method.getName().equals("hashCode") ? System.identityHashCode(proxy) : "Calls";
                    }
                    // Slot 0 holds the method name and the slots after it hold the arguments, so
                    // onFirstVideoFrame("1001", 0, 320, 240) becomes [name, "1001", 0, 320, 240].
                    // args is null for a method with no parameters.
                    Object[] call = new Object[1 + (args == null ? 0 : args.length)];
                    call[0] = method.getName();
                    if (args != null) {
                        System.arraycopy(args, 0, call, 1, args.length);
                    }
                    calls.add(call);
                    // Returns null, which suits listener methods that return nothing.
                    return null;
                });

        /**
         * Waits for a call of that name whose arguments match, running the main looper and moving
         * the Android clock on with real time, as the start command does.
         */
        public Object[] await(String name, Predicate<Object[]> match) throws InterruptedException {
            // Rescans every recorded call each round, so a call recorded before await began also
            // matches. 500 rounds of pass(20) make the 10 s named in the error.
            for (int i = 0; i < 500; i++) {
                for (Object[] call : calls) {
                    if (call[0].equals(name) && match.test(call)) {
                        return call;
                    }
                }
                pass(20);
            }
            throw new AssertionError("no " + name + " within 10 s; got " + names());
        }

        Object[] await(String name) throws InterruptedException {
            return await(name, call -> true);
        }

        boolean got(String name) {
            return names().contains(name);
        }

        List<String> names() {
            // Builds a fresh list on each call, giving the caller a snapshot that later callbacks
            // do not change.
            List<String> names = new CopyOnWriteArrayList<>();
            for (Object[] call : calls) {
                names.add((String) call[0]);
            }
            return names;
        }
    }

    /**
     * Sleeps in real time, then advances the looper clock by the same amount, so delayed tasks
     * come due as the wall clock says.
     */
    static void pass(long millis) throws InterruptedException {
        Thread.sleep(millis);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Before
    public void startBackend() {
        Backend.ensureStarted();
    }

    @After
    public void tearDown() {
        // The second adapter goes first, then the shared instance. idle then runs what their
        // shutdown posted to the main looper.
        if (other != null) {
            other.destroy();
        }
        BRTC.destroySharedInstance();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The app token, asked for as the screens' getToken does. */
    private String sig(String roomId, String userId) throws Exception {
        JsonObject body = new JsonObject();
        // user_id is sent as a number, so a non-numeric userId throws NumberFormatException here
        // before any request.
        body.addProperty("user_id", Integer.valueOf(userId));
        body.addProperty("app_id", "brtcdemo");
        body.addProperty("room_id", roomId);
        body.addProperty("duration", 14400);
        HttpURLConnection connection = (HttpURLConnection) new URL(API_URL + "/api/auth/service/token").openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json");
        connection.setRequestProperty("Authorization", "Bearer local-demo-app-sign");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        try (InputStreamReader in = new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8)) {
            // Reads data.u_sig. A reply of another shape throws here and fails the test.
            return JsonParser.parseReader(in).getAsJsonObject().getAsJsonObject("data").get("u_sig").getAsString();
        }
    }

    private static String apiConfig() {
        JsonObject api = new JsonObject();
        api.addProperty("api_url", API_URL);
        JsonObject config = new JsonObject();
        // Yields {"brtc.global.config":{"api_url": API_URL}}, the JSON given to
        // callExperimentalAPI and to setExtraParameters.
        config.add("brtc.global.config", api);
        return config.toString();
    }

    private BRTCDef.BRTCParams params(String userId, String sig) {
        return new BRTCDef.BRTCParams("brtcdemo", room, new BRTCDef.BRTCUser(userId), sig);
    }

    private Calls enter(String userId) throws Exception {
        Calls calls = new Calls();
        // Kept in the brtc field so tests can call it and tearDown destroys it.
        brtc = BRTC.sharedInstance(app);
        brtc.setListener(calls.listener);
        brtc.callExperimentalAPI(apiConfig());
        brtc.enterRoom(params(userId, sig(room, userId)));
        calls.await("onEnterRoom");
        return calls;
    }

    private Calls enterOther(String userId) throws Exception {
        Calls calls = new Calls();
        // A separate adapter rather than the shared instance, so two users run in one process. It
        // takes the same config and params through the adapter's own setExtraParameters and
        // joinRoom.
        other = new BRTCAdapter(app);
        other.setListener(calls.listener);
        other.setExtraParameters(apiConfig());
        other.joinRoom(params(userId, sig(room, userId)));
        calls.await("onEnterRoom");
        return calls;
    }

    /** User 1001 publishes 320x240 camera video and audio; user 1002 is in the room too. */
    private Calls[] publishingRoom() throws Exception {
        Calls publisher = enter("1001");
        // User 1002 is in the room before any publishing starts.
        Calls player = enterOther("1002");
        BRTCDef.BRTCVideoEncParam encParam = new BRTCDef.BRTCVideoEncParam();
        encParam.width = 320;
        encParam.height = 240;
        brtc.setVideoEncoderParam(encParam);
        brtc.startLocalPreview(true, new BRTCAdaptCanvas(app));
        brtc.muteLocalVideo(false);
        brtc.muteLocalAudio(false);
        // Returns once the first local frame is sent, so callers can subscribe right away.
        publisher.await("onSendFirstLocalVideoFrame");
        return new Calls[]{publisher, player};
    }

    private static Bitmap snapshot(BRTC brtc, String userId) throws InterruptedException {
        Calls calls = new Calls();
        // A throwaway Calls serves as a waitable queue: the snapshot callback adds a ["snapshot",
        // bitmap] entry, which await then finds.
        brtc.snapShotVideo(userId, BRTCDef.BRTCVideoStreamType.BRTCVideoStreamTypeBig,
                (id, bitmap) -> calls.calls.add(new Object[]{"snapshot", bitmap}));
        return (Bitmap) calls.await("snapshot")[1];
    }

    @Test
    public void entersWithABackendSigAndNotWithBadParamsOrAForgedSig() throws Exception {
        Calls calls = new Calls();
        brtc = BRTC.sharedInstance(app);
        brtc.setListener(calls.listener);
        brtc.callExperimentalAPI(apiConfig());
        // Room "0" with a valid token for it. Within 500 ms no callback at all may arrive, neither
        // onEnterRoom nor onError.
        brtc.enterRoom(new BRTCDef.BRTCParams("brtcdemo", "0", new BRTCDef.BRTCUser("1001"), sig("0", "1001")));
        pass(500);
        assertTrue(calls.names().isEmpty());
        brtc.enterRoom(params("1001", "forged.sig"));
        // A token the backend did not issue must end in onError with code -2003.
        assertEquals(-2003, calls.await("onError")[1]);
        brtc.enterRoom(params("1001", sig(room, "1001")));
        calls.await("onEnterRoom");

        brtc.exitRoom();
        assertEquals(0, calls.await("onExitRoom")[1]);
        // Of the three attempts, only the last one entered.
        assertEquals(1, calls.names().stream().filter("onEnterRoom"::equals).count());
    }

    /** Each engine's init gets its own settings, a later engine's in the same process too. */
    @Test
    public void aLaterEngineGetsItsOwnSettings() throws Exception {
        // Two rounds, the second in the same process after the first engine is destroyed.
        // "Enabled" sends aec true and "Disabled" sends aec false.
        for (String aec : new String[]{"Disabled", "Enabled"}) {
            BRTC.sharedInstance(app).callExperimentalAPI("{\"brtc.audio.config\":{\"aec\":" + aec.equals("Enabled") + "}}");
            enter("1001");
            String trials = ReflectionHelpers.getStaticField(ShadowVloudClient.class, "fieldTrials");
            // lastIndexOf picks the last "Vloud-aec/" entry in the string, so the check reads the
            // one written for this round's engine, which must carry this round's value followed by
            // a slash.
            assertTrue(trials.substring(trials.lastIndexOf("Vloud-aec/")).startsWith("Vloud-aec/" + aec + "/"));
            BRTC.destroySharedInstance();
            // Gives the destroy time to finish before the next round creates a new engine.
            pass(300);
        }
    }

    @Test
    public void aStreamNoLongerReceivedLeavesTheStatistics() throws Exception {
        Calls[] room = publishingRoom();
        // Waits until 1002's statistics list the stream from 1001.
        room[1].await("onStatistics", call -> !((BRTCStatistics) call[1]).remoteArray.isEmpty());
        other.muteRemoteAudio("1001", true);
        other.muteRemoteVideoStream("1001", true);
        pass(100);
        // Clearing drops the reports taken before the mute, so the next onStatistics awaited comes
        // after it.
        room[1].calls.clear();
        assertTrue(((BRTCStatistics) room[1].await("onStatistics")[1]).remoteArray.isEmpty());
    }

    @Test
    public void aSecondUserSeesThePublishedVideoAtItsSize() throws Exception {
        Calls[] room = publishingRoom();
        assertEquals(0, room[0].await("onSendFirstLocalVideoFrame")[1]);
        room[1].await("onRemoteUserEnterRoom", call -> "1001".equals(call[1]));
        room[1].await("onUserVideoAvailable", call -> "1001".equals(call[1]) && (Boolean) call[2]);

        other.startRemoteView("1001", 0, new BRTCAdaptCanvas(app));
        Object[] first = room[1].await("onFirstVideoFrame");
        // The arguments are user 1001, stream type 0 and the 320x240 the publisher set in
        // publishingRoom.
        assertArrayEquals(new Object[]{"onFirstVideoFrame", "1001", 0, 320, 240}, first);

        BRTCStatistics statistics = (BRTCStatistics) room[0].await("onStatistics",
                call -> !((BRTCStatistics) call[1]).localArray.isEmpty())[1];
        assertEquals(320, statistics.localArray.get(0).width);
        assertEquals(240, statistics.localArray.get(0).height);

        // The publisher snapshots its own user ID, so this is the local video at its encoded size.
        Bitmap remote = snapshot(brtc, "1001");
        assertEquals(320, remote.getWidth());
        assertEquals(240, remote.getHeight());
    }

    @Test
    public void customCommandsAndSeiReachTheOtherUserWithinTheLimits() throws Exception {
        Calls[] room = publishingRoom();
        // cmdID 11 is refused at once, while cmdID 3 below is accepted.
        assertFalse(brtc.sendCustomCmdMsg(11, new byte[]{1}, true, true));
        byte[] full = new byte[1000];
        // A non-zero last byte lets assertArrayEquals catch a payload that was cut short or
        // zero-filled.
        full[999] = 7;
        int sent = 0;
        // Sends 1000-byte commands until one is refused, at most 10. Eight go through, so the
        // ninth must be the first one refused.
        while (sent < 10 && brtc.sendCustomCmdMsg(3, full, true, true)) {
            sent++;
        }
        assertEquals(8, sent);
        Object[] received = room[1].await("onRecvCustomCmdMsg");
        assertEquals("1001", received[1]);
        assertEquals(3, received[2]);
        assertArrayEquals(full, (byte[]) received[4]);

        other.startRemoteView("1001", 0, new BRTCAdaptCanvas(app));
        room[1].await("onFirstVideoFrame");
        byte[] sei = {1, 2, 3};
        // SEI is sent only after 1002 has received its first frame of 1001's video.
        assertTrue(brtc.sendSEIMsg(sei, 1));
        assertArrayEquals(sei, (byte[]) room[1].await("onRecvSEIMsg", call -> "1001".equals(call[1]))[2]);
    }

    // ---- The engine's Java layer (org.jaltavia.webrtc.sdk) ----

    /** A released stream lets go of its native stream: a later call on it throws. */
    @Test
    public void aReleasedStreamIsClosed() {
        VloudStream stream = VloudStream.create(new VloudStreamConfig());
        stream.addRender(frame -> { });
        stream.release();
        // getConfig after release throws IllegalStateException rather than reaching the released
        // native stream.
        assertThrows(IllegalStateException.class, stream::getConfig);
    }

    /** The user asked for twice (two wrappers of one native user) is one member of a set. */
    @Test
    public void oneUserAskedForTwiceIsOneSetMember() throws Exception {
        enter("1001");
        enterOther("1002").await("onRemoteUserEnterRoom", call -> "1001".equals(call[1]));
        // Reaches the adapter's client by reflection, through its brtcAdaptee and vloudClient
        // fields.
        VloudClient client = ReflectionHelpers.getField(ReflectionHelpers.getField(other, "brtcAdaptee"), "vloudClient");
        Set<Object> users = new HashSet<>();
        users.add(client.getUser("1001"));
        users.add(client.getUser("1001"));
        // The two getUser calls return wrappers that are equal and share a hash code, so the set
        // holds one.
        assertEquals(1, users.size());
    }

    // ---- SDK adapter and canvas: token replies, calls before joining ----

    /** A token reply that is not JSON, or has no "data", fails the join with -2003 as an empty one does. */
    @Test
    public void aTokenReplyWithoutTokenDataReachesTheListenerAsAnError() throws Exception {
        // A one-slot array, so the handler lambda reads the body the loop sets for each attempt.
        String[] reply = new String[1];
        // Port 0 lets the system pick a free port on the loopback address. The real port is read
        // back when building api_url.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            // Every request gets status 200 with the current body, so only the body's content can
            // fail the join.
            byte[] out = reply[0].getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, out.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(out);
            }
        });
        server.start();
        try {
            brtc = BRTC.sharedInstance(app);
            brtc.callExperimentalAPI("{\"brtc.global.config\":{\"api_url\":\"http://localhost:" + server.getAddress().getPort() + "\"}}");
            for (String body : new String[]{"<html>502 Bad Gateway</html>", "{\"code\":500,\"msg\":\"busy\"}"}) {
                reply[0] = body;
                Calls calls = new Calls();
                brtc.setListener(calls.listener);
                // The server answers every request with the same body whatever the sig, so each
                // attempt fails on the reply alone.
                brtc.enterRoom(params("1001", "a.b"));
                // Passing body as the assert message names the reply that did not give -2003.
                assertEquals(body, -2003, calls.await("onError")[1]);
            }
        } finally {
            // Stopped in finally so a failed assertion does not leave the server running.
            server.stop(0);
        }
    }

    @Test
    public void cameraChecksBeforeJoiningAnswerFalse() {
        // Kept in other so tearDown destroys it. No room is joined before the camera checks run.
        other = new BRTCAdapter(app);
        assertFalse(other.isCameraZoomSupported());
        assertFalse(other.isCameraTorchSupported());
        assertFalse(other.enableTorch(true));
    }

    @Test
    public void aCanvasTakesAZOrderBeforeItHasAParent() {
        new BRTCVloudCanvas(app).setZOrderMediaOverlay(true);
        // There is no assertion: the test passes if setting the z-order and running the posted
        // tasks throw nothing while the canvas has no parent.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
