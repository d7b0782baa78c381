/*
 * Exercises the screen-sharing screen in three cases: a refusal before publishing, a share that an
 * EnginePeer sees and then sees end, and a refused capture permission. The share helper plays the
 * system's part. The tap starts the SDK's BRTCScreenCaptureActivity, the test builds that activity
 * from the captured intent, waits for its result request and answers with the chosen code and
 * data. setUp also reports that overlays may be drawn, before any screen is built.
 */
package org.jaltavia.others.ui;

import static org.jaltavia.screens.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.jaltavia.others.R;
import org.jaltavia.sdk.adapter.vloudcore.BRTCScreenCapture;
import org.jaltavia.screens.Screens;
import org.jaltavia.webrtc.sdk.VloudStream;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ScreenSharingActivityTest {
    private static final String START_SHARE = "开始共享";

    @Before
    public void setUp() {
        Screens.prepare();
        ShadowSettings.setCanDrawOverlays(true);
    }

    @After
    public void tearDown() {
        Screens.release();
    }

    /** Taps share and answers the system's screen-capture question (data null: refused). */
    private static void share(Activity a, int answer, Intent data) throws InterruptedException {
        a.findViewById(R.id.startSharingButton).performClick();
        Intent[] helper = new Intent[1];
        // Started intents are polled until the capture helper's appears. Any other intents met on
        // the way are taken off the queue and passed over.
        waitFor(() -> {
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null && next.getComponent() != null
                    && next.getComponent().getClassName().equals(BRTCScreenCapture.BRTCScreenCaptureActivity.class.getName())) {
                helper[0] = next;
            }
            return helper[0] != null;
        });
        // Robolectric does not run the started intent by itself, so the helper activity is built
        // from it here, and only then does it issue its own request.
        Activity asking = Robolectric.buildActivity(BRTCScreenCapture.BRTCScreenCaptureActivity.class, helper[0]).setup().get();
        ShadowActivity.IntentForResult[] question = new ShadowActivity.IntentForResult[1];
        waitFor(() -> {
            ShadowActivity.IntentForResult started = shadowOf(asking).getNextStartedActivityForResult();
            // A plain startActivity is recorded with a negative request code, so only a request
            // that expects a result is kept.
            if (started != null && started.requestCode >= 0) {
                question[0] = started;
            }
            return question[0] != null;
        });
        // The answer goes back as that request's result. RESULT_OK with an empty intent leads to
        // sharing; RESULT_CANCELED with null data should end in the screen's error log.
        shadowOf(asking).receiveResult(question[0].intent, answer, data);
    }

    @Test
    public void sharingNeedsPublishing() throws Exception {
        Activity a = Robolectric.buildActivity(ScreenSharingActivity.class).setup().get();
        Screens.refuseUserId(a);
        a.findViewById(R.id.startSharingButton).performClick();
        assertEquals("未进入房间，无法共享屏幕", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theOtherUserSeesTheSharedScreenUntilItStops() throws Exception {
        Activity a = Robolectric.buildActivity(ScreenSharingActivity.class).setup().get();
        String room = "4103";
        Screens.publish(a, room, "1001");
        EnginePeer bob = new EnginePeer(room, "2002");

        share(a, Activity.RESULT_OK, new Intent());
        // Once sharing runs, the button carries the check mark and its stop label. play with
        // screen true then looks for the app user's stream whose relational map has kind "sub".
        waitFor(() -> Screens.text(a, R.id.startSharingButton).equals("\u2705停止共享"));
        VloudStream screen = bob.play("1001", true);
        waitFor(() -> bob.frames.containsKey(screen.getStreamId()));

        a.findViewById(R.id.startSharingButton).performClick();
        waitFor(() -> Screens.text(a, R.id.startSharingButton).equals(START_SHARE));
        // A second tap must reset the label and also unpublish the very stream the peer played.
        waitFor(() -> bob.unpublished.contains(screen));
        bob.leave();
    }

    @Test
    public void refusedCapturePermissionEndsInAnError() throws Exception {
        Activity a = Robolectric.buildActivity(ScreenSharingActivity.class).setup().get();
        Screens.publish(a, "4104", "1001");

        share(a, Activity.RESULT_CANCELED, null);
        // The error is seen only in the screen's log tag, so ShadowLog is scanned until a line
        // starts with that code. The button must then still offer to start sharing.
        waitFor(() -> ShadowLog.getLogsForTag("ScreenSharingActivity").stream()
                .anyMatch(log -> log.msg.startsWith("onError, errCode: -1308")));
        assertEquals(START_SHARE, Screens.text(a, R.id.startSharingButton));
    }
}
