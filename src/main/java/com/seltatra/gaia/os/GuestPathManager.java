/*
 * init must run before any getter: it sets the shared root from the host's data directory and
 * creates the top-level directories. Until then root is null, and the File constructors build
 * relative paths. The layout is app/<pkg>/ for APKs, ext.zip and oat files; data/ and data_de/ per
 * user and package; external/<user>/Android/data/<pkg>; settings/; and framework/<name>.jar. The
 * per-package and per-user paths are only built, never created here.
 */
package com.seltatra.gaia.os;

import com.seltatra.gaia.client.core.GaiaClientCore;

import java.io.File;

/**
 * Where the guest space lives: everything under the host app's data dir, in gaia/.
 */
public class GuestPathManager {
    /**
     * Shared by every getter and replaced on each init.
     */
    private static File root;

    public static void init() {
        root = new File(GaiaClientCore.get().getContext().getDataDir(), "gaia");
        ensureDirs();
    }

    public static void ensureDirs() {
        for (File dir : new File[]{getAppRootDir(), getDataRootDir(), getDeDataRootDir(), getExternalRootDir(), getSettingsDir()}) {
            // The results of mkdirs are ignored; a directory that could not be made shows up later
            // when something is written into it.
            dir.mkdirs();
        }
    }

    public static File getAppRootDir() {
        return new File(root, "app");
    }

    public static File getPackageDir(String pkgName) {
        return new File(getAppRootDir(), pkgName);
    }

    public static File getPackageApkFile(String pkgName) {
        return new File(getPackageDir(pkgName), "base.apk");
    }

    public static File getSplitApkFile(String pkgName, String name) {
        return new File(getPackageDir(pkgName), name);
    }

    public static File getExtDexFile(String pkgName) {
        return new File(getPackageDir(pkgName), "ext.zip");
    }

    public static File getDataRootDir() {
        return new File(root, "data");
    }

    public static File getUserDataDir(int userId, String pkgName) {
        // User 0 and package pkg give gaia/data/0/pkg.
        return new File(getDataRootDir(), userId + "/" + pkgName);
    }

    public static File getDeDataRootDir() {
        return new File(root, "data_de");
    }

    public static File getUserDeDataDir(int userId, String pkgName) {
        return new File(getDeDataRootDir(), userId + "/" + pkgName);
    }

    public static File getExternalRootDir() {
        return new File(root, "external");
    }

    public static File getUserExternalDataDir(int userId, String pkgName) {
        // Follows the external storage layout, under external/ with the user id in front.
        return new File(getExternalRootDir(), userId + "/Android/data/" + pkgName);
    }

    public static File getSettingsDir() {
        return new File(root, "settings");
    }

    public static File getLibraryFile(String name) {
        // The framework directory is not among those ensureDirs creates.
        return new File(root, "framework/" + name + ".jar");
    }
}
