/*
 * The RTC layer's log: to logcat while verbose, and to a rotating file when the write-log
 * configuration enables it.
 */
package com.baidu.rtc.utils;

import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class LogUtil {
    private static final String TAG = "BRTC";
    /**
     * Starts true, so messages reach logcat until setVerbose(false). File writing does not depend
     * on it.
     */
    private static boolean verbose = true;
    private static File logFile;
    private static long maxBytes;
    private static int maxNum;

    public static void setVerbose(boolean enable) {
        verbose = enable;
    }

    /** Writes to path + name + ".log"; past maxBytes it becomes ".log.1", and so on up to maxNum. */
    public static synchronized void setLogFile(String path, String name, long bytes, int num) {
        logFile = path == null ? null : new File(path, name + ".log");
        maxBytes = bytes;
        maxNum = num;
    }

    public static void debug(String message) {
        log(Log.DEBUG, message);
    }

    public static void info(String message) {
        log(Log.INFO, message);
    }

    public static void warn(String message) {
        log(Log.WARN, message);
    }

    public static void error(String message) {
        log(Log.ERROR, message);
    }

    private static void log(int priority, String message) {
        if (verbose) {
            Log.println(priority, TAG, message);
        }
        write(message);
    }

    private static synchronized void write(String message) {
        if (logFile == null) {
            return;
        }
        // Size is checked before appending, so a file can exceed maxBytes by one message. A
        // maxBytes of 0 or less turns rotation off.
        if (maxBytes > 0 && logFile.length() > maxBytes) {
            // Renames from the highest index down. For example, with maxNum 3, i=2 moves
            // name.log.1 to name.log.2, then i=1 moves name.log to name.log.1. With maxNum 1 or
            // less the loop does nothing, and the delete below drops the current log.
            for (int i = maxNum - 1; i >= 1; i--) {
                File older = new File(logFile.getPath() + (i == 1 ? "" : "." + (i - 1)));
                older.renameTo(new File(logFile.getPath() + "." + i));
            }
            logFile.delete();
        }
        // The file is opened in append mode for each message. A failed write is reported only to
        // logcat, even when verbose is off.
        try (FileWriter writer = new FileWriter(logFile, true)) {
            writer.write(System.currentTimeMillis() + " " + message + "\n");
        } catch (IOException e) {
            Log.w(TAG, "log file not written: " + e.getMessage());
        }
    }

    /** Logs at most one message per interval; the others are dropped. */
    public static class ThrottledLogger {
        private final long intervalMs;
        private long lastMs;

        public ThrottledLogger(long intervalMs) {
            this.intervalMs = intervalMs;
        }

        public synchronized void log(String message) {
            long now = System.currentTimeMillis();
            // lastMs starts at 0, so the first message is logged. With an interval of 1000 and
            // messages at t, t+400 and t+1000, the first and third are logged.
            if (now - lastMs >= intervalMs) {
                lastMs = now;
                debug(message);
            }
        }
    }
}
