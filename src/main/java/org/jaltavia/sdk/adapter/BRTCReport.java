/*
 * Keeps a report address in a static field set by init. For each report call it builds a JSON body
 * from the caller's identity, the error code and text, a timestamp, the platform and a version. It
 * then hands the body to AsyncHttpURLConnection as a POST with a three-second timeout.
 */
package org.jaltavia.sdk.adapter;

import com.baijiayun.utils.LogUtil;
import com.google.gson.JsonObject;

import org.jaltavia.sdk.utils.AsyncHttpURLConnection;

/**
 * Sends SDK error reports to the report address. Each report is one JSON POST on its own thread;
 * its result is only logged. Nothing is sent before init.
 */
public class BRTCReport {
    private static final String TAG = "BRTCReport";
    private static final int TIMEOUT_MS = 3000;
    /**
     * Volatile so that an address set by init on one thread is seen by report calls on any other
     * thread.
     */
    private static volatile String reportUrl;

    public static void init(String reportUrl) {
        BRTCReport.reportUrl = reportUrl;
    }

    public static void report(String appid, String rid, String uid, String sig, int rtcType, int errorCode, String errorMsg) {
        // Read once into a local, so the null check and the send use the same address even if init
        // runs at the same time.
        String url = reportUrl;
        if (url == null) {
            return;
        }
        JsonObject body = new JsonObject();
        body.addProperty("appid", appid);
        body.addProperty("rid", rid);
        body.addProperty("uid", uid);
        body.addProperty("sig", sig);
        body.addProperty("rtc_type", rtcType);
        body.addProperty("code", errorCode);
        body.addProperty("msg", errorMsg);
        // Milliseconds since the epoch at the moment report is called, not when the error
        // happened.
        body.addProperty("ts", System.currentTimeMillis());
        body.addProperty("platform", "Android");
        body.addProperty("version", "1.0.9");
        AsyncHttpURLConnection connection = new AsyncHttpURLConnection(
                AsyncHttpURLConnection.HTTPMETHOD.POST, url, body.toString(),
                new AsyncHttpURLConnection.AsyncHttpEvents() {
                    @Override
                    public void onHttpError(Exception error) {
                        LogUtil.e(TAG, "report " + errorCode + " failed: " + error.getMessage());
                    }

                    @Override
                    public void onHttpComplete(String response) {
                        LogUtil.d(TAG, "report " + errorCode + " sent");
                    }
                }, TIMEOUT_MS);
        connection.setContentType("application/json");
        connection.send();
    }
}
