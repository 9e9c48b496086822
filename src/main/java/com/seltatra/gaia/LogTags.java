/*
 * Builds a log tag by prefixing a class's simple name, so ErrorReporter logs as
 * "Gaia.ErrorReporter".
 */
package com.seltatra.gaia;

public class LogTags {
    public static String of(Class<?> cls) {
        return "Gaia." + cls.getSimpleName();
    }
}
