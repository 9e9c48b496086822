package com.seltatra.gaia.server.callback;

import com.seltatra.gaia.remote.ApkInfo;
import com.seltatra.gaia.remote.InstallResult;

interface IPackageChangeListener {
    void onStartInstall(in ApkInfo apkInfo, int userId, int flags);
    void onFinishInstall(in InstallResult result);
    void onFinishUninstall(String packageName, int userId);
}
