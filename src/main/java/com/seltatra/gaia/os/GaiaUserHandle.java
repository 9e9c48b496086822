/*
 * Reduces a uid to its per-user app id: 1010123 % 100000 gives 10123.
 */
package com.seltatra.gaia.os;

public class GaiaUserHandle {
    public static final int VUSER_ALL = -1;

    public static int getVappId(int uid) {
        return uid % 100000;
    }
}
