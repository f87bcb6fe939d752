/*
 * Joins two bytes into an unsigned big-endian value from 0 to 65535.
 */
package com.dravanex.scale.utils;

public class ConvertUtils {

    /**
     * 两个字节按大端拼成无符号整数，如 0x1B 0x58 为 7000
     */
    public static int bytes2Int(byte high, byte low) {
        return ((high & 0xFF) << 8) | (low & 0xFF);
    }
}
