/*
 * Runs one install from the command line through the same binder path as the tests, then lists
 * what user 0 has installed. Flags and the APK path come from system properties, so nothing is
 * hard-coded.
 */
package com.seltatra.gaia;

import android.content.Intent;

import com.seltatra.gaia.remote.GuestAppInfo;
import com.seltatra.gaia.remote.InstallResult;
import com.seltatra.gaia.server.GaiaServerService;
import com.seltatra.gaia.server.IGuestPackageInstaller;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's example: starts the server, installs the APK named by -Dapk with -Dflags and
 * prints the result and the installed apps. Run it with -Dtest=InstallExample.
 */
@RunWith(RobolectricTestRunner.class)
public class InstallExample {
    @Test
    public void install() throws Exception {
        GaiaServerService service = Robolectric.buildService(GaiaServerService.class).create().get();
        // The service's binder becomes the interface; within one process, asInterface hands back
        // the local object rather than a proxy.
        IGuestPackageInstaller installer = IGuestPackageInstaller.Stub.asInterface(service.onBind(new Intent()));

        // -Dflags defaults to 0 when it is not given; the outcome, including any error text, comes
        // back in the InstallResult.
        InstallResult result = installer.installPackage(System.getProperty("apk"), Integer.getInteger("flags", 0));
        System.out.println("packageName=" + result.packageName + " success=" + result.success
                + " update=" + result.update + " error=" + result.error);
        // Only user 0's apps are printed.
        for (GuestAppInfo app : installer.getInstalledApps(0)) {
            System.out.println(app.packageName + " " + app.apkPath + " appId=" + app.appId);
        }
    }
}
