package com.seltatra.gaia.server.callback;

interface IPackageObserver {
    void onPackageInstalled(String packageName);
    void onPackageInstalledAsUser(int userId, String packageName);
    void onPackageUninstalled(String packageName);
    void onPackageUninstalledAsUser(int userId, String packageName);
}
