// Working replacement for Contec's CMS50DJ oximeter library (no registry serves it).
package com.contec.cms50dj_jar;

import java.util.Calendar;

/**
 * Working replacement for Contec's CMS50DJ oximeter library (no registry serves it), written from
 * SpoMsgTool: the commands the oximeter takes. The packets, defined here once:
 * <pre>
 * app -> oximeter: 0x7D code [payload]
 *   a() 0x01                      ask the device number
 *   b() 0x02 yy MM dd HH mm ss    set the clock to the phone's time
 *   c() 0x03                      ask the stored SpO2 records
 *   d() 0x04                      the records were received: end the transfer
 * oximeter -> app: 0x7E code [payload], one reply per read, status of DevicePackManager.a
 *   0x01 number...                the device number                  1
 *   0x02 r                        clock set (r 0) or not             2 / 3
 *   0x03 n record*n               n SpO2 records of 8 bytes          6, or 7 when bytes are missing
 *   0x04                          transfer finished                  5
 *   0x05 r                        pedometer set (r 0)                8
 *   anything else                                                    0
 * record: yy MM dd HH mm ss SpO2 pulse
 * </pre>
 */
public class DeviceCommand {

    static final byte COMMAND = 0x7D;
    static final byte REPLY = 0x7E;

    public static byte[] a() {
        return new byte[]{COMMAND, 0x01};
    }

    public static byte[] b() {
        Calendar now = Calendar.getInstance();
        return new byte[]{COMMAND, 0x02, (byte) (now.get(Calendar.YEAR) - 2000), (byte) (now.get(Calendar.MONTH) + 1),
                (byte) now.get(Calendar.DAY_OF_MONTH), (byte) now.get(Calendar.HOUR_OF_DAY),
                (byte) now.get(Calendar.MINUTE), (byte) now.get(Calendar.SECOND)};
    }

    public static byte[] c() {
        return new byte[]{COMMAND, 0x03};
    }

    public static byte[] d() {
        return new byte[]{COMMAND, 0x04};
    }
}
