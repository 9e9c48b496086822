/*
 * Keeps, for each guest package, the services that declare account-authenticator metadata, found
 * by parsing its APK through the host package manager. refreshAuthenticators first drops the old
 * entry, then reparses only the matching packages from PackageRegistry. A package that is gone or
 * no longer declares an authenticator is left with no entry.
 */
package com.seltatra.gaia.server.accounts;

import android.accounts.AccountManager;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;

import com.seltatra.gaia.client.core.GaiaClientCore;
import com.seltatra.gaia.server.pm.PackageG;
import com.seltatra.gaia.server.pm.PackageRegistry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The account authenticator services that guest packages declare, by package.
 */
public class GuestAccountManager {
    private static final GuestAccountManager INSTANCE = new GuestAccountManager();

    /**
     * A package with no authenticator has no key here, never an empty list.
     */
    final Map<String, List<ServiceInfo>> authenticators = new HashMap<String, List<ServiceInfo>>();

    public static GuestAccountManager getInstance() {
        return INSTANCE;
    }

    /**
     * Rebuilds the entry of the package, or of every guest package when pkgName is null.
     */
    public synchronized void refreshAuthenticators(String pkgName) {
        if (pkgName == null) {
            // A null name drops every entry, and the loop below refills them for all packages.
            authenticators.clear();
        } else {
            authenticators.remove(pkgName);
        }
        PackageManager pm = GaiaClientCore.get().getHostPackageManager();
        for (PackageG pkg : PackageRegistry.getInstance().getPackages()) {
            // With a name given, every other package is skipped.
            if (pkgName != null && !pkgName.equals(pkg.packageName)) {
                continue;
            }
            // Parses the APK on disk. Without GET_META_DATA, service.metaData would be null and no
            // service would match; info is null when the archive cannot be parsed.
            PackageInfo info = pm.getPackageArchiveInfo(pkg.mPackageSettingG.apkPath, PackageManager.GET_SERVICES | PackageManager.GET_META_DATA);
            List<ServiceInfo> services = new ArrayList<ServiceInfo>();
            if (info != null && info.services != null) {
                for (ServiceInfo service : info.services) {
                    if (service.metaData != null && service.metaData.containsKey(AccountManager.AUTHENTICATOR_META_DATA_NAME)) {
                        services.add(service);
                    }
                }
            }
            // Packages without authenticators are left out, so the map never holds an empty list.
            if (!services.isEmpty()) {
                authenticators.put(pkg.packageName, services);
            }
        }
    }
}
