package org.jaltavia.commontools;

/**
 * The demo's asynchronous HTTP request: the SDK's one under the demo package. HTTPMETHOD and
 * AsyncHttpEvents are inherited member types.
 */
public class AsyncHttpURLConnection extends org.jaltavia.sdk.utils.AsyncHttpURLConnection {

    public AsyncHttpURLConnection(HTTPMETHOD method, String url, String message, AsyncHttpEvents events, int timeoutMs) {
        super(method, url, message, events, timeoutMs);
    }
}
