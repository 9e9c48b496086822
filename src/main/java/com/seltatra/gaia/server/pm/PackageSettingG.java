/*
 * Per-package install settings (paths, ABIs, code flags, appId, install times) plus a per-user map
 * of launched, hidden and installed flags. Every access to the map goes through synchronized
 * methods. Reads fall back to an all-false state without storing it, while writes create the entry
 * on demand. getAppInfo projects a subset of the fields for clients.
 */
package com.seltatra.gaia.server.pm;

import com.seltatra.gaia.remote.GuestAppInfo;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class PackageSettingG implements Serializable {
    public String packageName;
    public String apkPath;
    public String libPath;
    public String[] splitCodePaths;
    public String primaryAbi;
    public String secondaryAbi;
    public String runningAbi;
    public String[] supportedAbis;
    public boolean dependSystem;
    public boolean useSystemApk;
    public boolean useSystemOat;
    public boolean hasDexExt;
    public int appId;
    public String[] dexFilePaths;
    public long firstInstallTime;
    public long lastUpdateTime;

    /**
     * Keyed by userId and serialized with the settings; a user with no entry reads as not
     * installed, not hidden and not launched.
     */
    private final Map<Integer, UserState> userStates = new HashMap<Integer, UserState>();

    public static class UserState implements Serializable {
        public boolean launched;
        public boolean hidden;
        public boolean installed;
    }

    /**
     * Sets all three flags under one lock, so a reader never sees a mix of old and new values.
     */
    public synchronized void setUserState(int userId, boolean launched, boolean hidden, boolean installed) {
        UserState state = modifyUserState(userId);
        state.launched = launched;
        state.hidden = hidden;
        state.installed = installed;
    }

    /**
     * A missing user gets a fresh default object that is not kept, so changing that object has no
     * effect; use the setters instead.
     */
    public synchronized UserState readUserState(int userId) {
        UserState state = userStates.get(userId);
        return state != null ? state : new UserState();
    }

    /**
     * Not synchronized itself; it is only called from synchronized methods, which already hold the
     * lock for the map.
     */
    private UserState modifyUserState(int userId) {
        UserState state = userStates.get(userId);
        if (state == null) {
            state = new UserState();
            userStates.put(userId, state);
        }
        return state;
    }

    /**
     * Goes through the synchronized readUserState, so it needs no lock of its own.
     */
    public boolean isInstalled(int userId) {
        return readUserState(userId).installed;
    }

    public synchronized void setInstalled(int userId, boolean installed) {
        modifyUserState(userId).installed = installed;
    }

    public boolean isHidden(int userId) {
        return readUserState(userId).hidden;
    }

    public synchronized void setHidden(int userId, boolean hidden) {
        modifyUserState(userId).hidden = hidden;
    }

    public boolean isLaunched(int userId) {
        return readUserState(userId).launched;
    }

    /**
     * Carries only the name, the apk and lib paths, dependSystem and appId; the ABI, dex and time
     * fields stay here.
     */
    public GuestAppInfo getAppInfo() {
        GuestAppInfo info = new GuestAppInfo();
        info.packageName = packageName;
        info.apkPath = apkPath;
        info.libPath = libPath;
        info.dependSystem = dependSystem;
        info.appId = appId;
        return info;
    }
}
