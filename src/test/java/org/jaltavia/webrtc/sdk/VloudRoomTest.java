package org.jaltavia.webrtc.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.baijiayun.Camera1Enumerator;
import com.baijiayun.VideoFrame;
import com.baijiayun.VideoSink;

import org.jaltavia.stubs.backend.Backend;
import org.jaltavia.webrtc.sdk.bean.JoinConfig;
import org.jaltavia.webrtc.sdk.bean.VloudRoomInfo;
import org.jaltavia.webrtc.sdk.bean.VloudStreamConfig;
import org.jaltavia.webrtc.sdk.stats.VloudStatsReport;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** Two VloudClients meet in one room on the engine stand-in, through the backend's relay. */
@RunWith(RobolectricTestRunner.class)
public class VloudRoomTest {
    private static final String SERVICES =
            "{\"relay\":\"http://localhost:" + Integer.getInteger("backend.port", 18080) + "/relay\"}";

    /** Records the client callbacks the test waits for. */
    static class Events extends VloudClientObserver {
        final BlockingQueue<String> joined = new LinkedBlockingQueue<>();
        final BlockingQueue<VloudUser> participants = new LinkedBlockingQueue<>();
        final BlockingQueue<VloudUser> left = new LinkedBlockingQueue<>();
        final BlockingQueue<VloudStream> published = new LinkedBlockingQueue<>();
        final BlockingQueue<VloudClientImp.MessageInfo> messages = new LinkedBlockingQueue<>();
        final BlockingQueue<byte[]> sei = new LinkedBlockingQueue<>();
        final BlockingQueue<VloudStatsReport> reports = new LinkedBlockingQueue<>();

        @Override
        public void onRoomJoined(String error, VloudRoomInfo roomInfo) {
            joined.add(roomInfo.roomId);
        }

        @Override
        public void onParticipantJoin(String roomId, VloudUser user) {
            participants.add(user);
        }

        @Override
        public void onParticipantLeft(String roomId, VloudUser user) {
            left.add(user);
        }

        @Override
        public void onStreamPublished(VloudStream stream) {
            published.add(stream);
        }

        @Override
        public void onMessage(String roomId, VloudClientImp.MessageInfo message) {
            messages.add(message);
        }
    }

    static class Frames implements VideoSink {
        final BlockingQueue<VideoFrame> frames = new LinkedBlockingQueue<>();

        @Override
        public void onFrame(VideoFrame frame) {
            frames.offer(frame);
        }

        VideoFrame next() throws InterruptedException {
            return frames.poll(5, TimeUnit.SECONDS);
        }
    }

    private static <T> T next(BlockingQueue<T> queue) throws InterruptedException {
        T item = queue.poll(5, TimeUnit.SECONDS);
        if (item == null) {
            throw new AssertionError("no callback within 5 s");
        }
        return item;
    }

    private static VloudClient join(String room, String user, Events events) throws InterruptedException {
        VloudClient client = VloudClient.create(SERVICES, events);
        client.joinRoom(new JoinConfig(room, user, "ut"), "");
        assertEquals(room, next(events.joined));
        return client;
    }

    @Test
    public void twoClientsSeeEachOtherStreamsMessagesSeiAndLeaving() throws Exception {
        Backend.ensureStarted();
        VloudClient.initGlobals(RuntimeEnvironment.getApplication());
        String room = "room" + System.nanoTime() + "@brtcdemo";
        Events a = new Events();
        Events b = new Events();
        VloudClient clientA = join(room, "alice", a);
        VloudClient clientB = join(room, "bob", b);
        assertEquals("bob", next(a.participants).getUserId());
        assertEquals("alice", next(b.participants).getUserId());

        VloudStreamConfig config = new VloudStreamConfig();
        config.videoInfos.add(new VloudStreamConfig.VideoInfo(320, 240, 300));
        VloudStream local = VloudStream.create(config);
        local.setVideoCapture(new Camera1Enumerator().createCapturer("1", null), 0);
        Frames localFrames = new Frames();
        local.addRender(localFrames);
        clientA.addStream(local);
        local.publish();
        assertEquals(320, next(localFrames.frames).getBuffer().getWidth());

        VloudStream remote = next(b.published);
        assertEquals("alice", remote.getUserId());
        assertTrue(remote.hasVideo());
        remote.registerObserver(new VloudStreamObserver() {
            @Override
            public void onRecvSEIMsg(VloudStream stream, byte[] data) {
                b.sei.add(data);
            }

            @Override
            public void onStreamReport(VloudStream stream, VloudStatsReport report) {
                b.reports.add(report);
            }
        });
        remote.subscribe();
        Frames remoteFrames = new Frames();
        remote.addRender(remoteFrames);
        VideoFrame frame = next(remoteFrames.frames);
        assertEquals(320, frame.getBuffer().getWidth());
        assertEquals(240, frame.getBuffer().getHeight());
        remote.startReportStatus();
        VloudStatsReport report = next(b.reports);
        assertEquals(240, report.resolution.height);
        assertTrue(report.framerate > 0 && report.statsStatistics.video.framesDecoded > 0);

        clientA.sendMessage(1, "", "hello");
        VloudClientImp.MessageInfo message = next(b.messages);
        assertEquals("alice", message.userId);
        assertEquals("hello", message.msg);

        assertTrue(local.sendSEIMsg(new byte[]{1, 2, 3}, 1));
        assertArrayEquals(new byte[]{1, 2, 3}, next(b.sei));

        clientA.leaveRoom();
        assertEquals("alice", next(b.left).getUserId());
        local.release();
        VloudClient.destroy(clientA);
        VloudClient.destroy(clientB);
    }
}
