// Stand-in for the demo's backend: SMS/captcha login, the app and SDK token services, the error-report
// sink and the media server's room relay (Relay). One JDK HttpServer on localhost.
package org.jaltavia.stubs.backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

public class Backend {
    static final int PORT = 18080;
    static final String APP_SIGN = System.getProperty("backend.appSign", "local-demo-app-sign");
    static final Path INBOX = Paths.get(System.getProperty("backend.inbox",
            System.getProperty("user.dir") + "/target/inbox"));
    static final String BASE = "http://localhost:" + PORT;
    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final byte[] SECRET = new byte[32];
    /** The TRTC app id named in the SDK token's "c" claim (TRTC ids are numbers). */
    private static final int TRTC_APP_ID = 1400000001;
    private static final String CAPTCHA_CHARS = "ABCDEFGHJKMNPQRSTUVWXYZ23456789";

    private static HttpServer server;

    static {
        RANDOM.nextBytes(SECRET);
    }

    /** What the server keeps per phone number. */
    private static final class Phone {
        String sms;
        String captcha;
        boolean captchaNeeded;
    }

    private static final Map<String, Phone> phones = new HashMap<>();

    private interface Route {
        JsonObject handle(JsonObject body, HttpExchange exchange) throws Exception;
    }

    public static void main(String[] args) throws IOException {
        start();
        System.out.println("backend: " + BASE + " engine=" + engine() + " inbox=" + INBOX);
    }

    /** Starts the server in-process unless something already listens on the port. */
    public static synchronized void ensureStarted() {
        if (server != null) {
            return;
        }
        try {
            start();
        } catch (BindException e) {
            // Started by this process from another class loader (a Robolectric sandbox); if not,
            // tools/backend.sh holds the port, and the README says to stop it first.
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void start() throws IOException {
        System.setProperty("java.awt.headless", "true");
        HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
        s.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "backend");
            t.setDaemon(true);
            return t;
        }));
        route(s, "/api/auth/service/sms", (b, x) -> sms(text(b, "phone")));
        route(s, "/api/auth/service/captcha", (b, x) -> captcha(text(b, "phone")));
        route(s, "/api/auth/service/checkCaptcha", (b, x) -> checkCaptcha(text(b, "phone"), text(b, "code")));
        route(s, "/api/auth/service/login", (b, x) -> login(text(b, "phone"), text(b, "sms_code")));
        route(s, "/api/auth/service/token", Backend::appToken);
        route(s, "/vrm/api/auth/token/vt", (b, x) -> sdkToken(b));
        Relay relay = new Relay();
        route(s, "/relay/", (b, x) -> relay.handle(x.getRequestURI().getPath().substring("/relay/".length()), b,
                query(x.getRequestURI().getRawQuery())));
        for (String path : new String[] {"/report", "/brtcsdkreport"}) {
            s.createContext(path, exchange -> {
                String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                System.out.println("backend: report " + exchange.getRequestURI() + " " + body);
                byte[] out = "{\"code\":200}".getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
                exchange.sendResponseHeaders(200, out.length);
                try (OutputStream os = exchange.getResponseBody()) {
                    os.write(out);
                }
            });
        }
        s.start();
        server = s;
    }

    private static void route(HttpServer s, String path, Route route) {
        s.createContext(path, exchange -> {
            JsonObject reply;
            try {
                String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                JsonElement body = text.isEmpty() ? new JsonObject() : JsonParser.parseString(text);
                reply = route.handle(body.isJsonObject() ? body.getAsJsonObject() : new JsonObject(), exchange);
            } catch (Exception e) {
                e.printStackTrace();
                reply = reply(500, e.toString(), new JsonObject());
            }
            byte[] out = GSON.toJson(reply).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(200, out.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(out);
            }
        });
    }

    static JsonObject reply(int code, String msg, JsonElement data) {
        JsonObject reply = new JsonObject();
        reply.addProperty("code", code);
        if (msg != null) {
            reply.addProperty("msg", msg);
        }
        if (data != null) {
            reply.add("data", data);
        }
        return reply;
    }

    private static Map<String, String> query(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return query;
    }

    static String text(JsonObject body, String key) {
        JsonElement e = body.get(key);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    // ---- login ----

    private static synchronized JsonObject sms(String phone) throws IOException {
        if (!phone.matches("\\d+")) {
            return reply(400, "请输入正确的手机号", null);
        }
        Phone p = phones.computeIfAbsent(phone, k -> new Phone());
        if (p.captchaNeeded) {
            return reply(2002, "请先完成图形验证", null);
        }
        StringBuilder code = new StringBuilder();
        for (int i = 0; i < 6; i++) {
            code.append(RANDOM.nextInt(10));
        }
        p.sms = code.toString();
        p.captchaNeeded = true;
        deliver(phone + ".sms", p.sms);
        return reply(200, null, new JsonArray());
    }

    private static synchronized JsonObject captcha(String phone) throws IOException {
        if (!phone.matches("\\d+")) {
            return reply(400, "请输入正确的手机号", null);
        }
        Phone p = phones.computeIfAbsent(phone, k -> new Phone());
        StringBuilder code = new StringBuilder();
        for (int i = 0; i < 4; i++) {
            code.append(CAPTCHA_CHARS.charAt(RANDOM.nextInt(CAPTCHA_CHARS.length())));
        }
        p.captcha = code.toString();
        deliver(phone + ".captcha", p.captcha);
        JsonObject data = new JsonObject();
        data.addProperty("captcha", "data:image/png;base64," + Base64.getEncoder().encodeToString(png(p.captcha)));
        return reply(200, null, data);
    }

    private static synchronized JsonObject checkCaptcha(String phone, String code) {
        Phone p = phones.get(phone);
        boolean pass = p != null && p.captcha != null && p.captcha.equalsIgnoreCase(code);
        if (p != null) {
            // A captcha is good for one try.
            p.captcha = null;
        }
        if (!pass) {
            return reply(4003, "图形验证码错误", null);
        }
        p.captchaNeeded = false;
        return reply(200, null, new JsonArray());
    }

    private static synchronized JsonObject login(String phone, String smsCode) {
        if (phone.isEmpty()) {
            return reply(400, "请输入手机号", null);
        }
        if (smsCode.isEmpty()) {
            return reply(400, "请输入验证码", null);
        }
        Phone p = phones.get(phone);
        if (p == null || p.sms == null || !p.sms.equals(smsCode)) {
            return reply(4001, "验证码错误", null);
        }
        p.sms = null;
        byte[] token = new byte[16];
        RANDOM.nextBytes(token);
        JsonObject data = new JsonObject();
        data.addProperty("du", Base64.getUrlEncoder().withoutPadding().encodeToString(token));
        return reply(200, null, data);
    }

    // ---- tokens ----

    /** The app's token service: Bearer appSign → u_sig naming app, room and user, valid for duration seconds. */
    private static JsonObject appToken(JsonObject body, HttpExchange exchange) throws Exception {
        if (!("Bearer " + APP_SIGN).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            return reply(401, "appSign 校验失败", new JsonObject());
        }
        JsonObject claims = new JsonObject();
        claims.addProperty("a", text(body, "app_id"));
        claims.addProperty("r", text(body, "room_id"));
        claims.addProperty("u", text(body, "user_id"));
        claims.addProperty("e", System.currentTimeMillis() / 1000 + body.get("duration").getAsLong());
        String payload = Base64.getUrlEncoder().withoutPadding()
                .encodeToString(claims.toString().getBytes(StandardCharsets.UTF_8));
        JsonObject data = new JsonObject();
        data.addProperty("u_sig", payload + "." + mac(payload));
        return reply(200, null, data);
    }

    /** The SDK's token service: a valid sig for this room and user → ut (claims m, r, u [, c, l]) and services. */
    private static JsonObject sdkToken(JsonObject body) throws Exception {
        JsonObject claims = verify(text(body, "sig"));
        if (claims == null || claims.get("e").getAsLong() < System.currentTimeMillis() / 1000
                || !claims.get("r").getAsString().equals(text(body, "room_id"))
                || !claims.get("u").getAsString().equals(text(body, "user_id"))) {
            return reply(401, "sig 校验失败", new JsonArray());
        }
        boolean trtc = "trtc".equals(engine());
        JsonObject ut = new JsonObject();
        ut.addProperty("m", trtc ? 1 : 0);
        ut.addProperty("r", claims.get("r").getAsString());
        ut.addProperty("u", claims.get("a").getAsString());
        if (trtc) {
            ut.addProperty("c", TRTC_APP_ID);
            ut.addProperty("l", UUID.randomUUID().toString());
        }
        JsonObject services = new JsonObject();
        services.addProperty("relay", BASE + "/relay");
        services.addProperty("collection", BASE + "/report");
        JsonObject data = new JsonObject();
        data.addProperty("ut", "h." + Base64.getEncoder().encodeToString(ut.toString().getBytes(StandardCharsets.UTF_8)) + ".s");
        data.add("services", services);
        return reply(200, null, data);
    }

    /** The engine setting, read when a token is issued, so one test JVM can ask for either engine. */
    private static String engine() {
        return System.getProperty("backend.engine", "brtc");
    }

    /** The claims of a sig this server signed, or null. */
    private static JsonObject verify(String sig) throws Exception {
        int dot = sig.indexOf('.');
        if (dot < 0 || !MessageDigest.isEqual(
                mac(sig.substring(0, dot)).getBytes(StandardCharsets.UTF_8),
                sig.substring(dot + 1).getBytes(StandardCharsets.UTF_8))) {
            return null;
        }
        return JsonParser.parseString(new String(Base64.getUrlDecoder().decode(sig.substring(0, dot)),
                StandardCharsets.UTF_8)).getAsJsonObject();
    }

    private static String mac(String payload) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(SECRET, "HmacSHA256"));
        return Base64.getUrlEncoder().withoutPadding()
                .encodeToString(mac.doFinal(payload.getBytes(StandardCharsets.UTF_8)));
    }

    /** "Sends" a code: writes it to the inbox, where a person (or the start command) reads it. */
    private static void deliver(String name, String code) throws IOException {
        Files.createDirectories(INBOX);
        Files.writeString(INBOX.resolve(name), code);
        System.out.println("backend: sent " + INBOX.resolve(name));
    }

    private static byte[] png(String text) throws IOException {
        BufferedImage image = new BufferedImage(200, 80, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setColor(new Color(0xF2F2F2));
        g.fillRect(0, 0, 200, 80);
        g.setColor(new Color(0xBBBBBB));
        for (int i = 0; i < 6; i++) {
            g.drawLine(RANDOM.nextInt(200), RANDOM.nextInt(80), RANDOM.nextInt(200), RANDOM.nextInt(80));
        }
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 48));
        for (int i = 0; i < text.length(); i++) {
            g.setColor(new Color(RANDOM.nextInt(120), RANDOM.nextInt(120), RANDOM.nextInt(120)));
            g.drawString(String.valueOf(text.charAt(i)), 14 + i * 46, 58 + RANDOM.nextInt(8) - 4);
        }
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}
