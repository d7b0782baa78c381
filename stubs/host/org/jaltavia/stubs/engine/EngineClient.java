// Stand-in for one native VloudClient: joins its room through the backend's relay (RelayClient) and
// turns the relay's events into client and stream callbacks, on its own thread after the call returns.
package org.jaltavia.stubs.engine;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.jaltavia.stubs.relay.RelayClient;
import org.jaltavia.webrtc.sdk.VloudClientImp;
import org.jaltavia.webrtc.sdk.VloudClientObserver;
import org.jaltavia.webrtc.sdk.VloudUser;
import org.jaltavia.webrtc.sdk.bean.RoomState;
import org.jaltavia.webrtc.sdk.bean.VloudRoomInfo;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

/**
 * Each SDK call on this client is queued onto its own single daemon thread through post, so relay
 * traffic and observer callbacks run in the order they were posted and never on the caller's
 * thread. A callback that throws a RuntimeException is logged and the thread carries on. After the
 * relay's join reply, the client reports connect and room joined, replays the reply's users and
 * streams, and announces local streams already marked publishing. Relay events handled while
 * joined is false, as after a failed join or after leave, are dropped. Each user id keeps one
 * handle for the client's life, because userHandles is filled through computeIfAbsent and never
 * cleared. destroy queues leave and the local-stream cleanup before calling shutdown, so those
 * tasks still run.
 */
final class EngineClient implements RelayClient.Listener {
    final long handle;
    final VloudClientObserver observer;
    final String relayUrl;
    final String collectionUrl;
    final ScheduledExecutorService thread;

    String roomId;
    String userId;
    JsonObject userInfo;
    RelayClient relay;
    volatile boolean joined;
    /** Round trip of the join request, reported as the transport's rtt. */
    long rttMs;

    /** Remote user id → its info as the relay gave it; the user's handle is kept in userHandles. */
    final Map<String, JsonObject> userInfos = new ConcurrentHashMap<>();
    final Map<String, Long> userHandles = new ConcurrentHashMap<>();
    final Map<String, EngineStream> remoteStreams = new ConcurrentHashMap<>();
    final Set<EngineStream> localStreams = new CopyOnWriteArraySet<>();
    private int messageSeq;

    EngineClient(long handle, String services, VloudClientObserver observer) {
        this.handle = handle;
        this.observer = observer;
        JsonObject json = JsonParser.parseString(services).getAsJsonObject();
        this.relayUrl = json.get("relay").getAsString();
        this.collectionUrl = json.has("collection") ? json.get("collection").getAsString() : null;
        this.thread = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "VloudEngine-client-" + handle);
            t.setDaemon(true);
            return t;
        });
    }

    void post(Runnable runnable) {
        thread.execute(() -> {
            try {
                runnable.run();
            } catch (RuntimeException e) {
                Engine.log("callback failed: " + e);
                e.printStackTrace();
            }
        });
    }

    void join(String roomId, String userId, JsonObject info) {
        this.roomId = roomId;
        this.userId = userId;
        this.userInfo = info;
        relay = new RelayClient(relayUrl, roomId, userId, info, this);
        post(() -> {
            JsonObject reply;
            long start = System.currentTimeMillis();
            try {
                reply = relay.join();
            } catch (IOException e) {
                Engine.log("join failed: " + e);
                observer.onConnectFailed(-1, String.valueOf(e.getMessage()));
                return;
            }
            rttMs = System.currentTimeMillis() - start;
            joined = true;
            Engine.log("joined " + roomId + " as " + userId);
            observer.onConnect();
            JsonArray users = reply.getAsJsonArray("users");
            VloudRoomInfo roomInfo = new VloudRoomInfo(roomId, new RoomState(true), users.size() + 1);
            observer.onRoomJoined("", roomInfo);
            for (JsonElement user : users) {
                userJoined(user.getAsJsonObject());
            }
            for (JsonElement stream : reply.getAsJsonArray("streams")) {
                streamPublished(stream.getAsJsonObject());
            }
            for (EngineStream local : localStreams) {
                announce(local);
            }
        });
    }

    void leave() {
        post(() -> {
            if (joined) {
                relay.leave();
            }
            joined = false;
            for (EngineStream local : localStreams) {
                local.announced = false;
            }
            for (EngineStream remote : remoteStreams.values()) {
                remote.close();
            }
            remoteStreams.clear();
            userInfos.clear();
        });
    }

    void destroy() {
        leave();
        post(() -> {
            for (EngineStream local : localStreams) {
                local.close();
            }
            localStreams.clear();
        });
        thread.shutdown();
    }

    // ---- local streams: announced to the room once joined, in call order -------------------

    void publish(EngineStream stream) {
        post(() -> announce(stream));
    }

    private void announce(EngineStream stream) {
        if (joined && stream.publishing && !stream.announced && localStreams.contains(stream)) {
            stream.announced = true;
            relay.publish(stream.describe());
        }
    }

    void update(EngineStream stream) {
        post(() -> {
            if (joined && stream.announced) {
                relay.update(stream.describe());
            }
        });
    }

    void unpublish(EngineStream stream) {
        post(() -> {
            if (joined && stream.announced) {
                stream.announced = false;
                relay.unpublish(stream.id);
            }
        });
    }

    void sendSei(EngineStream stream, byte[] data, int repeat) {
        JsonObject body = new JsonObject();
        body.addProperty("kind", "sei");
        body.addProperty("stream", stream.id);
        body.addProperty("data", Base64.getEncoder().encodeToString(data));
        body.addProperty("repeat", repeat);
        post(() -> relay.send(null, body));
    }

    // ---- messages --------------------------------------------------------------------------

    void sendMessage(String kind, int cmdId, String to, String message) {
        JsonObject body = new JsonObject();
        body.addProperty("kind", kind);
        body.addProperty("cmd", cmdId);
        body.addProperty("to", to);
        body.addProperty("msg", message);
        post(() -> {
            body.addProperty("seq", ++messageSeq);
            relay.send(to == null || to.isEmpty() ? null : to, body);
        });
    }

    /** Reports go to the collection address of the services, as the data channel's do. */
    void report(String data) {
        if (collectionUrl != null) {
            post(() -> postText(collectionUrl, data));
        }
    }

    static boolean postText(String url, String data) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(data.getBytes(StandardCharsets.UTF_8));
            }
            boolean ok = connection.getResponseCode() == 200;
            connection.getInputStream().close();
            return ok;
        } catch (IOException e) {
            return false;
        }
    }

    // ---- users -----------------------------------------------------------------------------

    /** The same user keeps the same handle, since VloudUser.equals compares handles. */
    VloudUser user(String id) {
        Long userHandle = userHandles.computeIfAbsent(id, k -> {
            long h = Engine.newHandle();
            Engine.users.put(h, new Object[]{this, k});
            return h;
        });
        return ReflectionHelpers.callConstructor(VloudUser.class,
                ClassParameter.from(String.class, id), ClassParameter.from(long.class, userHandle));
    }

    JsonObject infoOf(String id) {
        return id.equals(userId) ? userInfo : userInfos.get(id);
    }

    List<EngineStream> streamsOf(String id) {
        List<EngineStream> list = new ArrayList<>();
        for (EngineStream stream : id.equals(userId) ? localStreams : remoteStreams.values()) {
            if (id.equals(stream.userId) && stream.java != null) {
                list.add(stream);
            }
        }
        return list;
    }

    void userList(int pageSize, int pageIndex) {
        post(() -> {
            List<String> ids = new ArrayList<>();
            ids.add(userId);
            ids.addAll(userInfos.keySet());
            int from = Math.min(ids.size(), pageSize * pageIndex);
            int to = Math.min(ids.size(), from + pageSize);
            VloudUser[] page = new VloudUser[to - from];
            for (int i = from; i < to; i++) {
                page[i - from] = user(ids.get(i));
            }
            VloudClientImp.UsersPageInfo info = ReflectionHelpers.callConstructor(VloudClientImp.UsersPageInfo.class,
                    ClassParameter.from(int.class, ids.size()), ClassParameter.from(int.class, pageSize),
                    ClassParameter.from(int.class, pageIndex), ClassParameter.from(VloudUser[].class, page));
            observer.onUserList(roomId, info);
        });
    }

    // ---- relay events ------------------------------------------------------------------------

    @Override
    public void onEvent(JsonObject event) {
        post(() -> {
            if (!joined) {
                return;
            }
            switch (event.get("type").getAsString()) {
                case "join":
                    userJoined(event);
                    break;
                case "leave":
                    userLeft(event.get("user").getAsString());
                    break;
                case "publish":
                    streamPublished(event.getAsJsonObject("stream"));
                    break;
                case "update":
                    streamUpdated(event.getAsJsonObject("stream"));
                    break;
                case "unpublish":
                    streamUnpublished(event.getAsJsonObject("stream").get("id").getAsString());
                    break;
                case "message":
                    message(event.get("from").getAsString(), event.getAsJsonObject("data"));
                    break;
                default:
                    break;
            }
        });
    }

    private void userJoined(JsonObject entry) {
        String id = entry.get("user").getAsString();
        JsonElement info = entry.get("info");
        userInfos.put(id, info != null && info.isJsonObject() ? info.getAsJsonObject() : new JsonObject());
        observer.onParticipantJoin(roomId, user(id));
    }

    private void userLeft(String id) {
        for (EngineStream stream : new ArrayList<>(remoteStreams.values())) {
            if (id.equals(stream.userId)) {
                streamUnpublished(stream.id);
            }
        }
        VloudUser user = user(id);
        userInfos.remove(id);
        observer.onParticipantLeft(roomId, user);
    }

    private void streamPublished(JsonObject description) {
        EngineStream stream = EngineStream.remote(this, description);
        remoteStreams.put(stream.id, stream);
        observer.onStreamPublished(stream.java);
    }

    private void streamUpdated(JsonObject description) {
        EngineStream stream = remoteStreams.get(description.get("id").getAsString());
        if (stream != null) {
            stream.remoteUpdate(description);
        }
    }

    private void streamUnpublished(String id) {
        EngineStream stream = remoteStreams.remove(id);
        if (stream != null) {
            observer.onStreamUnpublished(stream.java);
            stream.close();
        }
    }

    private void message(String from, JsonObject data) {
        String kind = data.get("kind").getAsString();
        if ("sei".equals(kind)) {
            EngineStream stream = remoteStreams.get(data.get("stream").getAsString());
            if (stream != null && stream.subscribed) {
                stream.receiveSei(Base64.getDecoder().decode(data.get("data").getAsString()));
            }
            return;
        }
        String to = data.has("to") && !data.get("to").isJsonNull() ? data.get("to").getAsString() : "";
        VloudClientImp.MessageInfo info = ReflectionHelpers.callConstructor(VloudClientImp.MessageInfo.class,
                ClassParameter.from(String.class, roomId), ClassParameter.from(String.class, from),
                ClassParameter.from(String.class, to), ClassParameter.from(int.class, data.get("cmd").getAsInt()),
                ClassParameter.from(String.class, data.get("msg").getAsString()),
                ClassParameter.from(boolean.class, !to.isEmpty()),
                ClassParameter.from(int.class, data.get("seq").getAsInt()));
        if ("custom".equals(kind)) {
            observer.onCustomMessage(roomId, info);
        } else {
            observer.onMessage(roomId, info);
        }
    }
}
