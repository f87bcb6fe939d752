/*
 * Stand-in for NetEase NERTC's string utility (com.netease.lava.base.util.StringUtils): the engine
 * is not served by any registry; only the member the app calls.
 */
package com.netease.lava.base.util;

public class StringUtils {

    /** True for a null or empty string. */
    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }
}
