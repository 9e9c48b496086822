/*
 * Every level builds its text through the same message helper; verbose and trace both write at
 * Log.v.
 */
package com.seltatra.gaia.helper.utils;

import android.util.Log;

import java.util.Arrays;

/**
 * Logs through android.util.Log. A first String holding '%' with more arguments is a format;
 * otherwise the arguments are joined. A trailing Throwable adds its stack trace.
 */
public class Logger {
    public static void verbose(String tag, Object... args) {
        Log.v(tag, message(args));
    }

    public static void trace(String tag, Object... args) {
        Log.v(tag, message(args));
    }

    public static void debug(String tag, Object... args) {
        Log.d(tag, message(args));
    }

    public static void info(String tag, Object... args) {
        Log.i(tag, message(args));
    }

    public static void error(String tag, Object... args) {
        Log.e(tag, message(args));
    }

    private static String message(Object... args) {
        int count = args.length;
        Throwable tx = null;
        if (count > 0 && args[count - 1] instanceof Throwable) {
            // The throwable is dropped from the count before the mode is chosen, so error(TAG, "x
            // %s", a, e) formats with a alone.
            tx = (Throwable) args[--count];
        }
        StringBuilder sb = new StringBuilder();
        // Needs count above 1, so a lone "100%" is appended as is. ("a=%d", 5) gives "a=5"; ("copy
        // ", path, " failed") joins the three parts.
        if (count > 1 && args[0] instanceof String && ((String) args[0]).contains("%")) {
            // A '%' that is not a valid conversion makes String.format throw.
            sb.append(String.format((String) args[0], Arrays.copyOfRange(args, 1, count)));
        } else {
            for (int i = 0; i < count; i++) {
                sb.append(args[i]);
            }
        }
        if (tx != null) {
            sb.append('\n').append(Log.getStackTraceString(tx));
        }
        return sb.toString();
    }
}
