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
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

public class Backend {
    static final int PORT = Integer.getInteger("backend.port", 18080);
    static final String ENGINE = System.getProperty("backend.engine", "brtc");
    static final String APP_SIGN = System.getProperty("backend.appSign", "local-demo-app-sign");
    static final Path INBOX = Paths.get(System.getProperty("backend.inbox",
            System.getProperty("user.dir") + "/target/inbox"));
    static final String BASE = "http://localhost:" + PORT;
    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final String CAPTCHA_CHARS = "ABCDEFGHJKMNPQRSTUVWXYZ23456789";

    private static HttpServer server;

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
        System.out.println("backend: " + BASE + " engine=" + ENGINE + " inbox=" + INBOX);
    }

    /** Starts the server in-process unless something already listens on the port. */
    public static synchronized void ensureStarted() {
        if (server != null) {
            return;
        }
        try {
            start();
        } catch (BindException e) {
            // A backend already runs on this port.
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
