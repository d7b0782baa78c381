// Stand-in for com.baijiayun.utils.LogUtil (the maker's SDK utils): the SDK's logger. Each line goes
// to logcat while that is enabled (the default), to a daily file brtc_<yyyyMMdd>.log under the log
// directory once one is set, and to the BRTCLogListener.
package com.baijiayun.utils;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class LogUtil {
    private static volatile boolean out2logcat = true;
    private static volatile String logDirPath;
    private static volatile BRTCLogListener logListener;
    private static File openFile;
    private static Writer writer;

    /** Nothing to prepare: files are written only once a directory is set. */
    public static void init(Context context) {
    }

    public static void setOut2logcat(boolean enabled) {
        out2logcat = enabled;
    }

    public static void setLogDirPath(String path) {
        logDirPath = path;
    }

    public static void setBRTCLogListener(BRTCLogListener listener) {
        logListener = listener;
    }

    public static void v(String tag, String msg) {
        log(Log.VERBOSE, tag, msg, null);
    }

    public static void d(String tag, String msg) {
        log(Log.DEBUG, tag, msg, null);
    }

    public static void i(String tag, String msg) {
        log(Log.INFO, tag, msg, null);
    }

    public static void w(String tag, String msg) {
        log(Log.WARN, tag, msg, null);
    }

    public static void e(String tag, String msg) {
        log(Log.ERROR, tag, msg, null);
    }

    public static void e(String tag, String msg, Throwable tr) {
        log(Log.ERROR, tag, msg, tr);
    }

    private static void log(int level, String tag, String msg, Throwable tr) {
        String text = tr == null ? msg : msg + '\n' + Log.getStackTraceString(tr);
        if (out2logcat) {
            Log.println(level, tag, text);
        }
        String dir = logDirPath;
        if (dir != null) {
            writeLine(dir, level, tag, text);
        }
        BRTCLogListener listener = logListener;
        if (listener != null) {
            listener.onLog(level, tag, text);
        }
    }

    private static synchronized void writeLine(String dir, int level, String tag, String text) {
        Date now = new Date();
        File file = new File(dir, "brtc_" + new SimpleDateFormat("yyyyMMdd", Locale.US).format(now) + ".log");
        try {
            if (!file.equals(openFile)) {
                if (writer != null) {
                    writer.close();
                }
                writer = null;
                file.getParentFile().mkdirs();
                writer = new FileWriter(file, true);
                openFile = file;
            }
            writer.write(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(now)
                    + " " + "??VDIWE".charAt(level) + "/" + tag + ": " + text + "\n");
            writer.flush();
        } catch (IOException e) {
            // A log line that cannot be stored is dropped; logging must not fail the caller.
            openFile = null;
        }
    }
}
