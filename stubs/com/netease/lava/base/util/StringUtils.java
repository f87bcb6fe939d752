package com.netease.lava.base.util;

/**
 * Stand-in for the NERTC SDK's string helper (the SDK is not served by any registry): only the
 * member its callers use.
 */
public class StringUtils {

    /**
     * True for null or an empty string.
     */
    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }
}
