package com.dortano.multicriteriasdk.msg;

import com.dortano.multicriteriasdk.bean.DeviceDetectionData;
import com.dortano.multicriteriasdk.blebooth.DefaultDeviceAdapter;

import java.math.BigDecimal;
import java.util.Arrays;

/**
 * Collects a BLE device's bytes into frames: byte 0 is the data length N, bytes 1 and 2 are not
 * read, byte 3 is the command and N data bytes follow. Each full frame goes to the adapter.
 */
public class SN_ReceiveLib {

    private final DefaultDeviceAdapter adapter;
    /**
     * Four header bytes plus the largest length byte, 255, so any frame fits.
     */
    private final byte[] frame = new byte[4 + 255];
    private int count;

    public SN_ReceiveLib(DefaultDeviceAdapter adapter) {
        this.adapter = adapter;
    }

    /**
     * Adds one byte; when it completes a frame, returns what the adapter decodes from it (null for
     * a command it does not decode), else null.
     */
    public DeviceDetectionData addByte(byte c) {
        frame[count++] = c;
        // The length byte is read unsigned. A first byte of 5 completes the frame at the 9th byte;
        // one of 0 completes it at the 4th.
        if (count < 4 + (frame[0] & 0xff)) {
            return null;
        }
        byte[] fullProtocol = Arrays.copyOf(frame, count);
        // Reset before decoding, so a decode that throws leaves the collector ready for the next
        // frame.
        count = 0;
        return adapter.decodeFrame(fullProtocol);
    }

    /**
     * Writes the value valueH * 256 + valueL with the given number of decimals, e.g.
     * (1, 77, 1) gives "33.3".
     */
    public static String formatValue(int valueH, int valueL, int decimals) {
        // valueL must be 0 to 255. A negative byte passed as it is would set the high bits and
        // hide valueH.
        return BigDecimal.valueOf(valueH << 8 | valueL, decimals).toPlainString();
    }
}
