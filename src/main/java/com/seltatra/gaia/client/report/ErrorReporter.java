/*
 * Reports a failure in a guest package by writing it to the error log through Logger; the
 * singleton keeps no state.
 */
package com.seltatra.gaia.client.report;

import android.os.Bundle;

import com.seltatra.gaia.LogTags;
import com.seltatra.gaia.helper.utils.Logger;

public class ErrorReporter {
    private static final String TAG = LogTags.of(ErrorReporter.class);
    private static final ErrorReporter INSTANCE = new ErrorReporter();

    public static ErrorReporter getInstance() {
        return INSTANCE;
    }

    public void report(Throwable tx, String packageName, String processName, String type, Bundle params) {
        // The throwable goes last so that Logger appends its stack trace after the formatted text.
        Logger.error(TAG, "report %s package=%s process=%s params=%s", type, packageName, processName, params, tx);
    }
}
