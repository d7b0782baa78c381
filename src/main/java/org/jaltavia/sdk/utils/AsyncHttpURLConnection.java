/*
 * Performs one HTTP request off the caller's thread and hands back the response body as a string.
 * The constructor fixes method, URL, body, listener and timeout. The optional header setters must
 * run before send(), because the worker thread reads those fields only while building the
 * connection. sendHttpMessage writes the UTF-8 body, treats any non-2xx status as failure, reads
 * the whole response, and then calls exactly one listener method.
 */
package org.jaltavia.sdk.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Asynchronous HTTP request: send() runs the request on its own thread and reports the result
 * through AsyncHttpEvents on that thread (never the UI thread).
 */
public class AsyncHttpURLConnection {
    public enum HTTPMETHOD {
        POST
    }

    public interface AsyncHttpEvents {
        void onHttpError(Exception error);

        void onHttpComplete(String response);
    }

    private final HTTPMETHOD method;
    private final String url;
    private final String message;
    private final AsyncHttpEvents events;
    /**
     * Applied as both the connect and the read timeout in milliseconds; for HttpURLConnection, 0
     * means wait indefinitely.
     */
    private final int timeoutMs;
    private String contentType;
    private String authorization;

    public AsyncHttpURLConnection(HTTPMETHOD method, String url, String message, AsyncHttpEvents events, int timeoutMs) {
        this.method = method;
        this.url = url;
        this.message = message;
        this.events = events;
        this.timeoutMs = timeoutMs;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public void setAuthorization(String authorization) {
        this.authorization = authorization;
    }

    /**
     * Each call starts a fresh thread, so calling send() twice issues the request twice.
     */
    public void send() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                sendHttpMessage();
            }
        }, "AsyncHttpURLConnection").start();
    }

    private void sendHttpMessage() {
        String response;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod(method.toString());
            connection.setConnectTimeout(timeoutMs);
            connection.setReadTimeout(timeoutMs);
            connection.setUseCaches(false);
            if (contentType != null) {
                connection.setRequestProperty("Content-Type", contentType);
            }
            if (authorization != null) {
                connection.setRequestProperty("Authorization", authorization);
            }
            if (method == HTTPMETHOD.POST && message != null) {
                byte[] body = message.getBytes(StandardCharsets.UTF_8);
                connection.setDoOutput(true);
                // Length is the UTF-8 byte count, not the character count: "é" is one char but two
                // bytes, so a char-based length would cut the body short.
                connection.setFixedLengthStreamingMode(body.length);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body);
                }
            }
            int status = connection.getResponseCode();
            // Integer division keeps any 2xx: 204 / 100 is 2 and passes, while 302 / 100 is 3 and
            // goes to onHttpError.
            if (status / 100 != 2) {
                connection.disconnect();
                throw new IOException("Non-200 response to " + method + " to URL: " + url + " : " + status);
            }
            try (InputStream in = connection.getInputStream()) {
                response = readAll(in);
            }
            connection.disconnect();
        } catch (Exception e) {
            events.onHttpError(e);
            return;
        }
        events.onHttpComplete(response);
    }

    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        // Decoding once after all chunks are collected keeps a multi-byte character that is split
        // across two 4096-byte reads intact.
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
}
