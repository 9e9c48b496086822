/*
 * Starts the package installer when the service is created and returns the same installer object
 * as the IBinder to every client that binds.
 */
package com.seltatra.gaia.server;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.seltatra.gaia.install.GuestPackageInstaller;

/**
 * The engine's server: it starts the package installer and hands it to clients.
 */
public class GaiaServerService extends Service {
    @Override
    public void onCreate() {
        super.onCreate();
        // Runs in order: init, then scanApps, then checkUpdateAllGuests, all on creation and
        // before onBind can return the installer.
        GuestPackageInstaller.init();
        GuestPackageInstaller.getInstance().scanApps();
        GuestPackageInstaller.getInstance().checkUpdateAllGuests();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return GuestPackageInstaller.getInstance();
    }
}
