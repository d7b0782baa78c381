/*
 * Covers leaving the menu for settings, the agreement link on the login screen, and the settings
 * screen's proxy and logout actions. Camera, audio and storage permissions are granted before each
 * test. Every navigation check reads the next intent Robolectric recorded from startActivity
 * rather than a real screen change. Stored values are read straight from the application's
 * SharedPreferences files brtc_config and app_config.
 */
package org.jaltavia.brtcdemo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.jaltavia.brtcdemo.R;
import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MenuAndSettingsTest {

    @Before
    public void allowPermissions() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    private static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private static SharedPreferences prefs(String name) {
        return RuntimeEnvironment.getApplication().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    @Test
    public void theMenuReachesSettings() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = a.findViewById(R.id.lv_screens);
        // Finds the settings entry by comparing each list item with the config string. There is no
        // break, so a repeated entry resolves to its last position, and no match leaves -1, so
        // settings cannot be reached.
        int position = -1;
        for (int i = 0; i < list.getCount(); i++) {
            if (a.getString(R.string.config).equals(list.getItemAtPosition(i))) {
                position = i;
            }
        }
        shadowOf(list).performItemClick(position);
        assertEquals(ConfigActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void anAgreementLinkOpensItsAddress() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        TextView protocol = login.findViewById(R.id.tv_protocol);
        Spanned text = (Spanned) protocol.getText();
        // The agreement link is the first clickable span overlapping characters 15 to 23 of the
        // protocol text, and onClick is called on it directly.
        text.getSpans(15, 23, ClickableSpan.class)[0].onClick(protocol);

        // The link's intent starts MainActivity, and building the activity from that intent makes
        // it start a view intent and finish.
        MainActivity a = Robolectric.buildActivity(MainActivity.class, nextStarted()).setup().get();
        Intent view = nextStarted();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // Only the path ending is checked, so the host part of the address is not tested.
        assertTrue(view.getDataString().endsWith("/securityProtocol"));
        assertTrue(a.isFinishing());
    }

    @Test
    public void settingsStoreTheProxyAndLogOut() throws Exception {
        // A stored login is set first so that logout has something to clear.
        prefs("brtc_config").edit().putString("Ulogin", "13800000000").commit();
        ConfigActivity a = Robolectric.buildActivity(ConfigActivity.class).setup().get();

        a.findViewById(R.id.btn_setproxy).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) shadowOf(dialog).getView()).setText("http://localhost:3128");
        // The positive button saves the proxy, and the looper is drained so any posted work has
        // run before app_config is read.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // sdk_proxy holds a JSON array of objects with a url field, and the default [] gives
        // length 0 if nothing was saved.
        JSONArray proxies = new JSONArray(prefs("app_config").getString("sdk_proxy", "[]"));
        assertEquals(1, proxies.length());
        assertEquals("http://localhost:3128", proxies.getJSONObject(0).getString("url"));

        a.findViewById(R.id.btn_exitLogin).performClick();
        // Logout blanks Ulogin to an empty string rather than removing it; a removed key would
        // return the null default here.
        assertEquals("", prefs("brtc_config").getString("Ulogin", null));
        assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(a.isFinishing());
    }
}
