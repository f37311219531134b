/*
 * Static wrappers over android.util.Log with one method per level and a second, underscore
 * variant; the underscore variants for debug, info, warning and error swallow any RuntimeException
 * from the platform logger, while verbose_ catches nothing and matches verbose.
 */
package com.norlenia.utils;

public class Log {
    private static final boolean ENABLED = true;

    /**
     * No instances; every member is static.
     */
    private Log(){
    }

    public static void verbose(String tag, String message) {
        android.util.Log.v(tag, message);
    }

    public static void verbose_(String tag, String message) {
        android.util.Log.v(tag, message);
    }
    public static void debug(String tag, String message) {
        android.util.Log.d(tag, message);
    }

    public static void debug_(String tag, String message) {
        try {
            android.util.Log.d(tag, message);
        } catch (RuntimeException ignore) {
        }
    }
    public static void info(String tag, String message) {
        android.util.Log.i(tag, message);
    }

    public static void info_(String tag, String message) {
        try {
            android.util.Log.i(tag, message);
        } catch (RuntimeException ignore) {
        }
    }

    public static void warning(String tag, String message) {
        android.util.Log.w(tag, message);
    }

    public static void warning_(String tag, String message) {
        try {
            android.util.Log.w(tag, message);
        } catch (RuntimeException ignore) {
        }
    }
    public static void error(String tag, String message) {
        android.util.Log.e(tag, message);
    }

    public static void error_(String tag, String message) {
        try {
            android.util.Log.e(tag, message);
        } catch (RuntimeException ignore){
        }
    }


    /**
     * Returns the throwable's stack trace as text, for passing to one of the log methods.
     */
    public static String getStack(Throwable e) {
        return android.util.Log.getStackTraceString(e);
    }
}
