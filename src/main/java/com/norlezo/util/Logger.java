package com.norlezo.util;

import android.util.Log;

/**
 * Debug log through android.util.Log, tagged with the calling class and prefixed with the calling
 * method.
 */
public class Logger {

    public static void start() {
        log("START");
    }

    public static void d(String message) {
        log(message);
    }

    private static void log(String message) {
        // [0] is log itself, [1] start or d, [2] their caller.
        StackTraceElement caller = new Throwable().getStackTrace()[2];
        String className = caller.getClassName();
        String tag = className.substring(className.lastIndexOf('.') + 1);
        Log.d(tag, caller.getMethodName() + "() " + message);
    }
}
