/*
 * Runs one Robolectric test that keeps its own back stack of ActivityControllers and applies each
 * step to the screen in front. After every step, settle advances the main looper in step with the
 * wall clock and calls follow. follow starts the activities the app asked for, stops covered ones
 * and restarts uncovered ones, destroys finished ones, grants the newest permission request and
 * prints new toasts. Views are looked up by resource id or visible text, across the front
 * activity's window and the dialog or popup windows above it, topmost first. The stack and stopped
 * lists must change together, since stopped decides how a controller is resumed or destroyed.
 */
package org.jaltavia.brtcdemo.drive;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.inspector.WindowInspector;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.util.ReflectionHelpers;

/**
 * Drives the app from the command line under Robolectric, as a person would use it.
 * System properties: activity (class name, or its simple name; default LoginActivity) and steps,
 * ';'-separated, run against the activity on top:
 *   type:ID=TEXT    type into an EditText (ID '*' = the first field of the top window);
 *                   TEXT '@sms:PHONE' / '@captcha:PHONE' reads the code the backend sent
 *   click:ID        tap a view by id name, or by its visible text (list rows, links, dialog buttons);
 *                   ID#N = the Nth shown view with that id (e.g. a button in the Nth tile of a grid)
 *   select:ID=POS   pick a spinner item by position or label; drag a seek bar to POS
 *   scroll:ID=POS   scroll a list or grid to its item POS
 *   result:ok[=PATH] / result:cancel  answer the screen's request to another app (a system
 *                   dialog, a file picker: PATH is the picked file)
 *   wait:MS         wait in real time while the main looper runs
 *   texts           print the visible texts;  shot:PATH  save a PNG;  back  press Back
 *   prefs:NAME      print a SharedPreferences file (what the app stored)
 *   pull:PATH=DEST  copy a file or folder of the app's external files to DEST (as adb pull)
 *   launch[:CLASS]  close everything and start the app again (stored settings stay)
 * Toasts and activity changes are printed as they happen.
 */
@RunWith(RobolectricTestRunner.class)
public class AppDriver {
    /**
     * Real time, in ms, that settle lets pass after a launch and after each step, so looper work
     * and network replies land before the next step.
     */
    private static final long SETTLE_MS = 300;

    /**
     * Controllers in start order; show appends and follow removes finished ones from anywhere, so
     * the last entry is always the activity in front.
     */
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>(); // last = shown
    /**
     * Controllers that show paused and stopped because another was put over them. follow and
     * closeAll use it to choose between destroy alone and pause-stop-destroy, and follow restarts
     * an entry once it is on top again.
     */
    private final List<ActivityController<? extends Activity>> stopped = new ArrayList<>();
    private Application app;
    /**
     * How many entries of the application's shown-toast list have already been printed, so each
     * toast prints once.
     */
    private int toastsSeen;
    /**
     * Compared by identity with the front activity's latest permission request, so follow answers
     * a request once rather than on every settle tick.
     */
    private ShadowActivity.PermissionsRequest lastAnswered;
    private long clock;

    /**
     * Grants permissions and probes the backend before launching, then runs the steps one by one
     * with a 300 ms settle after each, and destroys whatever is still open at the end.
     */
    @Test
    public void drive() throws Exception {
        app = RuntimeEnvironment.getApplication();
        grantManifestPermissions();
        checkBackend();
        launch(System.getProperty("activity", ""));
        // Without a steps property the run only prints the first screen; empty pieces, such as
        // after a trailing ';', are skipped.
        for (String step : System.getProperty("steps", "texts").split(";")) {
            step = step.trim();
            if (step.isEmpty()) {
                continue;
            }
            // Every activity has finished, so current() would have no screen to return.
            if (stack.isEmpty()) {
                System.out.println("APP CLOSED, remaining steps skipped");
                break;
            }
            System.out.println("STEP " + step);
            run(step);
            settle(SETTLE_MS);
        }
        closeAll();
    }

    /**
     * Only the first ':' splits op from argument. "wait:2000" gives op wait and arg 2000, while a
     * bare "launch" gives an empty arg, which activityClass turns into LoginActivity.
     */
    private void run(String step) throws Exception {
        int colon = step.indexOf(':');
        String op = colon < 0 ? step : step.substring(0, colon);
        String arg = colon < 0 ? "" : step.substring(colon + 1);
        switch (op) {
            case "type": {
                // The argument needs an '='. Limit 2 keeps later '=' signs in the text, so
                // "type:note=a=b" types "a=b"; without any '=', kv has one element and kv[1]
                // throws.
                String[] kv = arg.split("=", 2);
                type(kv[0], value(kv[1]));
                break;
            }
            case "click":
                click(arg);
                break;
            case "select": {
                String[] kv = arg.split("=", 2);
                select(kv[0], kv[1]);
                break;
            }
            case "scroll": {
                String[] kv = arg.split("=", 2);
                scroll(kv[0], Integer.parseInt(kv[1]));
                break;
            }
            case "wait":
                settle(Long.parseLong(arg));
                break;
            case "result":
                result(arg);
                break;
            case "texts":
                printTexts();
                break;
            case "shot":
                shot(arg);
                break;
            case "prefs":
                // The TreeMap sorts the stored keys, so the printed map reads the same from run to
                // run.
                System.out.println("PREFS " + arg + " " + new java.util.TreeMap<>(app.getSharedPreferences(arg, Context.MODE_PRIVATE).getAll()));
                break;
            case "back":
                back();
                break;
            case "pull": {
                String[] kv = arg.split("=", 2);
                // PATH is relative to the root of the app's external files folder, e.g.
                // "pull:logs=out" copies the files of logs into out.
                pull(new File(app.getExternalFilesDir(null), kv[0]), new File(kv[1]));
                break;
            }
            case "launch":
                closeAll();
                launch(arg);
                break;
            default:
                throw new IllegalArgumentException("unknown step " + step);
        }
    }

    // ---- activities ----

    private void launch(String name) throws Exception {
        Class<?> cls = activityClass(name);
        System.out.println("LAUNCH " + cls.getName());
        // Drops start requests still queued from the closed activities, so follow does not open
        // them over the fresh screen.
        shadowOf(app).clearNextStartedActivities();
        show(new Intent(app, cls).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        System.out.println("SHOWN " + cls.getName());
        settle(SETTLE_MS);
    }

    private Class<?> activityClass(String name) throws Exception {
        if (name.isEmpty()) {
            name = "org.jaltavia.brtcdemo.ui.LoginActivity";
        }
        // A simple name is matched by suffix against the manifest's activities. Once a match sets
        // name to the full class name, later entries would have to end in '.' plus that, so the
        // first match wins. With no match, Class.forName gets the bare name and throws
        // ClassNotFoundException.
        if (!name.contains(".")) {
            PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_ACTIVITIES);
            for (ActivityInfo activity : info.activities) {
                if (activity.name.endsWith("." + name)) {
                    name = activity.name;
                }
            }
        }
        return Class.forName(name);
    }

    @SuppressWarnings("unchecked")
    private void show(Intent intent) throws Exception {
        // The covered activity is paused and stopped first, unless it already is, and recorded so
        // it can later be restarted or destroyed from the right lifecycle state.
        if (!stack.isEmpty()) {
            ActivityController<? extends Activity> below = top();
            if (!stopped.contains(below)) {
                below.pause().stop();
                stopped.add(below);
            }
        }
        // The intent must name an explicit component; follow only passes intents whose component
        // is in the app's package.
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent);
        stack.add(controller);
        controller.setup();
    }

    private ActivityController<? extends Activity> top() {
        return stack.get(stack.size() - 1);
    }

    private Activity current() {
        return top().get();
    }

    // Starts what the app asked to start, drops finished activities, answers permission requests.
    private void follow() throws Exception {
        // Remembered so SHOWN is printed only when the front activity actually changed.
        ActivityController<? extends Activity> before = stack.isEmpty() ? null : top();
        Intent next;
        // Each call takes one queued start request off the list. A request without a component, or
        // for another package, cannot be shown here and is only logged.
        while ((next = shadowOf(app).getNextStartedActivity()) != null) {
            if (next.getComponent() != null && next.getComponent().getPackageName().equals(app.getPackageName())) {
                show(next);
            } else {
                System.out.println("OPENED outside the app: " + next.getAction() + " " + next.getDataString());
            }
        }
        // Iterates over a copy because finished controllers are removed inside the loop. A
        // controller still resumed must be paused and stopped before destroy; one in stopped needs
        // only destroy.
        for (ActivityController<? extends Activity> c : new ArrayList<>(stack)) {
            if (c.get().isFinishing()) {
                System.out.println("CLOSED " + c.get().getClass().getName());
                stack.remove(c);
                if (stopped.remove(c)) {
                    c.destroy();
                } else {
                    c.pause().stop().destroy();
                }
            }
        }
        if (stack.isEmpty()) {
            return;
        }
        // The activity now in front was covered earlier, e.g. the screen above it just finished,
        // so it goes from stopped through restart to resumed.
        if (stopped.remove(top())) {
            top().restart().resume();
        }
        if (top() != before) {
            System.out.println("SHOWN " + current().getClass().getName());
        }
        // Only the front activity's newest request is checked. Every permission in it is granted
        // and reported back as PERMISSION_GRANTED, as if the person tapped Allow.
        ShadowActivity.PermissionsRequest request = shadowOf(current()).getLastRequestedPermission();
        if (request != null && request != lastAnswered) {
            lastAnswered = request;
            shadowOf(app).grantPermissions(request.requestedPermissions);
            int[] results = new int[request.requestedPermissions.length];
            Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
            System.out.println("ALLOWED " + String.join(",", request.requestedPermissions));
            current().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        }
        // The list keeps every toast ever shown, so printing starts at toastsSeen; the text is
        // read from the toast's shadow by reflection.
        List<Toast> toasts = shadowOf(app).getShownToasts();
        for (; toastsSeen < toasts.size(); toastsSeen++) {
            Object text = ReflectionHelpers.getField(Shadow.extract(toasts.get(toastsSeen)), "text");
            System.out.println("TOAST " + text);
        }
    }

    private void closeAll() {
        // Destroys from the top down, using the same stopped-or-not rule as follow, then runs what
        // the destroyed activities left queued on the main looper.
        for (int i = stack.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> c = stack.get(i);
            if (stopped.contains(c)) {
                c.destroy();
            } else {
                c.pause().stop().destroy();
            }
        }
        stack.clear();
        stopped.clear();
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Real time passes while the main looper runs: replies from the network threads are handled
    // and the looper's clock moves with the wall clock.
    private void settle(long ms) throws Exception {
        // Starting clock at now means time spent outside settle, such as while a step ran, is
        // never replayed to the looper.
        long end = System.currentTimeMillis() + ms;
        clock = System.currentTimeMillis();
        do {
            Thread.sleep(10);
            long now = System.currentTimeMillis();
            // Each tick, roughly every 10 ms, advances the looper by exactly the wall time since
            // the last tick, so delayed posts and timers fire in real time. The do-while gives
            // even wait:0 one tick, and the loop ends early once every activity has closed.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - clock));
            clock = now;
            follow();
        } while (System.currentTimeMillis() < end && !stack.isEmpty());
    }

    // ---- permissions and backend ----

    private void grantManifestPermissions() throws Exception {
        // Grants every permission the manifest requests up front, so runtime checks pass without
        // dialogs; drawing over other apps is allowed only when SYSTEM_ALERT_WINDOW is among them.
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
        if (info.requestedPermissions != null) {
            shadowOf(app).grantPermissions(info.requestedPermissions);
            ShadowSettings.setCanDrawOverlays(Arrays.asList(info.requestedPermissions).contains(android.Manifest.permission.SYSTEM_ALERT_WINDOW));
        }
    }

    /**
     * Only tries a TCP connect, with a 1 s timeout, to the host and port of the appUrl meta-data.
     * A failure prints a note and the run goes on, but a missing or malformed appUrl fails the
     * run, because the URL is built outside the try.
     */
    private void checkBackend() throws Exception {
        String appUrl = app.getPackageManager().getApplicationInfo(app.getPackageName(), PackageManager.GET_META_DATA)
                .metaData.getString("appUrl");
        URL url = new URL(appUrl);
        try (Socket socket = new Socket()) {
            // An appUrl without an explicit port gives getPort() -1, which InetSocketAddress
            // rejects, so that case also ends in the note.
            socket.connect(new InetSocketAddress(url.getHost(), url.getPort()), 1000);
        } catch (Exception e) {
            System.out.println("NOTE no backend answers at " + appUrl + " (start it with tools/backend.sh)");
        }
    }

    // "@sms:PHONE" / "@captcha:PHONE": the latest code the backend sent, read as a person reads it.
    private String value(String text) throws Exception {
        if (!text.startsWith("@sms:") && !text.startsWith("@captcha:")) {
            return text;
        }
        // E.g. "@captcha:123" gives kind "captcha" and phone "123", so the code is read from the
        // file 123.captcha in the inbox folder.
        String kind = text.substring(1, text.indexOf(':'));
        String phone = text.substring(text.indexOf(':') + 1);
        // The backend.inbox property overrides the default folder, target/inbox under the working
        // directory.
        File inbox = new File(System.getProperty("backend.inbox", System.getProperty("user.dir") + "/target/inbox"));
        File file = new File(inbox, phone + "." + kind);
        // Waits at most 50 × 100 ms, about 5 s, while the app keeps running; if the file still
        // does not exist, readAllBytes throws and the step fails.
        for (int i = 0; i < 50 && !file.exists(); i++) {
            settle(100);
        }
        String code = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).trim();
        System.out.println("READ " + file + " -> " + code);
        return code;
    }

    private void pull(File from, File to) throws Exception {
        // Copies one level only: a folder's direct entries. Files.copy does not copy a directory's
        // contents, so a subfolder arrives empty, and a missing source makes Files.copy throw.
        File[] files = from.isDirectory() ? from.listFiles() : new File[]{from};
        to.mkdirs();
        for (File file : files) {
            Files.copy(file.toPath(), new File(to, file.getName()).toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            System.out.println("PULLED " + new File(to, file.getName()));
        }
    }

    // ---- views ----

    // The current activity's window and the windows above it (dialogs, popups), topmost first.
    private List<View> windows() {
        List<View> all = WindowInspector.getGlobalWindowViews();
        // If the activity's decor view is not in the list, indexOf gives -1 and Math.max keeps
        // every window; otherwise windows below it, such as covered activities, are cut off.
        int from = all.indexOf(current().getWindow().getDecorView());
        List<View> roots = new ArrayList<>(all.subList(Math.max(from, 0), all.size()));
        Collections.reverse(roots);
        return roots;
    }

    // "ID#N": the Nth shown view with that id (e.g. the button of the Nth tile of a grid)
    private View findById(String name) {
        // E.g. "btn_play#3" looks for the third shown view with id btn_play; without '#' the first
        // one is taken.
        int nth = 1;
        if (name.contains("#")) {
            nth = Integer.parseInt(name.substring(name.indexOf('#') + 1));
            name = name.substring(0, name.indexOf('#'));
        }
        // App ids come first, then framework ids such as a system dialog's buttons; an unknown
        // name returns null, so click falls back to text.
        int id = app.getResources().getIdentifier(name, "id", app.getPackageName());
        if (id == 0) {
            id = app.getResources().getIdentifier(name, "id", "android");
        }
        if (id == 0) {
            return null;
        }
        List<View> found = new ArrayList<>();
        for (View root : windows()) {
            collect(root, id, found);
        }
        // Matches come topmost window first and depth-first within each window, so #1 prefers a
        // view in a dialog over one in the activity behind it.
        return found.size() >= nth ? found.get(nth - 1) : null;
    }

    private void collect(View v, int id, List<View> found) {
        // isShown also checks ancestors, so views under a hidden parent are walked but never
        // added.
        if (v.getId() == id && v.isShown()) {
            found.add(v);
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), id, found);
            }
        }
    }

    private TextView findByText(String text, ViewGroup group, boolean part) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            // A hidden child is skipped together with its whole subtree.
            if (!child.isShown()) {
                continue;
            }
            if (child instanceof TextView) {
                String s = ((TextView) child).getText().toString();
                if (part ? s.contains(text) : s.equals(text)) {
                    return (TextView) child;
                }
            }
            if (child instanceof ViewGroup) {
                TextView found = findByText(text, (ViewGroup) child, part);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private TextView findByText(String text) {
        // Two passes mean an exact match in any window beats a partial one. E.g. target "Save"
        // picks a "Save" button in the activity over "Save changes?" in a dialog above it.
        for (boolean part : new boolean[]{false, true}) {
            for (View root : windows()) {
                if (root instanceof ViewGroup) {
                    TextView found = findByText(text, (ViewGroup) root, part);
                    if (found != null) {
                        return found;
                    }
                }
            }
        }
        return null;
    }

    private void click(String target) {
        // An id name wins over text; target is searched as visible text only when no shown view
        // has that id.
        View v = findById(target);
        if (v != null) {
            tap(v, target);
            return;
        }
        TextView tv = findByText(target);
        if (tv == null) {
            throw new IllegalStateException("nothing visible called " + target);
        }
        // a link inside a text
        if (tv.getText() instanceof Spanned) {
            // If target is only part of the text and a ClickableSpan covers its first occurrence,
            // that span's onClick runs directly, skipping the enabled and clickable checks. A text
            // equal to target is tapped as a whole view instead.
            Spanned spanned = (Spanned) tv.getText();
            int start = spanned.toString().indexOf(target);
            ClickableSpan[] spans = spanned.getSpans(start, start + target.length(), ClickableSpan.class);
            if (spans.length > 0 && !spanned.toString().equals(target)) {
                spans[0].onClick(tv);
                return;
            }
        }
        // a row of a list
        View row = tv;
        // Climbs to the nearest AdapterView ancestor, so row ends as its direct child, and
        // performItemClick fires the item listener with that row's position and id. RecyclerView
        // is not an AdapterView, so its rows go on to the clickable climb below.
        ViewParent parent = tv.getParent();
        while (parent instanceof View && !(parent instanceof AdapterView)) {
            row = (View) parent;
            parent = parent.getParent();
        }
        if (parent instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) parent;
            int position = list.getPositionForView(row);
            list.performItemClick(row, position, list.getItemIdAtPosition(position));
            return;
        }
        // Otherwise the nearest clickable view from the text upward gets the tap; if none is
        // clickable, the climb stops at the root and tap only prints a note.
        View clickable = tv;
        while (!clickable.isClickable() && clickable.getParent() instanceof View) {
            clickable = (View) clickable.getParent();
        }
        tap(clickable, target);
    }

    private void tap(View v, String name) {
        // A disabled or non-clickable view only prints a note and throws nothing, so the remaining
        // steps still run.
        if (!v.isEnabled()) {
            System.out.println("NOTE " + name + " is disabled: the tap does nothing");
        } else if (!v.isClickable()) {
            System.out.println("NOTE " + name + " does not take taps now");
        } else {
            v.performClick();
        }
    }

    private void type(String target, String text) {
        View v;
        if (target.equals("*")) {
            // windows().get(0) is the topmost window, so '*' finds a dialog's field before the
            // activity's.
            v = firstEditText(windows().get(0));
        } else {
            v = findById(target);
        }
        if (!(v instanceof EditText)) {
            throw new IllegalStateException("no visible text field " + target);
        }
        if (!v.isEnabled()) {
            System.out.println("NOTE " + target + " is disabled: nothing typed");
            return;
        }
        EditText field = (EditText) v;
        // The field is cleared and then filled one character at a time, so text watchers see each
        // keystroke: "123" makes three changes after the clear.
        field.requestFocus();
        field.setText("");
        for (char ch : text.toCharArray()) {
            field.append(String.valueOf(ch));
        }
    }

    private View firstEditText(View v) {
        if (v instanceof EditText && v.isShown()) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = firstEditText(((ViewGroup) v).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private void select(String target, String item) {
        View v = findById(target);
        // For a seek bar, POS must be an integer and the bar must have a change listener. The
        // tracking calls around setProgress let listeners that act only when a drag ends still
        // run.
        if (v instanceof SeekBar) {
            SeekBar bar = (SeekBar) v;
            SeekBar.OnSeekBarChangeListener listener = shadowOf(bar).getOnSeekBarChangeListener();
            listener.onStartTrackingTouch(bar);
            bar.setProgress(Integer.parseInt(item));
            listener.onStopTrackingTouch(bar);
            return;
        }
        if (!(v instanceof AdapterView)) {
            throw new IllegalStateException("no visible spinner " + target);
        }
        AdapterView<?> spinner = (AdapterView<?>) v;
        int position = -1;
        // A label match wins over a position. There is no break, so the last equal label counts.
        // E.g. with items "1","2","5", select:ID=5 picks position 2; item is parsed as a position
        // only when no label matches.
        for (int i = 0; i < spinner.getCount(); i++) {
            if (String.valueOf(spinner.getItemAtPosition(i)).equals(item)) {
                position = i;
            }
        }
        spinner.setSelection(position >= 0 ? position : Integer.parseInt(item));
    }

    // The other app (a system dialog, a picker) answers the shown screen's latest request.
    private void result(String arg) {
        String[] kv = arg.split("=", 2);
        ShadowActivity.IntentForResult request = null;
        ShadowActivity.IntentForResult started;
        // Drains every for-result start of the front activity and keeps the last one with a
        // request code of 0 or more; negative codes, which Android uses for starts that want no
        // result, are skipped.
        while ((started = shadowOf(current()).getNextStartedActivityForResult()) != null) {
            if (started.requestCode >= 0) {
                request = started;
            }
        }
        if (request == null) {
            throw new IllegalStateException("the screen is waiting for no answer");
        }
        // "ok=PATH" returns a file Uri of PATH as the data; any first word other than "ok" answers
        // RESULT_CANCELED with no data.
        Intent data = kv.length > 1 ? new Intent().setData(android.net.Uri.fromFile(new File(kv[1]))) : new Intent();
        System.out.println("ANSWERED " + request.intent.getAction() + " " + kv[0]);
        shadowOf(current()).receiveResult(request.intent, kv[0].equals("ok") ? Activity.RESULT_OK : Activity.RESULT_CANCELED,
                kv[0].equals("ok") ? data : null);
    }

    private void scroll(String target, int position) {
        View v = findById(target);
        // Only RecyclerView and AbsListView are scrolled; any other view, or an unknown id, fails
        // the step.
        if (v instanceof RecyclerView) {
            ((RecyclerView) v).scrollToPosition(position);
        } else if (v instanceof AbsListView) {
            ((AbsListView) v).setSelection(position);
        } else {
            throw new IllegalStateException("no visible list " + target);
        }
    }

    private void back() {
        View topWindow = windows().get(0);
        // A dialog or popup on top gets a Back press and release. Only when the activity's own
        // window is topmost does the activity handle Back, and if that finishes it, the next
        // settle picks it up.
        if (topWindow != current().getWindow().getDecorView()) {
            topWindow.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            topWindow.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        } else {
            current().onBackPressed();
        }
    }

    // ---- output ----

    private void printTexts() {
        System.out.println("SCREEN " + current().getClass().getSimpleName());
        for (View root : windows()) {
            List<String> out = new ArrayList<>();
            walk(root, out);
            // The front activity's own window is labelled "activity", and every other window by
            // the class name of its root view.
            String kind = root == current().getWindow().getDecorView() ? "activity" : root.getClass().getSimpleName();
            System.out.println("  WINDOW " + kind + " " + out);
        }
    }

    private void walk(View v, List<String> out) {
        // INVISIBLE and GONE views are skipped together with their children.
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        // A view without an id, or whose id is not a resource, prints as "-".
        String name = v.getId() > 0 ? entryName(v.getId()) : "-";
        if (v instanceof TextView) {
            TextView tv = (TextView) v;
            String s = tv.getText() == null ? "" : tv.getText().toString();
            // An empty text shows the hint instead. Check marks and "(disabled)" are appended, and
            // an entry still empty after that is left out.
            if (s.isEmpty() && tv.getHint() != null) {
                s = "hint:" + tv.getHint();
            }
            if (v instanceof CompoundButton) {
                s += ((CompoundButton) v).isChecked() ? " [x]" : " [ ]";
            }
            if (!v.isEnabled()) {
                s += " (disabled)";
            }
            if (!s.isEmpty()) {
                out.add(name + "=" + s);
            }
        } else if (v instanceof ImageView && v.getId() > 0) {
            Object drawable = ((ImageView) v).getDrawable();
            // An image with an id prints the identity hash of its drawable object, which tells
            // when the drawable was replaced, not what it shows.
            out.add(name + "=<image " + (drawable == null ? "empty" : Integer.toHexString(System.identityHashCode(drawable))) + ">");
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                walk(g.getChildAt(i), out);
            }
        }
    }

    private String entryName(int id) {
        // An id missing from the resources, such as one made at runtime, makes
        // getResourceEntryName throw.
        try {
            return app.getResources().getResourceEntryName(id);
        } catch (Exception e) {
            return "-";
        }
    }

    private void shot(String path) throws Exception {
        List<View> ws = windows();
        // The bottommost window in windows(), normally the activity's own, sets the picture size;
        // the windows are then painted bottom-up over white.
        View base = ws.get(ws.size() - 1);
        Bitmap bmp = Bitmap.createBitmap(base.getWidth(), base.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        canvas.drawColor(Color.WHITE);
        for (int i = ws.size() - 1; i >= 0; i--) {
            View w = ws.get(i);
            int[] loc = new int[2];
            w.getLocationOnScreen(loc);
            // Each window above the base first darkens everything painted so far with black at
            // alpha 0x66, about 40 percent.
            if (i < ws.size() - 1) {
                canvas.drawARGB(0x66, 0, 0, 0); // dim behind dialogs
            }
            canvas.save();
            // A window reporting 0 on an axis is centred on the base along it, except that the
            // base stays at the top. E.g. a 900×600 dialog at (0,0) over a 1080×1920 base is drawn
            // at (90, 660).
            canvas.translate(loc[0] != 0 ? loc[0] : (base.getWidth() - w.getWidth()) / 2f,
                    loc[1] != 0 ? loc[1] : (i == ws.size() - 1 ? 0 : (base.getHeight() - w.getHeight()) / 2f));
            // Ends running state animations, such as a press ripple, so the picture shows their
            // final look.
            w.jumpDrawablesToCurrentState();
            w.draw(canvas);
            canvas.restore();
        }
        File file = new File(path);
        if (file.getParentFile() != null) {
            file.getParentFile().mkdirs();
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("SHOT " + path + " " + bmp.getWidth() + "x" + bmp.getHeight());
    }
}
