/*
 * Growable list of ints; toArray copies out only the first size values.
 */
package com.seltatra.gaia.helper.collection;

import java.util.Arrays;

public class IntArray {
    private int[] values;
    private int size;

    public IntArray(int capacity) {
        values = new int[capacity];
    }

    public void add(int value) {
        if (size == values.length) {
            // Grows to 2n+1 so that a zero capacity still grows: 0, then 1, 3, 7.
            values = Arrays.copyOf(values, size * 2 + 1);
        }
        values[size++] = value;
    }

    public int[] toArray() {
        return Arrays.copyOf(values, size);
    }
}
