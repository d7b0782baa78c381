/*
 * Maps the platform's active network info to a short connection-type label, naming the LTE and NR
 * subtypes of mobile networks 4G and 5G.
 */
package org.jaltavia.webrtc.sdk.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

public class NetworkUtil {

    /**
     * The kind of the active network: "WIFI", "ETHERNET", "4G", "5G", "MOBILE" (another cellular
     * kind), "OTHER", or "NONE" when nothing is connected.
     */
    public static String getNetworkType(Context context) {
        // getActiveNetworkInfo needs the ACCESS_NETWORK_STATE permission.
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // Having no active network and having one that is not yet connected both count as NONE.
        if (info == null || !info.isConnected()) {
            return "NONE";
        }
        switch (info.getType()) {
            case ConnectivityManager.TYPE_WIFI:
                return "WIFI";
            case ConnectivityManager.TYPE_ETHERNET:
                return "ETHERNET";
            case ConnectivityManager.TYPE_MOBILE:
                // Only LTE and NR get their own labels. Every other mobile subtype, for example
                // HSPA, falls to MOBILE.
                if (info.getSubtype() == TelephonyManager.NETWORK_TYPE_LTE) {
                    return "4G";
                }
                return info.getSubtype() == TelephonyManager.NETWORK_TYPE_NR ? "5G" : "MOBILE";
            // VPN, Bluetooth and any other network type land here.
            default:
                return "OTHER";
        }
    }
}
