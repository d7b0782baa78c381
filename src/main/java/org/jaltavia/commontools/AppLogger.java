/*
 * Keeps a process-wide, append-only list of timestamped log lines and echoes each one to logcat.
 * Writers and getLines share the instance lock, so an add from one thread cannot interleave with
 * another. Readers receive a snapshot copy rather than the live list.
 */
package org.jaltavia.commontools;

import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The demo's API log: every line is kept in memory for LogView. Called from UI and SDK threads.
 */
public class AppLogger {
    private static final String TAG = "AppLogger";
    private static final AppLogger instance = new AppLogger();
    private final List<String> lines = new ArrayList<>();
    private final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss.SSS", Locale.US);

    public static AppLogger getInstance() {
        return instance;
    }

    public void callApi(String format, Object... args) {
        add("API", format, args);
    }

    public void fail(String format, Object... args) {
        add("FAIL", format, args);
    }

    public synchronized List<String> getLines() {
        return new ArrayList<>(lines);
    }

    /**
     * The lock also guards timeFormat, because SimpleDateFormat is not thread-safe.
     */
    private synchronized void add(String kind, String format, Object... args) {
        String line = timeFormat.format(new Date()) + " " + kind + " " + String.format(format, args);
        lines.add(line);
        Log.d(TAG, line);
    }
}
