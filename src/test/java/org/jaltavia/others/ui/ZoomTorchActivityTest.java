package org.jaltavia.others.ui;

import static org.jaltavia.others.ui.Steps.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.Spinner;

import com.baijiayun.CameraVideoCapturer;

import org.jaltavia.others.R;
import org.jaltavia.stubs.backend.Backend;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ZoomTorchActivityTest {

    @BeforeClass
    public static void startBackend() {
        Backend.ensureStarted();
    }

    @Before
    public void allowPermissions() {
        Steps.allowPermissions();
    }

    /** The camera device the engine drives, as the device itself would show it. */
    private static CameraVideoCapturer camera(Activity a) {
        Object adapter = ReflectionHelpers.getField(ReflectionHelpers.getField(a, "engine"), "brtcAdapter");
        return ReflectionHelpers.getField(ReflectionHelpers.getField(adapter, "brtcAdaptee"), "camera");
    }

    @Test
    public void torchSideAndZoomReachTheCameraAndStoppingTurnsTheTorchOff() throws Exception {
        ActivityController<ZoomTorchActivity> c = Robolectric.buildActivity(ZoomTorchActivity.class).setup();
        Activity a = c.get();
        Steps.publish(a, Steps.room(), "1001");
        CameraVideoCapturer camera = camera(a);
        assertTrue(camera.isFrontCamera());

        ((Spinner) a.findViewById(R.id.cameraSpinner)).setSelection(1);
        waitFor(() -> !camera.isFrontCamera());
        a.findViewById(R.id.torchSwitch).performClick();
        waitFor(camera::isTorchOn);
        Steps.drag(a, R.id.zoomSeekBar, 4);
        assertEquals("5", Steps.text(a, R.id.zoomLevel));
        waitFor(() -> camera.getZoom() == 5);

        a.findViewById(R.id.startPublishButton).performClick();
        waitFor(() -> !camera.isTorchOn());
        Steps.close(c);
    }
}
