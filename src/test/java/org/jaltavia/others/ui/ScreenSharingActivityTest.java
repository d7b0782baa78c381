package org.jaltavia.others.ui;

import static org.jaltavia.others.ui.Steps.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.jaltavia.others.R;
import org.jaltavia.sdk.adapter.vloudcore.BRTCScreenCapture;
import org.jaltavia.stubs.backend.Backend;
import org.jaltavia.webrtc.sdk.VloudStream;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ScreenSharingActivityTest {
    private static final String START_SHARE = "开始共享";

    @BeforeClass
    public static void startBackend() {
        Backend.ensureStarted();
    }

    @Before
    public void allowPermissions() {
        Steps.allowPermissions();
        ShadowSettings.setCanDrawOverlays(true);
    }

    /** Taps share and answers the system's screen-capture question (data null: refused). */
    private static void share(Activity a, int answer, Intent data) throws InterruptedException {
        a.findViewById(R.id.startSharingButton).performClick();
        Intent[] helper = new Intent[1];
        waitFor(() -> {
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null && next.getComponent() != null
                    && next.getComponent().getClassName().equals(BRTCScreenCapture.BRTCScreenCaptureActivity.class.getName())) {
                helper[0] = next;
            }
            return helper[0] != null;
        });
        Activity asking = Robolectric.buildActivity(BRTCScreenCapture.BRTCScreenCaptureActivity.class, helper[0]).setup().get();
        ShadowActivity.IntentForResult[] question = new ShadowActivity.IntentForResult[1];
        waitFor(() -> {
            ShadowActivity.IntentForResult started = shadowOf(asking).getNextStartedActivityForResult();
            if (started != null && started.requestCode >= 0) {
                question[0] = started;
            }
            return question[0] != null;
        });
        shadowOf(asking).receiveResult(question[0].intent, answer, data);
    }

    @Test
    public void sharingNeedsPublishing() throws Exception {
        ActivityController<ScreenSharingActivity> c = Robolectric.buildActivity(ScreenSharingActivity.class).setup();
        c.get().findViewById(R.id.startSharingButton).performClick();
        assertEquals("未进入房间，无法共享屏幕", ShadowToast.getTextOfLatestToast());
        Steps.close(c);
    }

    @Test
    public void theOtherUserSeesTheSharedScreenUntilItStops() throws Exception {
        ActivityController<ScreenSharingActivity> c = Robolectric.buildActivity(ScreenSharingActivity.class).setup();
        Activity a = c.get();
        String room = Steps.room();
        Steps.publish(a, room, "1001");
        Peer bob = new Peer(room, "2002");

        share(a, Activity.RESULT_OK, new Intent());
        waitFor(() -> Steps.text(a, R.id.startSharingButton).equals("\u2705停止共享"));
        VloudStream screen = bob.play("1001", true);
        waitFor(() -> bob.frames.containsKey(screen.getStreamId()));

        a.findViewById(R.id.startSharingButton).performClick();
        waitFor(() -> Steps.text(a, R.id.startSharingButton).equals(START_SHARE));
        waitFor(() -> bob.unpublished.contains(screen));
        bob.leave();
        Steps.close(c);
    }

    @Test
    public void refusedCapturePermissionEndsInAnError() throws Exception {
        ActivityController<ScreenSharingActivity> c = Robolectric.buildActivity(ScreenSharingActivity.class).setup();
        Activity a = c.get();
        Steps.publish(a, Steps.room(), "1001");

        share(a, Activity.RESULT_CANCELED, null);
        waitFor(() -> ShadowLog.getLogsForTag("ScreenSharingActivity").stream()
                .anyMatch(log -> log.msg.startsWith("onError, errCode: -1308")));
        assertEquals(START_SHARE, Steps.text(a, R.id.startSharingButton));
        // asked again, the question comes again
        share(a, Activity.RESULT_OK, new Intent());
        waitFor(() -> Steps.text(a, R.id.startSharingButton).equals("\u2705停止共享"));
        Steps.close(c);
    }
}
