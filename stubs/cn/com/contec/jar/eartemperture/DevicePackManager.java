// Working replacement for Contec's ear thermometer library (no registry serves it).
package cn.com.contec.jar.eartemperture;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Working replacement for Contec's ear thermometer library: reads the thermometer's replies
 * (packets in {@link DeviceCommand}).
 */
public class DevicePackManager {

    /** The records of the last reply. */
    public final List<EarTempertureDataJar> a = new ArrayList<>();

    /** Reads one reply of the given length and returns its status; records go to {@link #a}. */
    public int a(byte[] pack, int length) {
        if (length < 2 || pack[0] != DeviceCommand.REPLY) {
            return 0;
        }
        int value = length > 2 ? pack[2] & 0xff : -1;
        switch (pack[1]) {
            case 0x01:
                return value == 0 ? 8 : 0;
            case 0x02:
                return value == 0 ? 3 : 4;
            case 0x03:
                return value > 0 ? 9 : 7;
            case 0x04:
                for (int i = 3; i + 8 <= length; i += 8) {
                    EarTempertureDataJar record = new EarTempertureDataJar();
                    record.m_saveDate = String.format(Locale.US, "%04d-%02d-%02d %02d:%02d:%02d", 2000 + pack[i],
                            pack[i + 1], pack[i + 2], pack[i + 3], pack[i + 4], pack[i + 5]);
                    record.m_data = ((pack[i + 6] & 0xff) << 8 | (pack[i + 7] & 0xff)) / 10.0;
                    a.add(record);
                }
                return length == 3 + value * 8 ? 1 : 2;
            case 0x05:
                return value == 0 ? 5 : 6;
            default:
                return 0;
        }
    }
}
