/*
 * Finds which of the camera, microphone and storage permissions are not yet granted and asks for
 * them in one system request under request code 100. The user's answer goes to the activity's
 * onRequestPermissionsResult.
 */
package org.jaltavia.commontools;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

public class PermissionUtils {
    private static final int REQUEST_CODE = 100;
    private static final String[] PERMISSIONS = {
            Manifest.permission.CAMERA,
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.READ_EXTERNAL_STORAGE
    };

    // Asks for the permissions the demo needs that are not granted yet.
    public static void requestPermissionsIfNeed(Activity activity) {
        // Below API 23 permissions are granted at install, and Activity.requestPermissions does
        // not exist there.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }
        List<String> missing = new ArrayList<>();
        for (String permission : PERMISSIONS) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        // Skips the call when everything is already granted, so no empty request is made.
        if (!missing.isEmpty()) {
            activity.requestPermissions(missing.toArray(new String[0]), REQUEST_CODE);
        }
    }
}
