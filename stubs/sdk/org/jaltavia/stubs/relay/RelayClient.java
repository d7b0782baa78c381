// Stand-in for the engines' signalling connection to the media server: one member of a room on the
// backend's relay (contract: this file and backend/Relay.java). Events arrive in order on its poll thread.
package org.jaltavia.stubs.relay;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * join must be called first. It posts the room, user and info, blocks for the reply and keeps its
 * session id. It then starts a daemon thread that long-polls, sleeps 1 s after a failed poll, and
 * stops once a reply has no events array. The other calls only queue a POST on one daemon sender
 * thread, which adds the session when the call runs and prints failures instead of throwing. A
 * listener exception is printed, and the next event is still delivered.
 */
public class RelayClient {
    public interface Listener {
        void onEvent(JsonObject event);
    }

    private static final int POLL_WAIT_MS = 5000;

    private final String relayUrl;
    private final String room;
    private final String user;
    private final JsonObject info;
    private final Listener listener;
    private final ExecutorService sender;
    private volatile String session;
    private volatile boolean polling;

    public RelayClient(String relayUrl, String room, String user, JsonObject info, Listener listener) {
        this.relayUrl = relayUrl;
        this.room = room;
        this.user = user;
        this.info = info;
        this.listener = listener;
        this.sender = Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, "relay-send-" + user);
            t.setDaemon(true);
            return t;
        });
    }

    /** Joins the room (blocking) and starts polling; returns the join reply. */
    public JsonObject join() throws IOException {
        JsonObject body = new JsonObject();
        body.addProperty("room", room);
        body.addProperty("user", user);
        body.add("info", info);
        JsonObject reply = request("/join", body);
        session = reply.get("session").getAsString();
        polling = true;
        Thread poller = new Thread(this::pollLoop, "relay-poll-" + user);
        poller.setDaemon(true);
        poller.start();
        return reply;
    }

    public void leave() {
        polling = false;
        post("/leave", new JsonObject());
    }

    public void publish(JsonObject stream) {
        JsonObject body = new JsonObject();
        body.add("stream", stream.deepCopy());
        post("/publish", body);
    }

    public void update(JsonObject stream) {
        JsonObject body = new JsonObject();
        body.add("stream", stream.deepCopy());
        post("/update", body);
    }

    public void unpublish(String streamId) {
        JsonObject body = new JsonObject();
        body.addProperty("id", streamId);
        post("/unpublish", body);
    }

    public void send(String toUser, JsonObject data) {
        JsonObject body = new JsonObject();
        body.addProperty("to", toUser);
        body.add("data", data.deepCopy());
        post("/send", body);
    }

    /** Queues a session call on the sender thread, so calls reach the relay in the order they were made. */
    private void post(String path, JsonObject body) {
        sender.execute(() -> {
            body.addProperty("session", session);
            try {
                request(path, body);
            } catch (IOException e) {
                System.err.println("RelayClient " + user + path + ": " + e);
            }
        });
    }

    private void pollLoop() {
        while (polling) {
            JsonArray events;
            try {
                JsonObject reply = request("/poll?session=" + URLEncoder.encode(session, StandardCharsets.UTF_8)
                        + "&wait=" + POLL_WAIT_MS, null);
                events = reply.getAsJsonArray("events");
            } catch (IOException e) {
                System.err.println("RelayClient " + user + " poll: " + e);
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException ie) {
                    return;
                }
                continue;
            }
            if (events == null) {
                // The relay no longer knows this session (it left or was dropped).
                polling = false;
                return;
            }
            for (JsonElement event : events) {
                if (!polling) {
                    return;
                }
                try {
                    listener.onEvent(event.getAsJsonObject());
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /** POSTs body (or GETs when body is null) and returns the JSON reply. */
    private JsonObject request(String path, JsonObject body) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(relayUrl + path).openConnection();
        c.setConnectTimeout(3000);
        c.setReadTimeout(POLL_WAIT_MS + 5000);
        if (body != null) {
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            try (OutputStream os = c.getOutputStream()) {
                os.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
        }
        try (InputStream in = c.getInputStream()) {
            return JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        }
    }
}
