/*
 * Compares strings by parsed int value, so "2" precedes "11". Ties return 0, and non-numeric text
 * throws NumberFormatException.
 */
package com.baidu.rtc;

import java.util.Comparator;

final class IntStringComparatorAlt
        implements Comparator<String> {
    @Override
    public int compare(String first, String second) {
        return Integer.compare(Integer.valueOf(first), Integer.valueOf(second));
    }
}
