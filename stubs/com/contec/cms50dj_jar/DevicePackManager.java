// Working replacement for Contec's CMS50DJ oximeter library (no registry serves it).
package com.contec.cms50dj_jar;

import java.util.Arrays;

/**
 * Working replacement for Contec's CMS50DJ library: reads the oximeter's replies (packets in
 * {@link DeviceCommand}).
 */
public class DevicePackManager {

    private final DeviceData50DJ_Jar data = new DeviceData50DJ_Jar();

    /** Reads one reply of the given length and returns its status; records go to {@link #b()}. */
    public int a(byte[] pack, int length) {
        if (length < 2 || pack[0] != DeviceCommand.REPLY) {
            return 0;
        }
        boolean ok = length > 2 && pack[2] == 0;
        switch (pack[1]) {
            case 0x01:
                return 1;
            case 0x02:
                return ok ? 2 : 3;
            case 0x03:
                int count = length > 2 ? pack[2] & 0xff : -1;
                if (length != 3 + count * 8) {
                    return 7;
                }
                for (int i = 3; i < length; i += 8) {
                    data.getmSp02DataList().add(Arrays.copyOfRange(pack, i, i + 8));
                }
                return 6;
            case 0x04:
                return 5;
            case 0x05:
                return ok ? 8 : 0;
            default:
                return 0;
        }
    }

    /** The records of the last reply. */
    public DeviceData50DJ_Jar b() {
        return data;
    }
}
