package org.jaltavia.sdk.adapter.vloudcore;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Waits for the helper activity of a BRTCScreenCapture to announce itself, then hands it the
 * capture and has it ask the user for screen capture permission.
 */
class ScreenBroadcastReceiver extends BroadcastReceiver {
    private final BRTCScreenCapture capture;

    ScreenBroadcastReceiver(BRTCScreenCapture capture) {
        this.capture = capture;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        BRTCScreenCapture.BRTCScreenCaptureActivity activity = BRTCScreenCapture.mScreenCaptureActivity;
        if (!BRTCScreenCapture.ASSISTANT_ACTIVITY_CREATED_INTENT.equals(intent.getAction()) || activity == null) {
            return;
        }
        // Set before the request, since the activity reads it when the result arrives.
        activity.mScreenCapture = capture;
        activity.startActivityForResult(capture.mMediaProjectManager.createScreenCaptureIntent(),
                BRTCScreenCapture.MEDIA_PROJECTION_REQUEST_CODE);
    }
}
