// Stand-in for the media server's room signalling: members, published streams and messages of each room,
// in memory, long-polled by the others (contract: this file, RelayClient). Media itself is not relayed.
package org.jaltavia.stubs.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

final class Relay {
    private static final long DROP_AFTER_MS = 10_000;

    private static final class Session {
        final String id = UUID.randomUUID().toString();
        String room;
        String user;
        JsonObject info;
        final Map<String, JsonObject> streams = new LinkedHashMap<>();
        final ArrayDeque<JsonObject> events = new ArrayDeque<>();
        long lastPoll = System.currentTimeMillis();
        int polling;
    }

    private final Map<String, Session> sessions = new LinkedHashMap<>();

    Relay() {
        Thread sweeper = new Thread(() -> {
            while (true) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    return;
                }
                sweep();
            }
        }, "relay-sweeper");
        sweeper.setDaemon(true);
        sweeper.start();
    }

    /** Runs one relay call; path is the part after /relay/. */
    JsonObject handle(String path, JsonObject body, Map<String, String> query) throws InterruptedException {
        if (path.equals("join")) {
            return join(Backend.text(body, "room"), Backend.text(body, "user"), body.getAsJsonObject("info"));
        }
        if (path.equals("poll")) {
            return poll(query.get("session"), Long.parseLong(query.getOrDefault("wait", "0")));
        }
        synchronized (this) {
            Session s = sessions.get(Backend.text(body, "session"));
            if (s == null) {
                return Backend.reply(404, "unknown session", null);
            }
            switch (path) {
                case "leave":
                    leave(s);
                    break;
                case "publish": {
                    JsonObject stream = body.getAsJsonObject("stream").deepCopy();
                    stream.addProperty("user", s.user);
                    s.streams.put(stream.get("id").getAsString(), stream);
                    toOthers(s, event("publish", "stream", stream));
                    break;
                }
                case "update": {
                    JsonObject change = body.getAsJsonObject("stream");
                    JsonObject stream = s.streams.get(change.get("id").getAsString());
                    if (stream != null) {
                        for (Map.Entry<String, JsonElement> e : change.entrySet()) {
                            stream.add(e.getKey(), e.getValue().deepCopy());
                        }
                        stream.addProperty("user", s.user);
                        toOthers(s, event("update", "stream", stream));
                    }
                    break;
                }
                case "unpublish": {
                    JsonObject stream = s.streams.remove(Backend.text(body, "id"));
                    if (stream != null) {
                        toOthers(s, event("unpublish", "stream", stream));
                    }
                    break;
                }
                case "send": {
                    String to = Backend.text(body, "to");
                    JsonObject message = event("message", "data", body.get("data"));
                    message.addProperty("from", s.user);
                    for (Session other : sessions.values()) {
                        if (other != s && other.room.equals(s.room) && (to.isEmpty() || other.user.equals(to))) {
                            queue(other, message);
                        }
                    }
                    break;
                }
                default:
                    return Backend.reply(404, "unknown relay call " + path, null);
            }
            return Backend.reply(200, null, null);
        }
    }

    private synchronized JsonObject join(String room, String user, JsonObject info) {
        // The same user joining again replaces its earlier session.
        for (Session old : new ArrayList<>(sessions.values())) {
            if (old.room.equals(room) && old.user.equals(user)) {
                leave(old);
            }
        }
        Session s = new Session();
        s.room = room;
        s.user = user;
        s.info = info == null ? new JsonObject() : info;
        JsonArray users = new JsonArray();
        JsonArray streams = new JsonArray();
        for (Session other : sessions.values()) {
            if (other.room.equals(room)) {
                JsonObject u = new JsonObject();
                u.addProperty("user", other.user);
                u.add("info", other.info);
                users.add(u);
                for (JsonObject stream : other.streams.values()) {
                    streams.add(stream);
                }
            }
        }
        sessions.put(s.id, s);
        JsonObject joined = event("join", "info", s.info);
        joined.addProperty("user", user);
        toOthers(s, joined);
        System.out.println("backend: " + user + " joined room " + room);
        JsonObject reply = new JsonObject();
        reply.addProperty("session", s.id);
        reply.add("users", users);
        reply.add("streams", streams);
        return reply;
    }

    private synchronized JsonObject poll(String id, long waitMs) throws InterruptedException {
        Session s = sessions.get(id);
        if (s == null) {
            return Backend.reply(404, "unknown session", null);
        }
        s.polling++;
        try {
            long end = System.currentTimeMillis() + waitMs;
            while (s.events.isEmpty() && sessions.get(id) == s) {
                long left = end - System.currentTimeMillis();
                if (left <= 0) {
                    break;
                }
                wait(left);
            }
        } finally {
            s.polling--;
            s.lastPoll = System.currentTimeMillis();
        }
        JsonArray events = new JsonArray();
        while (!s.events.isEmpty()) {
            events.add(s.events.poll());
        }
        JsonObject reply = new JsonObject();
        reply.add("events", events);
        return reply;
    }

    private void leave(Session s) {
        sessions.remove(s.id);
        for (JsonObject stream : s.streams.values()) {
            toOthers(s, event("unpublish", "stream", stream));
        }
        s.streams.clear();
        JsonObject left = new JsonObject();
        left.addProperty("type", "leave");
        left.addProperty("user", s.user);
        toOthers(s, left);
        System.out.println("backend: " + s.user + " left room " + s.room);
        notifyAll();
    }

    private synchronized void sweep() {
        long now = System.currentTimeMillis();
        for (Session s : new ArrayList<>(sessions.values())) {
            if (s.polling == 0 && now - s.lastPoll > DROP_AFTER_MS) {
                leave(s);
            }
        }
    }

    private void toOthers(Session from, JsonObject event) {
        for (Session other : sessions.values()) {
            if (other != from && other.room.equals(from.room)) {
                queue(other, event);
            }
        }
    }

    private void queue(Session to, JsonObject event) {
        to.events.add(event.deepCopy());
        notifyAll();
    }

    private static JsonObject event(String type, String key, JsonElement value) {
        JsonObject event = new JsonObject();
        event.addProperty("type", type);
        event.add(key, value == null ? null : value.deepCopy());
        return event;
    }
}
