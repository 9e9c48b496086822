package com.seltatra.gaia.server;

import com.seltatra.gaia.remote.GInstallProgress;
import com.seltatra.gaia.remote.GuestAppInfo;
import com.seltatra.gaia.remote.InstallResult;
import com.seltatra.gaia.server.callback.IPackageChangeListener;
import com.seltatra.gaia.server.callback.IPackageObserver;

interface IGuestPackageInstaller {
    InstallResult installPackage(String path, int flags);
    boolean installExistingForUser(int userId, String pkgName);
    boolean uninstallPackage(String pkgName);
    boolean uninstallPackageAsUser(String pkgName, int userId);
    int[] getPackageInstalledUsers(String pkgName);
    List<GuestAppInfo> getInstalledApps(int userId);
    List<GuestAppInfo> getInstalledAppsWithFlags(int userId, int flags);
    int getPackageCount();
    boolean hasPackage(String pkgName);
    boolean isPackageInstalledForUser(int userId, String pkgName);
    void registerCallback(IPackageObserver callback);
    void unregisterCallback(IPackageObserver callback);
    GInstallProgress getInstallProgress(String pkgName);
    void setPackageChangeListener(IPackageChangeListener listener);
    GuestAppInfo getAppInfo(String pkgName, int userId);
    boolean isPackageLaunched(int userId, String pkgName);
    void setPackageHidden(int userId, String packageName, boolean hidden);
}
