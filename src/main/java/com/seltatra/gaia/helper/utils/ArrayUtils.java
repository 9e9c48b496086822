/*
 * Linear search for an int; an empty array gives false, and a null array throws.
 */
package com.seltatra.gaia.helper.utils;

public class ArrayUtils {
    public static boolean contains(int[] array, int value) {
        for (int item : array) {
            if (item == value) {
                return true;
            }
        }
        return false;
    }
}
