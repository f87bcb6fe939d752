package com.dortano.multicriteriasdk.utils;

/**
 * Byte helpers of the device protocols.
 */
public class ByteUtil {

    /** The unsigned 16-bit value of a high and a low byte. */
    public static int toUnsignedShort(byte high, byte low) {
        // Masking keeps negative bytes unsigned: (0x01, 0xFF) gives 511, not -1.
        return (high & 0xff) << 8 | (low & 0xff);
    }
}
