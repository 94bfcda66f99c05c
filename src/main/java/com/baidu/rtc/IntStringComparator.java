/*
 * Orders numeric strings by their int value, so "9" sorts before "10". Equal values return 0, and
 * non-numeric text throws NumberFormatException.
 */
package com.baidu.rtc;

import java.util.Comparator;

final class IntStringComparator
        implements Comparator<String> {
    @Override
    public int compare(String first, String second) {
        return Integer.compare(Integer.valueOf(first), Integer.valueOf(second));
    }
}
