package org.jaltavia.stubs.backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.BeforeClass;
import org.junit.Test;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class TokenServiceTest {
    private static final String TOKEN_BODY = "{\"user_id\":7,\"app_id\":\"brtcdemo\",\"room_id\":\"r1\",\"duration\":14400}";

    @BeforeClass
    public static void start() {
        Backend.ensureStarted();
    }

    private static JsonObject post(String path, String bearer, String body) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:18080" + path).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        if (bearer != null) {
            c.setRequestProperty("Authorization", "Bearer " + bearer);
        }
        try (OutputStream os = c.getOutputStream()) {
            os.write(body.getBytes(StandardCharsets.UTF_8));
        }
        return JsonParser.parseString(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
    }

    private static JsonObject vt(String sig) throws IOException {
        return post("/vrm/api/auth/token/vt", null,
                "{\"sig\":\"" + sig + "\",\"ts\":\"1\",\"room_id\":\"r1\",\"user_id\":\"8\"}");
    }

    @Test
    public void wrongBearerIsRefusedWithAnEmptyObject() throws IOException {
        JsonObject reply = post("/api/auth/service/token", "wrong-sign", TOKEN_BODY);
        assertNotEquals(200, reply.get("code").getAsInt());
        assertTrue(reply.get("msg").getAsString().length() > 0);
        assertEquals("{}", reply.get("data").toString());
    }

    @Test
    public void forgedSigGetsEmptyData() throws IOException {
        String sig = post("/api/auth/service/token", "local-demo-app-sign", TOKEN_BODY)
                .getAsJsonObject("data").get("u_sig").getAsString();
        // The same signature over claims naming another user.
        String forged = Base64.getUrlEncoder().withoutPadding().encodeToString(
                "{\"a\":\"brtcdemo\",\"r\":\"r1\",\"u\":\"8\",\"e\":9999999999}".getBytes(StandardCharsets.UTF_8))
                + sig.substring(sig.indexOf('.'));
        assertEquals("[]", vt(forged).get("data").toString());
        // The genuine sig names user 7, so user 8 may not use it either.
        assertEquals("[]", vt(sig).get("data").toString());
    }
}
