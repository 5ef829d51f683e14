/*
 * Formats the library's log lines and writes them to Logcat under one tag. Each Logger method
 * writes only when the static level is at or above its own level, so a higher setLogLevel lets
 * more through. The static helpers only build text, adding a prefix or box lines around a title;
 * callers pass that text to a Logger method.
 */
package com.dorbefen.locationmanager.logger;

import android.util.Log;

/**
 * The library's log, written to {@link Log} under one tag and filtered by a level:
 * 0 off, 1 error, 2 warn, 3 info, 4 debug, 5 verbose.
 */
public class TSLog {

    public static final String TAG = "TSLocationManager";

    public static final int LOG_LEVEL_OFF = 0;
    public static final int LOG_LEVEL_ERROR = 1;
    public static final int LOG_LEVEL_WARNING = 2;
    public static final int LOG_LEVEL_INFO = 3;
    public static final int LOG_LEVEL_DEBUG = 4;
    public static final int LOG_LEVEL_VERBOSE = 5;

    private static final String BOX_LINE = "═══════════════════════════════════════════════════════════";

    /**
     * Volatile, so a level set on one thread applies to logging on any other. It starts at
     * VERBOSE, letting everything through. LOG_LEVEL_OFF silences every method, since none writes
     * at level 0.
     */
    private static volatile int logLevel = LOG_LEVEL_VERBOSE;
    private static volatile int maxHistory = 3;

    public static final Logger logger = new Logger();

    public static void setLogLevel(int level) {
        logLevel = level;
    }

    /** The days of log history to keep. */
    public static void setMaxHistory(int days) {
        maxHistory = days;
    }

    /**
     * Begins with a newline, then a top border, the title and a divider, each ending in a newline,
     * so boxRow lines can follow directly.
     */
    public static String header(String title) {
        return "\n╔" + BOX_LINE + "\n║ " + title + "\n╠" + BOX_LINE + "\n";
    }

    public static String boxRow(String text) {
        return "╟─ " + text + "\n";
    }

    public static String warn(String message) {
        return "⚠️  " + message;
    }

    public static String error(String message) {
        return "‼️  " + message;
    }

    public static class Logger {

        public void debug(String message) {
            if (logLevel >= LOG_LEVEL_DEBUG) { Log.d(TAG, message); }
        }

        public void info(String message) {
            if (logLevel >= LOG_LEVEL_INFO) { Log.i(TAG, message); }
        }

        public void warn(String message) {
            if (logLevel >= LOG_LEVEL_WARNING) { Log.w(TAG, message); }
        }

        /**
         * Error has the lowest non-off level, so it is written whenever the level is 1 or more.
         */
        public void error(String message) {
            if (logLevel >= LOG_LEVEL_ERROR) { Log.e(TAG, message); }
        }

        public void error(String message, Throwable error) {
            if (logLevel >= LOG_LEVEL_ERROR) { Log.e(TAG, message, error); }
        }
    }
}
