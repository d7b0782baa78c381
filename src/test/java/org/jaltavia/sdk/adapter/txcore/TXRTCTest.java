/*
 * Drives the SDK on the TRTC engine through the same calls the screens make. The second user runs
 * on its own TRTCCloud, or in one test is a relay Peer. Each test enters a fresh room as user 11
 * through enterAs11, which fetches a backend token. It then awaits callbacks recorded by
 * VloudRTCTest.Calls, while the second user's callbacks land in peerEvents as short strings such
 * as "frame 11 360x640". The backend engine property is set before each test and cleared after it,
 * and Screens.release also destroys both shared engines so no room state reaches the next test.
 */
package org.jaltavia.sdk.adapter.txcore;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Looper;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.tencent.trtc.TRTCCloud;
import com.tencent.trtc.TRTCCloudDef;
import com.tencent.trtc.TRTCCloudListener;

import org.jaltavia.advancedaudioprocessing.ui.Audio3aActivity;
import org.jaltavia.advancedstreaming.ui.StreamMonitoring;
import org.jaltavia.advancedvideoprocessing.ui.EncodingAndDecoding;
import org.jaltavia.brtcdemo.R;
import org.jaltavia.commonfeatures.ui.CommonVideoConfigActivity;
import org.jaltavia.commonfeatures.ui.RoomMessageActivity;
import org.jaltavia.commontools.DemoConstants;
import org.jaltavia.commontools.KeyCenter;
import org.jaltavia.others.ui.BeautyWatermarkSnapshotActivity;
import org.jaltavia.others.ui.SEIActivity;
import org.jaltavia.others.ui.ScreenSharingActivity;
import org.jaltavia.others.ui.ZoomTorchActivity;
import org.jaltavia.screens.Screens;
import org.jaltavia.sdk.BRTC;
import org.jaltavia.sdk.BRTCDef;
import org.jaltavia.sdk.adapter.BRTCAdaptCanvas;
import org.jaltavia.sdk.adapter.vloudcore.VloudRTCTest;
import org.jaltavia.sdk.model.output.BRTCStatistics;
import org.jaltavia.sdk.utils.AsyncHttpURLConnection;
import org.jaltavia.stubs.backend.Backend;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The SDK on the TRTC engine: BRTC.sharedInstance as the screens drive it, with a token whose "m"
 * claim picks TXRTC, on the TRTC stand-in. The second user of the room is its own TRTCCloud.
 */
@RunWith(RobolectricTestRunner.class)
public class TXRTCTest {
    /**
     * Shared by enterAs11 and the tests. Tests that need only the callbacks from a later point
     * install a new Calls rather than read this one.
     */
    private final VloudRTCTest.Calls calls = new VloudRTCTest.Calls();
    /** The second user's engine callbacks. */
    private final BlockingQueue<String> peerEvents = new LinkedBlockingQueue<>();
    /**
     * A per-test room name. For a non-negative nanoTime it lies in 100000..999999. For example,
     * nanoTime 1234567 gives 1234567 % 900000 = 334567, and 100000 + 334567 = 434567, so tests run
     * one after another rarely share a room.
     */
    private final String room = String.valueOf(100000 + System.nanoTime() % 900000);

    @Before
    public void startBackendForTrtc() {
        // Set before ensureStarted, so it is in place for every backend call this test makes.
        // backToBrtc clears it again.
        System.setProperty("backend.engine", "trtc");
        Backend.ensureStarted();
    }

    @After
    public void backToBrtc() {
        // Cleared first so later tests, in this class or in others, see no engine property.
        // Screens.release then ends both the BRTC and the TRTCCloud shared instance.
        System.clearProperty("backend.engine");
        Screens.release();
    }

    private void awaitPeer(String event) throws InterruptedException {
        // Polls up to 500 times with a 20 ms sleep, about 10 s, idling the main looper each round
        // so callbacks posted there run. contains reads the queue without taking from it, so one
        // event can satisfy several waits.
        for (int i = 0; i < 500 && !peerEvents.contains(event); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // The message lists every event seen so far, to show what arrived instead.
        assertTrue(event + " not seen by the second user: " + peerEvents, peerEvents.contains(event));
    }

    /** The app's token, asked for as the screens' getToken asks. */
    private static String token(String room, String user) throws InterruptedException {
        // The reply arrives on the connection's side. The queue hands the u_sig string back to the
        // waiting test thread.
        BlockingQueue<String> sig = new LinkedBlockingQueue<>();
        JsonObject params = new JsonObject();
        params.addProperty("user_id", Integer.valueOf(user));
        params.addProperty("app_id", KeyCenter.appID);
        params.addProperty("room_id", room);
        params.addProperty("duration", 14400);
        AsyncHttpURLConnection connection = new AsyncHttpURLConnection(AsyncHttpURLConnection.HTTPMETHOD.POST,
                DemoConstants.API_URL + "/api/auth/service/token", params.toString(), new AsyncHttpURLConnection.AsyncHttpEvents() {
            // An HTTP error adds nothing, so token returns null once the 5-second poll runs out.
            @Override
            public void onHttpError(Exception error) {
            }

            @Override
            public void onHttpComplete(String response) {
                // Reads data.u_sig from the JSON reply. A reply of any other shape throws before
                // add, which also leaves the queue empty and ends in null.
                sig.add(JsonParser.parseString(response).getAsJsonObject().getAsJsonObject("data").get("u_sig").getAsString());
            }
        }, 3000);
        connection.setContentType("application/json");
        connection.setAuthorization("Bearer " + KeyCenter.appSign);
        connection.send();
        // Waits at most 5 seconds. A null result means no token came back in time.
        return sig.poll(5, TimeUnit.SECONDS);
    }

    /** A second user on its own TRTC engine: an anchor sending 320x180 video, a 160x90 small stream and audio. */
    private TRTCCloud peer(String room) {
        // A new TRTCCloud, separate from the shared instance that the SDK's engine uses and that
        // the screen-share test reads.
        TRTCCloud peer = new TRTCCloud();
        peer.setListener(new TRTCCloudListener() {
            @Override
            public void onRemoteUserEnterRoom(String userId) {
                peerEvents.add("enter " + userId);
            }

            @Override
            public void onFirstVideoFrame(String userId, int streamType, int width, int height) {
                peerEvents.add("frame " + userId + " " + width + "x" + height);
            }

            @Override
            public void onRecvCustomCmdMsg(String userId, int cmdID, int seq, byte[] message) {
                // new String uses the platform charset. The payloads sent in this test are ASCII,
                // so "hello" reads back as sent.
                peerEvents.add("cmd " + userId + " " + cmdID + " " + new String(message));
            }

            @Override
            public void onRecvSEIMsg(String userId, byte[] data) {
                peerEvents.add("sei " + userId + " " + new String(data));
            }
        });
        TRTCCloudDef.TRTCParams params = new TRTCCloudDef.TRTCParams();
        params.userId = "22";
        // No numeric room is given: the room travels in businessInfo's strGroupId as room@appID,
        // the same room@appID form Screens uses for the relay and the engine's streams.
        params.roomId = -1;
        params.businessInfo = "{\"strGroupId\":\"" + room + "@" + KeyCenter.appID + "\"}";
        peer.enterRoom(params, TRTCCloudDef.TRTC_APP_SCENE_LIVE);
        TRTCCloudDef.TRTCVideoEncParam big = new TRTCCloudDef.TRTCVideoEncParam();
        // The 320x180 big and 160x90 small sizes are the widths the test later expects: in
        // onFirstVideoFrame, and in the remote statistics before and after switching to the small
        // stream.
        big.videoResolution = TRTCCloudDef.TRTC_VIDEO_RESOLUTION_320_180;
        peer.setVideoEncoderParam(big);
        TRTCCloudDef.TRTCVideoEncParam small = new TRTCCloudDef.TRTCVideoEncParam();
        small.videoResolution = TRTCCloudDef.TRTC_VIDEO_RESOLUTION_160_90;
        peer.enableEncSmallVideoStream(true, small);
        // Starting preview and audio starts the peer's capture, which gives user 11 the 320x180
        // video and the audio to receive.
        peer.startLocalPreview(true, null);
        peer.startLocalAudio(TRTCCloudDef.TRTC_AUDIO_QUALITY_DEFAULT);
        return peer;
    }

    @Test
    public void publishPlayMessagesSeiSnapshotStatisticsAndExit() throws Exception {
        BRTC engine = enterAs11();
        TRTCCloud peer = peer(room);

        // publish as CommonUsage does (the default encoder param is portrait 360x640)
        BRTCAdaptCanvas preview = new BRTCAdaptCanvas(RuntimeEnvironment.getApplication());
        engine.setVideoEncoderParam(new BRTCDef.BRTCVideoEncParam());
        engine.startLocalPreview(true, preview);
        engine.muteLocalVideo(false);
        engine.muteLocalAudio(false);
        // Waits for the first local frame whose first argument is 0 before the peer looks for user
        // 11's video.
        calls.await("onSendFirstLocalVideoFrame", call -> (int) call[1] == 0);
        awaitPeer("enter 11");
        peer.startRemoteView("11", null);
        // The peer subscribes only after it has seen user 11 enter, and this frame event shows
        // video reached it at the encoder's size.
        awaitPeer("frame 11 360x640");

        // play the second user
        calls.await("onRemoteUserEnterRoom", call -> "22".equals(call[1]));
        BRTCAdaptCanvas play = new BRTCAdaptCanvas(RuntimeEnvironment.getApplication());
        engine.muteRemoteAudio("22", false);
        engine.muteRemoteVideoStream("22", false);
        engine.startRemoteView("22", BRTCDef.BRTCVideoStreamType.BRTCVideoStreamTypeBig, play);
        // call[1] is the user and call[3] and call[4] are width and height, so 320x180 is the
        // peer's big stream.
        calls.await("onFirstVideoFrame", call -> "22".equals(call[1]) && (int) call[3] == 320 && (int) call[4] == 180);

        // messages and SEI both ways
        assertTrue(engine.sendCustomCmdMsg(1, "hello".getBytes(), true, true));
        assertTrue(engine.sendSEIMsg("sei-11".getBytes(), 1));
        awaitPeer("cmd 11 1 hello");
        awaitPeer("sei 11 sei-11");
        assertTrue(peer.sendCustomCmdMsg(2, "hi".getBytes(), true, true));
        assertTrue(peer.sendSEIMsg("sei-22".getBytes(), 1));
        // onRecvCustomCmdMsg carries user, cmdID, seq and message, so [4] is the payload. For
        // onRecvSEIMsg, [2] is the data.
        assertArrayEquals("hi".getBytes(), (byte[]) calls.await("onRecvCustomCmdMsg", call -> "22".equals(call[1]) && (int) call[2] == 2)[4]);
        assertArrayEquals("sei-22".getBytes(), (byte[]) calls.await("onRecvSEIMsg", call -> "22".equals(call[1]))[2]);

        // snapshot of the local video
        BlockingQueue<Bitmap> shots = new LinkedBlockingQueue<>();
        engine.snapShotVideo("11", BRTCDef.BRTCVideoStreamType.BRTCVideoStreamTypeBig, (userId, bitmap) -> shots.add(bitmap));
        // Null after 5 s means the snapshot callback never ran. The 360x640 checked next is the
        // local encoded size.
        Bitmap shot = shots.poll(5, TimeUnit.SECONDS);
        assertNotNull(shot);
        assertEquals(360, shot.getWidth());
        assertEquals(640, shot.getHeight());

        // statistics: local and remote resolution, remote jitter delay; then the small stream through updateRemoteView
        BRTCStatistics statistics = (BRTCStatistics) calls.await("onStatistics", call -> !((BRTCStatistics) call[1]).remoteArray.isEmpty())[1];
        assertEquals(640, statistics.localArray.get(0).height);
        BRTCStatistics.BRTCRemoteStatistics remote = statistics.remoteArray.get(0);
        assertEquals("22", remote.userId);
        assertEquals(320, remote.width);
        // A delay above 0 shows the field is filled from the remote stream rather than left at its
        // initial value.
        assertTrue(remote.jitterBufferDelay > 0);
        engine.updateRemoteView("22", play, BRTCDef.BRTCVideoStreamType.BRTCVideoStreamTypeSmall);
        // Waits for a later report whose remote width is 160, the peer's small stream. Reports
        // taken before the switch still show 320 and are passed over.
        calls.await("onStatistics", call -> !((BRTCStatistics) call[1]).remoteArray.isEmpty()
                && ((BRTCStatistics) call[1]).remoteArray.get(0).width == 160);

        engine.exitRoom();
        // onExitRoom's first argument must be 0.
        assertEquals(0, (int) calls.await("onExitRoom", call -> true)[1]);
        peer.exitRoom();
    }

    /** Each publish-and-play screen starts the microphone it unmutes: on TRTC capture needs a start. */
    @Test
    public void theScreensPublishTheirMicrophone() throws Exception {
        Screens.prepare();
        // One relay peer watches every screen in room 4201, so its events list grows across the
        // whole loop. stream("11") picks user 11's latest publish or update that has not since
        // been unpublished.
        Screens.Peer peer = new Screens.Peer("4201", "22");
        Class<?>[] screens = {Audio3aActivity.class, StreamMonitoring.class, EncodingAndDecoding.class,
                CommonVideoConfigActivity.class, RoomMessageActivity.class, BeautyWatermarkSnapshotActivity.class,
                SEIActivity.class, ScreenSharingActivity.class, ZoomTorchActivity.class};
        for (Class<?> screen : screens) {
            Activity a = Robolectric.buildActivity(screen.asSubclass(Activity.class)).setup().get();
            Screens.publish(a, "4201", "11");
            // Passes only when the stream the peer sees carries audio true.
            Screens.waitFor(() -> peer.stream("11") != null && peer.stream("11").get("audio").getAsBoolean());
            // A second tap on the publish button stops publishing. The next screen starts only
            // after the peer has seen the unpublish and the screen's engine field is null, because
            // every screen enters the same room as user 11.
            a.findViewById(R.id.startPublishButton).performClick();
            Screens.waitFor(() -> peer.stream("11") == null && ReflectionHelpers.getField(a, "engine") == null);
        }
        peer.leave();
    }

    // ---- TRTC core: the preview after a screen share, calls after leaving ----

    /** User 11 in a room of the test's own, as the screens enter it. */
    private BRTC enterAs11() throws Exception {
        // This shared instance is the one backToBrtc destroys through Screens.release after each
        // test.
        BRTC engine = BRTC.sharedInstance(RuntimeEnvironment.getApplication());
        engine.setListener(calls.listener);
        // The api_url is set before enterRoom, so room entry uses the backend at
        // DemoConstants.API_URL.
        engine.callExperimentalAPI("{\"brtc.global.config\":{\"api_url\":\"" + DemoConstants.API_URL + "\"}}");
        engine.enterRoom(new BRTCDef.BRTCParams("YOUR_SDK_APP_ID", room, new BRTCDef.BRTCUser("11"), token(room, "11")));
        // onEnterRoom's first argument is a long, and only a positive value counts as entered.
        calls.await("onEnterRoom", call -> (long) call[1] > 0);
        return engine;
    }

    /** Lets the TRTC engine finish what it was asked. */
    private static void settle() throws InterruptedException {
        // A fixed 300 ms pause, after which the main looper runs whatever the engine posted. There
        // is no callback to wait on at these points.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Ending a screen share turns the camera back on only if it was on, and on the side it was on. */
    @Test
    public void aScreenShareEndsWithTheCameraAsItWas() throws Exception {
        BRTC engine = enterAs11();
        // The screen share starts with the camera never started, so stopping it must leave the
        // preview off.
        engine.startScreenCapture(new BRTCDef.BRTCVideoEncParam(), new BRTCDef.BRTCScreenShareParams());
        engine.stopScreenCapture();
        calls.await("onScreenCaptureStoped", call -> true);
        settle();
        // preview is read straight from the TRTCCloud shared instance that the SDK drives.
        assertFalse((boolean) ReflectionHelpers.getField(TRTCCloud.sharedInstance(RuntimeEnvironment.getApplication()), "preview"));

        // A new listener, so the first round's onScreenCaptureStoped cannot satisfy the second
        // wait.
        VloudRTCTest.Calls back = new VloudRTCTest.Calls();
        engine.setListener(back.listener);
        engine.startLocalPreview(false, new BRTCAdaptCanvas(RuntimeEnvironment.getApplication()));
        // A null user in onFirstVideoFrame marks a frame from the local camera.
        back.await("onFirstVideoFrame", call -> call[1] == null);
        engine.startScreenCapture(new BRTCDef.BRTCVideoEncParam(), new BRTCDef.BRTCScreenShareParams());
        engine.stopScreenCapture();
        back.await("onScreenCaptureStoped", call -> true);
        settle();
        // startLocalPreview(false, ...) above started the non-front side, and after the share the
        // camera must be on that side again.
        assertFalse(engine.getDeviceManager().isFrontCamera());
    }

    /** The preview can be stopped and started again after leaving the room. */
    @Test
    public void thePreviewWorksAfterLeavingTheRoom() throws Exception {
        BRTC engine = enterAs11();
        engine.exitRoom();
        calls.await("onExitRoom", call -> true);
        // Only callbacks after the exit are recorded, so the frame awaited comes from the
        // restarted preview.
        VloudRTCTest.Calls after = new VloudRTCTest.Calls();
        engine.setListener(after.listener);
        engine.stopLocalPreview();
        engine.startLocalPreview(true, new BRTCAdaptCanvas(RuntimeEnvironment.getApplication()));
        after.await("onFirstVideoFrame", call -> call[1] == null);
    }
}
