package org.jaltavia.commontools;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

/**
 * Addresses and manifest settings shared by the demo screens.
 */
public class DemoConstants {
    // Base of the token service (no trailing slash), the backend of the manifest's appUrl; also
    // sent to the SDK as "api_url".
    public static final String API_URL = "http://localhost:18080";

    public interface RequestCallBack<T> {
        void result(T result);
    }

    public static String getAppMode(Context context) {
        return getAppMetaDataString(context, "appMode");
    }

    // The <meta-data> value of the application, or null when it is absent.
    public static String getAppMetaDataString(Context context, String key) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            return info.metaData == null ? null : info.metaData.getString(key);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
