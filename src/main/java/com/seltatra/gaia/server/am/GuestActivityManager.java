/*
 * Kills the host processes that carry a guest package, and sends broadcasts through the host
 * context. Both methods reach the system through GaiaClientCore's context and are used via the
 * single shared instance. killAppByPkg reads the running process list from the ActivityManager and
 * kills every process whose package list names the package.
 */
package com.seltatra.gaia.server.am;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Process;

import com.seltatra.gaia.LogTags;
import com.seltatra.gaia.client.core.GaiaClientCore;
import com.seltatra.gaia.helper.utils.Logger;

import java.util.Arrays;
import java.util.List;

public class GuestActivityManager {
    private static final String TAG = LogTags.of(GuestActivityManager.class);
    private static final GuestActivityManager INSTANCE = new GuestActivityManager();

    public static GuestActivityManager getInstance() {
        return INSTANCE;
    }

    /**
     * Kills the host processes that run the package. Guest processes of every user run on the
     * host, so all are killed whatever the user.
     */
    public void killAppByPkg(String pkgName, int userId) {
        Context context = GaiaClientCore.get().getContext();
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // getRunningAppProcesses can return null when nothing is listed, hence the early return.
        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
        if (processes == null) {
            return;
        }
        for (ActivityManager.RunningAppProcessInfo process : processes) {
            // A process can host several packages, so the match is made on membership in pkgList
            // rather than on the process name; a process shared with other packages is killed as
            // well.
            if (process.pkgList != null && Arrays.asList(process.pkgList).contains(pkgName)) {
                Logger.info(TAG, "kill %s(%d) of %s for user %d", process.processName, process.pid, pkgName, userId);
                Process.killProcess(process.pid);
            }
        }
    }

    public void sendBroadcastAsUser(Intent intent, int userId) {
        // The intent goes out through the host context's plain sendBroadcast; the tests read it
        // back from the application's recorded broadcast intents.
        GaiaClientCore.get().getContext().sendBroadcast(intent);
    }
}
