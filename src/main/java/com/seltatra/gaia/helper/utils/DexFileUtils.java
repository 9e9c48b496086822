/*
 * Tells whether an APK has a top-level classes.dex entry. A file that cannot be opened as a zip
 * counts as having none, and only classes.dex is checked.
 */
package com.seltatra.gaia.helper.utils;

import com.seltatra.gaia.remote.ApkInfo;

import java.io.File;
import java.io.IOException;
import java.util.zip.ZipFile;

public class DexFileUtils {
    public static boolean containsDex(File file) {
        try (ZipFile zip = new ZipFile(file)) {
            return zip.getEntry("classes.dex") != null;
        } catch (IOException e) {
            return false;
        }
    }

    public static boolean hasDexFile(ApkInfo apkInfo) {
        return containsDex(new File(apkInfo.apkPath));
    }
}
