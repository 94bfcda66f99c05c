/*
 * Stand-in for the WebRTC engine's Logging (its native libraries don't load on a JVM): messages
 * at or above the chosen severity go to android.util.Log.
 */
package org.webrtc;

import android.util.Log;

public class Logging {
    public enum Severity { LS_VERBOSE, LS_INFO, LS_WARNING, LS_ERROR, LS_NONE }

    private static Severity level = Severity.LS_ERROR;
    private static boolean threads;
    private static boolean timeStamps;

    public static void enableLogThreads() {
        threads = true;
    }

    public static void enableLogTimeStamps() {
        timeStamps = true;
    }

    public static void enableLogToDebugOutput(Severity severity) {
        level = severity;
    }

    public static void v(String tag, String message) {
        log(Severity.LS_VERBOSE, tag, message);
    }

    public static void d(String tag, String message) {
        log(Severity.LS_INFO, tag, message);
    }

    public static void w(String tag, String message) {
        log(Severity.LS_WARNING, tag, message);
    }

    public static void e(String tag, String message) {
        log(Severity.LS_ERROR, tag, message);
    }

    /**
     * A null tag or message is not refused, unlike WebRTC, whose public log method throws
     * IllegalArgumentException for either.
     */
    private static void log(Severity severity, String tag, String message) {
        if (severity.compareTo(level) < 0) {
            return;
        }
        String prefix = (timeStamps ? System.currentTimeMillis() + " " : "")
                + (threads ? "[" + Thread.currentThread().getName() + "] " : "");
        Log.println(Log.DEBUG + severity.ordinal(), tag, prefix + message);
    }
}
