/*
 * Runs the login screen against a local backend and checks six cases: SMS-code login, a stored
 * login, a rejected code, an empty form, a network failure, and the captcha needed for a repeated
 * code request. The backend writes each code it sends to a file named after the phone and kind,
 * and inbox reads it back the way a person would read their messages. Replies are handled on
 * network threads, so waitFor alternates short sleeps with draining the main looper. Each test
 * instance draws its own random phone, so inbox files from different tests rarely collide.
 */
package org.jaltavia.brtcdemo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.LinearLayout;

import org.jaltavia.brtcdemo.R;
import org.jaltavia.stubs.backend.Backend;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Random;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    /**
     * This builds eleven digits: 139 followed by 10000000 plus a value from 0 to 89999998. The
     * suffix is therefore always eight digits, from 10000000 to 99999998.
     */
    private final String phone = "139" + (10000000 + new Random().nextInt(89999999));

    @BeforeClass
    public static void startBackend() {
        // Runs once before any test of the class, since every test except the stored-login one
        // talks to this backend.
        Backend.ensureStarted();
    }

    @Before
    public void allowPermissions() {
        // the person has already tapped Allow
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    /** Runs the main looper until the condition holds (the replies come from network threads). */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Allows at most 500 rounds of 10 ms, about five seconds, and checks the condition before
        // each sleep. The final assertTrue turns a timeout into a clear failure instead of letting
        // the test go on.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            // Idling the main looper runs callbacks posted from network threads, such as showing
            // toasts or finishing the activity.
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("condition not met in time", condition.getAsBoolean());
    }

    /** The latest code the backend sent to this phone ("sms" or "captcha"), as a person reads it. */
    private String inbox(String kind) {
        // The directory comes from the backend.inbox system property, or else target/inbox under
        // the working directory. The file name is the phone with the kind as its extension.
        File file = new File(System.getProperty("backend.inbox", System.getProperty("user.dir") + "/target/inbox"), phone + "." + kind);
        try {
            // A missing file gives null rather than an exception, so callers can poll until a code
            // appears. trim drops surrounding whitespace such as a trailing newline.
            return file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).trim() : null;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private LoginActivity open() {
        return Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    private static Intent nextStarted() {
        // Pops the next recorded startActivity intent, or null when none is left, so each call
        // consumes one.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private void type(LoginActivity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    @Test
    public void phoneAndSmsCodeLogInToTheMenu() throws Exception {
        LoginActivity a = open();
        type(a, R.id.et_tel, phone);
        a.findViewById(R.id.tv_get_verification).performClick();
        // Waiting for the code-sent toast ensures the backend's reply has been handled before the
        // inbox is read.
        waitFor(() -> ShadowToast.showedToast("验证码发送成功"));
        type(a, R.id.et_pswd, inbox("sms"));
        a.findViewById(R.id.privacy_policy_check).performClick();
        // With the phone, the code and the privacy box all set, the login button is expected to be
        // enabled.
        assertTrue(a.findViewById(R.id.btn_login).isEnabled());
        a.findViewById(R.id.btn_login).performClick();
        waitFor(a::isFinishing);

        assertEquals("登录成功", ShadowToast.getTextOfLatestToast());
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
        // A successful login stores the phone under Ulogin in brtc_config, the key that
        // storedLoginGoesStraightToTheMenu relies on.
        assertEquals(phone, a.getSharedPreferences("brtc_config", Context.MODE_PRIVATE).getString("Ulogin", ""));
    }

    @Test
    public void storedLoginGoesStraightToTheMenu() {
        // commit writes synchronously, so the value is in place before the activity is built.
        RuntimeEnvironment.getApplication().getSharedPreferences("brtc_config", Context.MODE_PRIVATE)
                .edit().putString("Ulogin", phone).commit();
        LoginActivity a = open();
        // With Ulogin already set, setup alone finishes the screen and starts the menu, with no
        // tap.
        assertTrue(a.isFinishing());
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void wrongCodeShowsTheServerMessageAndStays() throws Exception {
        LoginActivity a = open();
        type(a, R.id.et_tel, phone);
        type(a, R.id.et_pswd, "000000");
        a.findViewById(R.id.btn_login).performClick();
        // The toast text checked below comes from the server's reply, not from a local check on
        // the form.
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);

        assertEquals("验证码错误", ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());
        assertNull(nextStarted());
    }

    @Test
    public void emptyFieldsDoNothing() throws Exception {
        LoginActivity a = open();
        assertFalse(a.findViewById(R.id.btn_login).isEnabled());
        a.findViewById(R.id.btn_login).performClick();
        // There is nothing to wait for, so a fixed half-second pause and one looper drain give any
        // stray request time to show a toast before the test checks that none appeared.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(0, ShadowToast.shownToastCount());
        assertNull(nextStarted());
    }

    @Test
    public void aFailedRequestIsShownAndTheCodeCanBeAskedAgain() throws Exception {
        RuntimeEnvironment.getApplication().getSharedPreferences("brtc_config", Context.MODE_PRIVATE)
                .edit().putString("finalUrl", "http://localhost:1").commit(); // nothing answers there
        LoginActivity a = open();
        type(a, R.id.et_tel, phone);
        a.findViewById(R.id.tv_get_verification).performClick();
        // Each failure is expected to show exactly one toast. The second click proves the code
        // button still sends after a failed request.
        waitFor(() -> ShadowToast.shownToastCount() == 1);
        a.findViewById(R.id.tv_get_verification).performClick();
        waitFor(() -> ShadowToast.shownToastCount() == 2);
        assertEquals("网络请求失败", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aRepeatedCodeRequestNeedsTheCaptchaFirst() throws Exception {
        // This goes around the app straight to the backend on port 18080, so the click below is
        // this phone's second request.
        post("/api/auth/service/sms", "{\"phone\":\"" + phone + "\"}"); // this phone already got a code
        String firstSms = inbox("sms");
        LoginActivity a = open();
        type(a, R.id.et_tel, phone);
        a.findViewById(R.id.tv_get_verification).performClick();
        LinearLayout llPic = a.findViewById(R.id.ll_pic);
        // The repeated request is answered with a captcha picture added to ll_pic and a captcha
        // code written to the inbox, and both must be present before the test continues.
        waitFor(() -> llPic.getChildCount() == 1 && inbox("captcha") != null);
        // While the captcha panel is shown, the phone field and the login button stay locked.
        assertFalse(a.findViewById(R.id.et_tel).isEnabled());
        assertFalse(a.findViewById(R.id.btn_login).isEnabled());

        // a wrong captcha: the server's message and a new picture
        String firstCaptcha = inbox("captcha");
        EditText captcha = a.findViewById(R.id.et_captcha);
        // Setting the text is enough to submit the captcha, with no button. A wrong entry brings a
        // new picture, seen here as a changed captcha file.
        captcha.setText("0000");
        waitFor(() -> !firstCaptcha.equals(inbox("captcha")));
        assertEquals("图形验证码错误", ShadowToast.getTextOfLatestToast());
        assertEquals(1, llPic.getChildCount());

        // the right one: the panel goes, the form unlocks and the code is sent
        captcha.setText(inbox("captcha"));
        waitFor(() -> ShadowToast.showedToast("验证码发送成功"));
        assertEquals(0, llPic.getChildCount());
        assertTrue(a.findViewById(R.id.et_tel).isEnabled());
        // The sms file now holds a new code, different from the one produced by the direct post.
        assertNotEquals(firstSms, inbox("sms"));
    }

    /**
     * Posts a UTF-8 body to the local backend and reads the whole response. getInputStream throws
     * for a status of 400 or above, so a rejected request fails the test.
     */
    private static void post(String path, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:18080" + path).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        try (OutputStream os = c.getOutputStream()) {
            os.write(body.getBytes(StandardCharsets.UTF_8));
        }
        c.getInputStream().readAllBytes();
    }
}
