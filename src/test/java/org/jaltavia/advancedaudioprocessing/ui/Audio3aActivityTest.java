/*
 * Drives the audio-processing screen under Robolectric and checks that the echo-cancellation,
 * gain-control and noise-suppression choices reach the engine. The settings helper reads two
 * things by reflection: the audio trial map of the object at engine.brtcAdapter.brtcAdaptee, and
 * three static flags on the SDK client. It flattens both into one string, so each stage is checked
 * with a single assertEquals. The test sets choices before joining, then publishes, then changes
 * them while in the room.
 */
package org.jaltavia.advancedaudioprocessing.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.util.ReflectionHelpers.getField;
import static org.robolectric.util.ReflectionHelpers.getStaticField;

import android.widget.CompoundButton;

import org.jaltavia.advancedaudioprocessing.R;
import org.jaltavia.screens.Screens;
import org.jaltavia.webrtc.sdk.VloudClient;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class Audio3aActivityTest {

    @After
    public void tearDown() {
        Screens.release();
    }

    /** The engine's audio settings: its audio field trials, then the built-in aec/agc/ns flags. */
    private static String settings(Audio3aActivity a) {
        // Each getField walks one private field, so renaming engine, brtcAdapter or brtcAdaptee
        // makes this helper throw before any assertion runs.
        Object engine = getField(getField(getField(a, "engine"), "brtcAdapter"), "brtcAdaptee");
        Map<String, Boolean> trials = getField(engine, "audioTrials");
        // The order is fixed: four trial keys, a slash, then three static flags. A key missing
        // from the map prints as null.
        return trials.get("aec") + " " + trials.get("daaec") + " " + trials.get("agc") + " " + trials.get("ns")
                + " / " + getStaticField(VloudClient.class, "mAEC") + " " + getStaticField(VloudClient.class, "mAGC")
                + " " + getStaticField(VloudClient.class, "mNS");
    }

    @Test
    public void echoCancellerGainAndNoiseChoicesReachTheEngine() throws Exception {
        Screens.prepare();
        Audio3aActivity a = Robolectric.buildActivity(Audio3aActivity.class).setup().get();
        Screens.refuseUserId(a);
        CompoundButton agc = a.findViewById(R.id.autoGainControlSwitch);
        CompoundButton ns = a.findViewById(R.id.noiseSuppressorSwitch);
        Screens.select(a, R.id.echoCancelerSpinner, 1);         // built-in, kept until the join
        agc.setChecked(true);
        Screens.publish(a, "3301", "11");
        // After publishing with spinner index 1 and AGC on, the trials read aec on, daaec off, agc
        // on, ns off, and the static flags have aec and agc set but not ns.
        assertEquals("true false true false / true true false", settings(a));

        Screens.select(a, R.id.echoCancelerSpinner, 2);         // DAAEC
        ns.setChecked(true);
        // Index 2 turns aec off and daaec on in the trials and clears the static aec flag. The new
        // ns setting shows in both halves.
        assertEquals("false true true true / false true true", settings(a));
        Screens.select(a, R.id.echoCancelerSpinner, 0);         // 关闭
        agc.setChecked(false);
        // Index 0 clears both echo-canceller keys, and with AGC off only ns stays true in each
        // half.
        assertEquals("false false false true / false false true", settings(a));
    }
}
