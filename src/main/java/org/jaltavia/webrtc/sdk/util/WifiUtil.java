/*
 * Keeps one process-wide WifiManager wrapper, built on the first getInstance call, for reading
 * Wi-Fi signal strength.
 */
package org.jaltavia.webrtc.sdk.util;

import android.content.Context;
import android.net.wifi.WifiManager;

public class WifiUtil {
    private static WifiUtil instance;

    private final WifiManager wifiManager;

    /**
     * Taking the application context keeps the singleton from holding the first caller's Activity.
     */
    private WifiUtil(Context context) {
        wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    /**
     * Synchronized so two first calls cannot build two instances. Contexts passed on later calls
     * are ignored.
     */
    public static synchronized WifiUtil getInstance(Context context) {
        if (instance == null) {
            instance = new WifiUtil(context);
        }
        return instance;
    }

    /**
     * The received signal strength of the current Wi-Fi connection, in dBm.
     */
    public int getWifiStrength() {
        // Each call queries the platform afresh; nothing is cached here.
        return wifiManager.getConnectionInfo().getRssi();
    }
}
