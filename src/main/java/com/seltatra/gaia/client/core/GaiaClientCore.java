/*
 * Reaches the host through ActivityThread's static current application and process name, so the
 * singleton itself holds no state. The package manager calls all go through the context that
 * getContext returns.
 */
package com.seltatra.gaia.client.core;

import android.app.ActivityThread;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * The host side of the engine: the host application, its package manager and its process.
 */
public class GaiaClientCore {
    private static final GaiaClientCore INSTANCE = new GaiaClientCore();

    public static GaiaClientCore get() {
        return INSTANCE;
    }

    public Context getContext() {
        return ActivityThread.currentApplication();
    }

    public PackageManager getHostPackageManager() {
        return getContext().getPackageManager();
    }

    public String getProcessName() {
        return ActivityThread.currentProcessName();
    }

    public boolean isInstalledOnHost(String pkgName) {
        try {
            // Flags 0 ask for no extra data; only the lookup's success matters.
            getHostPackageManager().getPackageInfo(pkgName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            // Only NameNotFoundException means "not installed"; any other exception propagates to
            // the caller.
            return false;
        }
    }
}
