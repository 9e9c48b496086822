package com.seltatra.gaia.server.pm;

import com.seltatra.gaia.os.GuestPathManager;

import java.io.File;
import java.util.TreeSet;

/**
 * Guest user 0 always exists; another exists while its folder under the data root does.
 */
public class GuestUserManager {
    private static final GuestUserManager INSTANCE = new GuestUserManager();

    public static GuestUserManager getInstance() {
        return INSTANCE;
    }

    public int[] getUserIds() {
        TreeSet<Integer> ids = new TreeSet<Integer>();
        ids.add(0);
        String[] names = GuestPathManager.getDataRootDir().list();
        if (names != null) {
            for (String name : names) {
                if (name.matches("\\d+")) {
                    ids.add(Integer.parseInt(name));
                }
            }
        }
        int[] result = new int[ids.size()];
        int i = 0;
        for (int id : ids) {
            result[i++] = id;
        }
        return result;
    }

    public boolean exists(int userId) {
        return userId == 0 || (userId > 0 && new File(GuestPathManager.getDataRootDir(), String.valueOf(userId)).isDirectory());
    }
}
