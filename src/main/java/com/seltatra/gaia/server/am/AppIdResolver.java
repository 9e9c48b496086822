/*
 * Keeps the package-to-app-id map in a Properties file. load replaces the map in memory with the
 * file's contents. getOrCreateAppId returns a saved id, or takes the lowest free one and writes
 * the whole map back. Both are synchronized, so two packages cannot take the same id in one
 * process. load must run first, or saved ids are unknown, one may be given out twice, and the file
 * is overwritten.
 */
package com.seltatra.gaia.server.am;

import com.seltatra.gaia.LogTags;
import com.seltatra.gaia.helper.utils.Logger;
import com.seltatra.gaia.os.GuestPathManager;
import com.seltatra.gaia.server.pm.PackageG;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * Gives each guest package a uid of its own, from 10000 up, and keeps the map in the settings dir.
 */
public class AppIdResolver {
    private static final String TAG = LogTags.of(AppIdResolver.class);
    private static final int FIRST_APP_ID = 10000;

    private final Properties appIds = new Properties();

    private static File getFile() {
        return new File(GuestPathManager.getSettingsDir(), "appids.properties");
    }

    public synchronized void load() {
        // Clearing first means a reload drops entries that are no longer in the file.
        appIds.clear();
        File file = getFile();
        if (!file.exists()) {
            // No file means no id has been given out yet.
            return;
        }
        try (InputStream in = new FileInputStream(file)) {
            appIds.load(in);
        } catch (IOException e) {
            // Whatever was read before the error stays in the map.
            Logger.error(TAG, "load app ids failed", e);
        }
    }

    public synchronized int getOrCreateAppId(PackageG pkg) {
        String saved = appIds.getProperty(pkg.packageName);
        if (saved != null) {
            // A value that is not a number makes parseInt throw.
            return Integer.parseInt(saved);
        }
        int appId = FIRST_APP_ID;
        // Finds the lowest free id: with 10000 and 10002 taken, the next is 10001.
        while (appIds.containsValue(String.valueOf(appId))) {
            appId++;
        }
        appIds.setProperty(pkg.packageName, String.valueOf(appId));
        File file = getFile();
        // The settings directory may not exist yet.
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            appIds.store(out, null);
        } catch (IOException e) {
            // A failed save is only logged; the id is still returned and kept in memory, so it is
            // lost at the next load.
            Logger.error(TAG, "save app ids failed", e);
        }
        return appId;
    }
}
