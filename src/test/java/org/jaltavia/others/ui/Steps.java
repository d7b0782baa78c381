package org.jaltavia.others.ui;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.os.Looper;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import org.jaltavia.others.R;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.Random;
import java.util.function.BooleanSupplier;

/** What a person does on the four screens: the shared publish flow, and waiting in real time. */
final class Steps {
    static final String STOP_PUBLISHING = "\u2705停止推流";
    static final String STOP_PLAYING = "\u2705停止拉流";

    private Steps() {
    }

    /** Runs the main looper until the condition holds (callbacks come from other threads). */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue("condition not met in time", condition.getAsBoolean());
    }

    static String room() {
        return String.valueOf(100000 + new Random().nextInt(900000));
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /** Drags a seek bar to the value and lets go. */
    static void drag(Activity a, int id, int progress) {
        SeekBar bar = a.findViewById(id);
        bar.setProgress(progress);
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
    }

    /** The person has already allowed camera and microphone. */
    static void allowPermissions() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
    }

    /** Enters the room and publishes; done when the button offers to stop. */
    static void publish(Activity a, String room, String user) throws InterruptedException {
        type(a, R.id.editRoomID, room);
        type(a, R.id.editUserID, user);
        a.findViewById(R.id.startPublishButton).performClick();
        waitFor(() -> text(a, R.id.startPublishButton).equals(STOP_PUBLISHING));
    }

    /** Plays the first remote user once the screen knows one; done on its first frame. */
    static void play(Activity a) throws InterruptedException {
        waitFor(() -> !((List<?>) ReflectionHelpers.getField(a, "remoteUsers")).isEmpty());
        a.findViewById(R.id.startPlayButton).performClick();
        waitFor(() -> text(a, R.id.startPlayButton).equals(STOP_PLAYING));
    }

    /** Leaves the screen; done once the room is left and the engine destroyed. */
    static void close(ActivityController<? extends Activity> controller) throws InterruptedException {
        Activity a = controller.get();
        controller.pause().stop().destroy();
        waitFor(() -> ReflectionHelpers.getField(a, "engine") == null);
    }
}
