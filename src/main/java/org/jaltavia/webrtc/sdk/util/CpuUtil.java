/*
 * Samples CPU and memory usage for the device and for the current process and returns whole
 * percentages. On API 26 and up, the two CPU getters only return appCpuForHigh and sysCpuForHigh,
 * which queryCpuUsage refreshes from one run of top, so it must run first. Below that level, usage
 * comes from /proc/stat and /proc/<pid>/stat: each call compares cumulative tick counters with
 * those saved by the previous call. The first call therefore returns 0, and later calls give the
 * share over the interval between calls. lock guards the saved counter pairs, and memory usage
 * comes from ActivityManager and /proc/meminfo.
 */
package org.jaltavia.webrtc.sdk.util;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.math.BigDecimal;

public class CpuUtil {
    /**
     * Shared by the app and system lower-version samplers and opened lazily by whichever of them
     * runs first.
     */
    public static RandomAccessFile mProcStatFile = null;
    public static RandomAccessFile mAppStatFile = null;
    /**
     * Previous cumulative totals, null until the first sample; this is why the first call of each
     * lower-version method returns 0.
     */
    public static Long mLastCpuTime = null;
    public static Long mLastAppCpuTime = null;
    public static Long mLastSysCpuTime = null;
    public static Long mLastSysIdleTime = null;
    public static long totalMemory = 0;
    // 适用于26以上版本api的app cpu
    public static int appCpuForHigh = 0;
    public static int sysCpuForHigh = 0;
    public static Object lock = new Object();


    /**
     * Dispatches on API level; on 26 and up the value is only as recent as the last queryCpuUsage
     * call.
     */
    public static int getAppCpuUsage() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return getAppCpuUsageForHigherVersion();

        } else {
            return getAppCpuUsageForLowerVersion();
        }

    }

    /**
     * 通过top命令查询当前app和系统的cpu
     */
    public static void queryCpuUsage() {
        // cpuSum sums the CPU column of every row after the header line, and the app's own row is
        // included.
        float cpuSum = 0;

        Process p = null;
        int pos = -1;
        try {
            // Runs a single iteration of top and reads its output line by line; lines before the
            // header that contains "CPU" are skipped because pos is still -1.
            p = Runtime.getRuntime().exec("top -n 1");
            BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream()));
            String line;
            while ((line = reader.readLine()) != null) {
                if (TextUtils.isEmpty(line)) {
                    Thread.sleep(1);
                    continue;
                }
                // Any later line that contains "CPU" moves the column index again.
                int tempPos = getCPUIndex(line);
                if (tempPos != -1) {
                    pos = tempPos;
                }

                if (pos == -1) {
                    Thread.sleep(1);
                    continue;
                }
                // Leading whitespace is trimmed so split does not produce an empty first column,
                // which keeps columns[0] as the PID.
                line = line.replaceFirst("^\\s+", "");
                String[] columns = line.split("\\s+");
                if (columns.length <= pos) {
                    Thread.sleep(1);
                    continue;
                }
                String cpu = columns[pos];
                if (cpu.endsWith("%")) {
                    cpu = cpu.substring(0, cpu.lastIndexOf("%"));
                }
                // The app's row is the one whose first column, the PID, is this process's id.
                if (columns[0].equals(String.valueOf(android.os.Process.myPid()))) {
                    // Dividing by the processor count scales the reading to the whole device; for
                    // example, a reading of 160 on 8 processors stores 20.
                    appCpuForHigh = Math.round(Float.parseFloat(cpu) / Runtime.getRuntime().availableProcessors());
                }
                float f = 0;
                try {
                    f = Float.parseFloat(cpu);
                } catch (NumberFormatException e) {
                    // 非数字的列按0计算
                }

                cpuSum += f;
            }

            // Example: rows summing to 240 on 8 processors store 30.
            sysCpuForHigh = Math.round(cpuSum / Runtime.getRuntime().availableProcessors());
        } catch (Exception e) {
            // Only an interrupted sleep restores this thread's interrupt flag.
            if (e instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
            e.printStackTrace();
        } finally {
            if (p != null) {
                // The top process is destroyed in finally, so it is stopped whether or not parsing
                // finished.
                p.destroy();
            }
        }
    }

    /**
     * Returns the value cached by queryCpuUsage, which is 0 until that method has run.
     */
    public static int getAppCpuUsageForHigherVersion() {
        return appCpuForHigh;
    }

    /**
     * app的cpu技术，适用于8.0以下版本
     *
     * @return 当前app在cpu上消耗的占比
     */
    @SuppressWarnings("ConstantConditions")
    public static int getAppCpuUsageForLowerVersion() {

        String procStatString;
        String appStatString;
        String[] procStats;
        String[] appStats;

        long procTime = 0;
        long appTime;
        long appTotalTime = 0;
        int cpuUsage = 0;

        try {
            if (mProcStatFile == null) {
                // Opened once and reused; the seek below rewinds it so each call rereads the
                // current first line.
                mProcStatFile = new RandomAccessFile("/proc/stat", "r");
            }
            if (mAppStatFile == null) {
                mAppStatFile = new RandomAccessFile("/proc/" + android.os.Process.myPid() + "/stat", "r");
            }

            if (mProcStatFile != null && mAppStatFile != null) {
                mProcStatFile.seek(0L);
                mAppStatFile.seek(0L);

                procStatString = mProcStatFile.readLine();
                appStatString = mAppStatFile.readLine();

                if (procStatString == null || procStatString.isEmpty() || appStatString == null || appStatString.isEmpty()) {
                    return cpuUsage;
                }

                // The first line of /proc/stat starts with "cpu" followed by two spaces, so
                // split(" ") yields an empty element at index 1 and the tick counters start at
                // index 2.
                procStats = procStatString.split(" ");
                appStats = appStatString.split(" ");

                // procTime sums every counter on the cpu line, giving total elapsed ticks. A
                // single non-numeric field returns 0 without updating the saved counters.
                for (int i = 2; i < procStats.length; i++) {
                    try {
                        procTime += Long.parseLong(procStats[i]);
                    } catch (NumberFormatException ne) {
                        return cpuUsage;
                    }
                }

                // appStats长度不足时不取值，防止数据越界
                try {
                    if (appStats.length >= 15) {
                        // Indices 13 and 14 of /proc/<pid>/stat are the process's user and kernel
                        // ticks; with fewer than 15 fields appTime stays 0.
                        appTotalTime = Long.parseLong(appStats[13]) + Long.parseLong(appStats[14]);
                    }
                    appTime = appTotalTime;
                } catch (NumberFormatException ne) {
                    return cpuUsage;
                }

                synchronized (lock) {
                    // The first sample only records the baseline and returns 0.
                    if (mLastCpuTime == null && mLastAppCpuTime == null) {
                        mLastCpuTime = procTime;
                        mLastAppCpuTime = appTime;
                        return cpuUsage;
                    }

                    if ((procTime - mLastCpuTime) > 0) {
                        // Share of elapsed ticks used by this process, truncated: a total rise of
                        // 400 with an app rise of 40 gives 10. A zero or negative total delta
                        // leaves the result at 0 but still stores the new baseline.
                        cpuUsage = (int) ((appTime - mLastAppCpuTime) * 100L / (procTime - mLastCpuTime));
                    }

                    mLastCpuTime = procTime;
                    mLastAppCpuTime = appTime;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return cpuUsage;
    }

    /**
     * 根据行字符串获取CPU的位置
     */
    public static int getCPUIndex(String line) {
        // Returns the index of the first whitespace-separated token that contains "CPU", or -1
        // when there is none.
        if (line.contains("CPU")) {
            String[] titles = line.split("\\s+");
            for (int i = 0; i < titles.length; i++) {
                if (titles[i].contains("CPU")) {
                    return i;
                }
            }
        }
        return -1;
    }


    /**
     * Same API-level dispatch as getAppCpuUsage, for whole-system usage.
     */
    public static int getSystemCpuUsage() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return getSysCpuUsageForHigherVersion();

        } else {
            return getSysCpuUsageForLowerVersion();
        }
    }

    /**
     * 系统的cpu技术，适用于8.0以下版本
     *
     * @return 当前系统在cpu上消耗的占比
     */
    public static int getSysCpuUsageForLowerVersion() {
        int cpuUsage = 0;
        try {
            if (mProcStatFile == null) {
                mProcStatFile = new RandomAccessFile("/proc/stat", "r");
            }
            mProcStatFile.seek(0L);

            String procStatString = mProcStatFile.readLine();

            if (procStatString == null || procStatString.isEmpty()) {
                return cpuUsage;
            }

            String[] procStats = procStatString.split(" ");

            // Needs the cpu label, the empty token and at least the seven counters at indices 2 to
            // 8.
            if (procStats.length < 9) {
                return cpuUsage;
            }

            // Total of the user, nice, system, idle, iowait, irq and softirq ticks; unlike
            // procTime in the app sampler, later columns are not counted.
            Long procTimeTotal = Long.parseLong(procStats[2]) + Long.parseLong(procStats[3]) + Long.parseLong(procStats[4])
                    + Long.parseLong(procStats[5]) + Long.parseLong(procStats[6]) + Long.parseLong(procStats[7]) + Long.parseLong(procStats[8]);

            // Index 5 is the idle counter.
            Long idleTime = Long.parseLong(procStats[5]);

            synchronized (lock) {
                if (mLastSysCpuTime == null && mLastSysIdleTime == null) {
                    mLastSysCpuTime = procTimeTotal;
                    mLastSysIdleTime = idleTime;
                    return cpuUsage;
                }

                long deltaTime = procTimeTotal - mLastSysCpuTime;

                if (deltaTime != 0) {
                    // Busy ticks since the last call divided by total ticks since then. Example:
                    // last total 1000 with idle 800, now 1200 with idle 900, gives (300 − 200) ×
                    // 100 / 200 = 50.
                    cpuUsage = (int) ((procTimeTotal - idleTime - (mLastSysCpuTime - mLastSysIdleTime)) * 100L / (procTimeTotal - mLastSysCpuTime));
                }

                mLastSysCpuTime = procTimeTotal;
                mLastSysIdleTime = idleTime;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return cpuUsage;
    }

    /**
     * 适用于8.0以上获取系统的cpu技术
     *
     * @return 系统cpu的占比
     */
    public static int getSysCpuUsageForHigherVersion() {
        return sysCpuForHigh;
    }


    /**
     * 提供（相对）精确的除法运算。当发生除不尽的情况时，由scale参数指
     * 定精度，以后的数字四舍五入。
     *
     * @param v1    被除数
     * @param v2    除数
     * @param scale 表示表示需要精确到小数点以后几位。
     * @return 两个参数的商
     */
    public static double div(double v1, double v2, int scale) {
        if (scale < 0) {
            throw new IllegalArgumentException(
                    "The scale must be a positive integer or zero");
        }
        // Going through Double.toString gives BigDecimal the short decimal form, such as 0.1
        // rather than its binary expansion. div(2, 3, 2) returns 0.67, and a v2 of 0 makes divide
        // throw ArithmeticException.
        BigDecimal b1 = new BigDecimal(Double.toString(v1));
        BigDecimal b2 = new BigDecimal(Double.toString(v2));
        return b1.divide(b2, scale, BigDecimal.ROUND_HALF_UP).doubleValue();
    }


    /**
     * 获取当前内存使用率
     */
    @SuppressWarnings("WeakerAccess")
    public static int getMemUsage(Context context) {
        if (context == null) {
            return 0;
        }
        double rate = 0;
        long availableMemory = getAvailableMemory(context);
        // Total memory is read once and cached; while the read returns 0 it is retried on every
        // call and the rate stays 0.
        if (totalMemory == 0) {
            totalMemory = getTotalMemory();
        }
        if (0 != totalMemory) {
            // Used share in percent, truncated by the int cast: 4 GB total with 1 GB available
            // gives 75.00 and returns 75.
            rate = div((double) (totalMemory - availableMemory) * 100, totalMemory, 2);
        }

        return (int)rate;
    }

    /**
     * 获取未用内存
     */
    public static long getAvailableMemory(Context context) {
        long memory = 0;
        try {
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

            ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
            if (am != null) {
                am.getMemoryInfo(mi);
            }
            // If the ActivityManager is unavailable, the new MemoryInfo keeps availMem at 0.
            memory = mi.availMem;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return memory;
    }

    public static RandomAccessFile memInfoFile;

    /**
     * 获取总内存
     */
    public static long getTotalMemory() {
        long memInfo = 0;

        String path = "/proc/meminfo";
        try {
            // The meminfo handle is opened once and rewound on later calls.
            if (memInfoFile == null) {
                memInfoFile = new RandomAccessFile(path, "r");
            } else {
                memInfoFile.seek(0L);
            }

            String line = memInfoFile.readLine();
            // Only the first line is read, which in /proc/meminfo is the MemTotal line; a null
            // line throws, the exception is caught, and the method returns 0.
            int beginIndex = line.indexOf("MemTotal:");
            if (beginIndex < 0) {
                return 0;
            }

            String subStr = line.substring(beginIndex);
            // All non-digits are stripped, so "MemTotal: 3861404 kB" becomes 3861404; the value is
            // in kB, which is why the result is multiplied by 1024.
            memInfo = Integer.parseInt(subStr.replaceAll("\\D+", ""));

        } catch (Exception e) {
            e.printStackTrace();
        }
        return memInfo * 1024;
    }


}
