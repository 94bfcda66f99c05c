/*
 * Compares strings by parsed int value, so "2" precedes "11". Ties return -1, and non-numeric text
 * throws NumberFormatException.
 */
package com.baidu.rtc;

import java.util.Comparator;

final class IntStringComparatorAlt
        implements Comparator<String> {
    @Override
    public int compare(String s, String s1) {
        return Integer.valueOf(s).intValue() <= Integer.valueOf(s1)
                .intValue() ? -1
                : 1;
    }
}
