package org.jaltavia.others.ui;

import static org.jaltavia.screens.Screens.waitFor;

import com.baijiayun.Camera1Enumerator;
import com.baijiayun.VideoFrame;

import org.jaltavia.commontools.KeyCenter;
import org.jaltavia.webrtc.sdk.VloudClient;
import org.jaltavia.webrtc.sdk.VloudClientObserver;
import org.jaltavia.webrtc.sdk.VloudStream;
import org.jaltavia.webrtc.sdk.VloudStreamObserver;
import org.jaltavia.webrtc.sdk.bean.JoinConfig;
import org.jaltavia.webrtc.sdk.bean.VloudStreamConfig;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The other user in the room on an engine client of its own (the app's SDK instance is one per
 * process), so, unlike Screens.Peer, it gets the frames and SEI of what it plays: it publishes a
 * 320x240 camera and plays the app user's streams.
 */
class EnginePeer extends VloudClientObserver {
    private static final String SERVICES =
            "{\"relay\":\"http://localhost:18080/relay\"}";

    final List<VloudStream> published = new CopyOnWriteArrayList<>();
    final List<VloudStream> unpublished = new CopyOnWriteArrayList<>();
    final List<String> sei = new CopyOnWriteArrayList<>();
    /** The latest frame of each played stream, by stream id. */
    final Map<String, VideoFrame> frames = new ConcurrentHashMap<>();
    final VloudClient client;
    final VloudStream camera;

    EnginePeer(String room, String user) {
        client = VloudClient.create(SERVICES, this);
        client.joinRoom(new JoinConfig(room + "@" + KeyCenter.appID, user, "ut"), "");
        VloudStreamConfig config = new VloudStreamConfig();
        config.videoInfos.add(new VloudStreamConfig.VideoInfo(320, 240, 300));
        camera = VloudStream.create(config);
        camera.setVideoCapture(new Camera1Enumerator().createCapturer("0", null), 0);
        client.addStream(camera);
        camera.publish();
    }

    @Override
    public void onStreamPublished(VloudStream stream) {
        published.add(stream);
    }

    @Override
    public void onStreamUnpublished(VloudStream stream) {
        unpublished.add(stream);
    }

    /** Plays the first stream the user published that is (or is not) a screen. */
    VloudStream play(String user, boolean screen) throws InterruptedException {
        VloudStream[] found = new VloudStream[1];
        waitFor(() -> {
            for (VloudStream stream : published) {
                if (stream.getUserId().equals(user) && "sub".equals(stream.getRelationalMap().get("kind")) == screen) {
                    found[0] = stream;
                }
            }
            return found[0] != null;
        });
        VloudStream stream = found[0];
        stream.registerObserver(new VloudStreamObserver() {
            @Override
            public void onRecvSEIMsg(VloudStream s, byte[] data) {
                sei.add(new String(data));
            }
        });
        stream.subscribe();
        stream.addRender(frame -> frames.put(stream.getStreamId(), frame));
        return stream;
    }

    void leave() {
        client.leaveRoom();
        camera.release();
        VloudClient.destroy(client);
    }
}
