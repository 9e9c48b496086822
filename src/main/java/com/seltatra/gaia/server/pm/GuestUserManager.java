/*
 * Derives the list of guest users from the numeric folders under the data root, with user 0 always
 * present. exists answers from that same list, so a user appears or vanishes as soon as its folder
 * is created or deleted.
 */
package com.seltatra.gaia.server.pm;

import com.seltatra.gaia.helper.utils.ArrayUtils;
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
        // A TreeSet keeps the ids sorted and drops a duplicate 0: folders "2", "1" and "tmp" give
        // {0, 1, 2}.
        TreeSet<Integer> ids = new TreeSet<Integer>();
        ids.add(0);
        // listFiles returns null when the root is missing or unreadable, which leaves only user 0.
        File[] dirs = GuestPathManager.getDataRootDir().listFiles();
        if (dirs != null) {
            for (File dir : dirs) {
                if (dir.isDirectory() && dir.getName().matches("\\d+")) {
                    ids.add(Integer.parseInt(dir.getName()));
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

    /**
     * Lists the folder again on every call.
     */
    public boolean exists(int userId) {
        return ArrayUtils.contains(getUserIds(), userId);
    }
}
