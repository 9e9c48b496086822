/*
 * Reads the path of an installed package's base APK from its ApplicationInfo.
 */
package com.seltatra.gaia;

import android.content.pm.ApplicationInfo;

public class AppInfoConverter {
    public static String getApkPath(ApplicationInfo info) {
        return info.sourceDir;
    }
}
