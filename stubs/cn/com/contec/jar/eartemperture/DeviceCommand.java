// Working replacement for Contec's ear thermometer library (no registry serves it).
package cn.com.contec.jar.eartemperture;

/**
 * Working replacement for Contec's ear thermometer library (no registry serves it), written from
 * TempMsgTool: the commands the thermometer takes. The packets, defined here once:
 * <pre>
 * app -> thermometer: 0x5A code [payload]
 *   a() 0x01                      verify the device
 *   b() 0x02 yy MM dd HH mm ss    set the clock to the phone's time
 *   c() 0x03                      ask whether records are stored
 *   d() 0x04                      ask all stored records
 *   e() 0x05                      delete the stored records
 * thermometer -> app: 0xA5 code [payload], one reply per read, status of DevicePackManager.a
 *   0x01 r                        verified (r 0)                     8, else 0
 *   0x02 r                        clock set (r 0) or not             3 / 4
 *   0x03 n                        n records stored                   9, or 7 when n is 0
 *   0x04 n record*n               the records, 8 bytes each          1, or 2 when bytes are missing
 *   0x05 r                        deleted (r 0) or not               5 / 6
 *   anything else                                                    0
 * record: yy MM dd HH mm ss tH tL, the temperature (tH * 256 + tL) / 10 degrees Celsius
 * </pre>
 */
public class DeviceCommand {

    static final byte COMMAND = 0x5A;
    static final byte REPLY = (byte) 0xA5;

    public static byte[] a() {
        return new byte[]{COMMAND, 0x01};
    }

    /** The clock packet is the oximeter library's, under this library's header. */
    public static byte[] b() {
        byte[] command = com.contec.cms50dj_jar.DeviceCommand.b();
        command[0] = COMMAND;
        return command;
    }

    public static byte[] c() {
        return new byte[]{COMMAND, 0x03};
    }

    public static byte[] d() {
        return new byte[]{COMMAND, 0x04};
    }

    public static byte[] e() {
        return new byte[]{COMMAND, 0x05};
    }
}
