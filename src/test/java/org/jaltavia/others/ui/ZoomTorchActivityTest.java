/*
 * Checks that the zoom-and-torch screen reaches the engine's camera device. The capturer is
 * fetched by reflection through the fields engine, brtcAdapter, brtcAdaptee and camera, and its
 * state is read back after each control. Selecting the second camera entry, tapping the torch
 * switch and dragging the zoom bar are each waited on. A tap on the publish button must then turn
 * the torch off.
 */
package org.jaltavia.others.ui;

import static org.jaltavia.screens.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.baijiayun.CameraVideoCapturer;

import org.jaltavia.others.R;
import org.jaltavia.screens.Screens;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ZoomTorchActivityTest {

    @Before
    public void setUp() {
        Screens.prepare();
    }

    @After
    public void tearDown() {
        Screens.release();
    }

    /** The camera device the engine drives, as the device itself would show it. */
    private static CameraVideoCapturer camera(Activity a) {
        // The field path is fixed text, so renaming any of these fields breaks this lookup at run
        // time rather than at compile time.
        Object adapter = ReflectionHelpers.getField(ReflectionHelpers.getField(a, "engine"), "brtcAdapter");
        return ReflectionHelpers.getField(ReflectionHelpers.getField(adapter, "brtcAdaptee"), "camera");
    }

    @Test
    public void torchSideAndZoomReachTheCameraAndStoppingTurnsTheTorchOff() throws Exception {
        Activity a = Robolectric.buildActivity(ZoomTorchActivity.class).setup().get();
        Screens.refuseUserId(a);
        Screens.publish(a, "4105", "1001");
        CameraVideoCapturer camera = camera(a);
        // The capturer starts on the front camera; the spinner's entry 1 must switch it to the
        // back one.
        assertTrue(camera.isFrontCamera());

        Screens.select(a, R.id.cameraSpinner, 1);
        waitFor(() -> !camera.isFrontCamera());
        a.findViewById(R.id.torchSwitch).performClick();
        waitFor(camera::isTorchOn);
        // Dragging the bar to 4 makes the label show 5, so the shown zoom is progress plus one,
        // and the camera must receive that same 5.
        Screens.drag(a, R.id.zoomSeekBar, 4);
        assertEquals("5", Screens.text(a, R.id.zoomLevel));
        waitFor(() -> camera.getZoom() == 5);

        a.findViewById(R.id.startPublishButton).performClick();
        waitFor(() -> !camera.isTorchOn());
    }
}
