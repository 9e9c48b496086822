/*
 * Tells whether the device runs API level 21 (Lollipop) or later.
 */
package com.seltatra.gaia.helper.compat;

import android.os.Build;

public class BuildCompat {
    public static boolean isLollipopOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }
}
