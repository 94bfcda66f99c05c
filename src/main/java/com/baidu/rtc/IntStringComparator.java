/*
 * Orders numeric strings by their int value, so "9" sorts before "10". Equal values return -1, and
 * non-numeric text throws NumberFormatException.
 */
package com.baidu.rtc;

import java.util.Comparator;

final class IntStringComparator
        implements Comparator<String> {
    @Override
    public int compare(String s, String s1) {
        return Integer.valueOf(s).intValue() <= Integer.valueOf(s1).intValue() ?
                -1 : 1;
    }
}
