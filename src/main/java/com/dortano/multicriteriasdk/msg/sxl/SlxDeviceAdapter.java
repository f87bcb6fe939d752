/*
 * Describes a BLE device for the center manager and decodes its notifications into lipid and
 * glucose results. The adapter reports service UUID ffb0 and notify UUID ffb2. decodeNotification
 * passes each notification to decodePacket, which feeds it byte by byte into an SN_ReceiveLib
 * built with this adapter. decodeFrame parses a whole frame into a SnDataCardioCbek, and
 * formatResult turns each group's flag and value bytes into text.
 */
package com.dortano.multicriteriasdk.msg.sxl;

import com.dortano.multicriteriasdk.bean.DeviceDetectionData;
import com.dortano.multicriteriasdk.bean.SnDataCardioCbek;
import com.dortano.multicriteriasdk.blebooth.BleCenterManager;
import com.dortano.multicriteriasdk.blebooth.DefaultDeviceAdapter;
import com.dortano.multicriteriasdk.entity.SNDevice;
import com.dortano.multicriteriasdk.msg.SN_ReceiveLib;
import com.dortano.multicriteriasdk.utils.ByteUtil;
import com.dortano.multicriteriasdk.utils.TimerHelper;

import java.util.UUID;

public class SlxDeviceAdapter extends DefaultDeviceAdapter {

    private static final String logTag = "SlxDeviceAdapter";

    /**
     * One instance per adapter; decodePacket feeds it every notified byte.
     */
    SN_ReceiveLib receiveLib;

    private SNDevice device;

    public SlxDeviceAdapter(BleCenterManager centerManager, SNDevice device) {
        super(centerManager);
        this.device = device;
        receiveLib = new SN_ReceiveLib(this);
    }

    @Override
    public UUID[] getServiceUuids() {
        return new UUID[]{UUID.fromString("0000ffb0-0000-1000-8000-00805f9b34fb")};
    }

    @Override
    public UUID[] getNotifyUuids() {
        return new UUID[]{UUID.fromString("0000ffb2-0000-1000-8000-00805f9b34fb")};
    }

    @Override
    public Object decodeNotification(UUID charUuid, byte[] resp) {
        return decodePacket(charUuid, resp);
    }

    public DeviceDetectionData decodePacket(UUID charUuid, byte[] resp) {
        DeviceDetectionData data = null;
        // Bytes go in one at a time; if one notification completes several results, only the last
        // non-null one is returned, and null if none.
        for (byte c : resp) {
            DeviceDetectionData d = receiveLib.addByte(c);
            if (d != null)
                data = d;
        }
        return data;
    }

    @Override
    public DeviceDetectionData decodeFrame(byte[] fullProtocol) {
        DeviceDetectionData data = new DeviceDetectionData();

        SnDataCardioCbek snDataCardioCbek = new SnDataCardioCbek();

        data.setSnDataCardioCbek(snDataCardioCbek);

        // Layout as read here: byte 0 is the data length, byte 3 the command, and data starts at
        // byte 4; any command other than 0x04 or 0x0e yields null.
        byte cmd = fullProtocol[3];
        if (cmd == 0x04 || cmd == 0x0e) {
            int dataLen = fullProtocol[0] & 0xff;
            byte[] dataC = new byte[dataLen];
            byte[] headData = new byte[6];


            // The frame must hold at least 4 + dataLen bytes, and dataLen must be at least 7 for
            // dataC[6] to exist, or an ArrayIndexOutOfBoundsException is thrown.
            System.arraycopy(fullProtocol, 4, dataC, 0, dataLen);
            System.arraycopy(dataC, 0, headData, 0, 6);


            byte orderNumH = dataC[0];
            byte orderNumL = dataC[1];
            byte ver = dataC[2];
            byte testType = dataC[3];
            byte devType = dataC[4];

            byte appType = dataC[5];

            // dataC[6] is frame byte 10; & 0xff reads it unsigned, so the count is from 0 to 255.
            int totalGroup = dataC[6] & 0xff;

            byte[] groupData = new byte[10];

            for (int i = 0; i < totalGroup; i++) {
                // Group i spans frame bytes 11 + 10*i through 20 + 10*i and is read from the frame
                // itself, not from dataC; two groups need a 31-byte frame. Each copy overwrites
                // all 10 bytes of the reused buffer.
                System.arraycopy(fullProtocol, 11 + i * 10, groupData, 0, 10);
                // Built by ByteUtil.toUnsignedShort from group bytes 1 and 0; it picks the setter
                // in the switch below.
                int testItem = ByteUtil.toUnsignedShort(groupData[1], groupData[0]);

                // The high nibble of group byte 4 is passed to SN_ReceiveLib.formatValue together with the
                // two value bytes.
                int decimals = (groupData[4] & 0xF0) >> 4;

                // Masking with 0xff keeps both value bytes unsigned before formatting.
                int valueH = groupData[2] & 0xff;
                int valueL = groupData[3] & 0xff;

                // Both timestamps are reset for every group, so they hold the parse time rather
                // than any time carried in the frame.
                snDataCardioCbek.setTestTime(TimerHelper.getNowSystemTimeToMinute());

                // The top two bits of group byte 8 pick the prefix in formatResult; for example
                // 0x85 & 0xC0 = 0x80, shifted right by 6 gives 2, so the value gets "<".
                int siga = (groupData[8] & 0xc0) >> 6;

                data.setCreateTime(TimerHelper.getNowSystemTimeToMinute());

                String resultStr = formatResult(siga, valueH, valueL, testItem, decimals);
                switch (testItem) {
                    case 0:
                        //血糖
                        resultStr = ">33.3".equals(resultStr) ? "H" : resultStr;
                        resultStr = "<1.1".equals(resultStr) ? "L" : resultStr;
                        snDataCardioCbek.setGlucose(String.valueOf(resultStr));
                        break;
                    case 3:
                        //总胆固醇
                        snDataCardioCbek.setValueChol(String.valueOf(resultStr));
                        break;
                    case 4:
                        //高密度脂蛋白胆固醇
                        snDataCardioCbek.setValueHdlChol(String.valueOf(resultStr));
                        break;
                    case 5:
                        //甘油三酯
                        snDataCardioCbek.setValueTrig(String.valueOf(resultStr));
                        break;
                    case 6:
                        //低密度脂蛋白胆固醇(LDL-C)
                        snDataCardioCbek.setValueCalcLdl(String.valueOf(resultStr));
                        break;
                    case 7:
                        //非高密度脂蛋白胆固醇(Non-HDL-C)
                        snDataCardioCbek.setNonHdlc(String.valueOf(resultStr));
                        break;
                    case 8:
                        //胆固醇高密度脂蛋白胆固醇比值
                        snDataCardioCbek.setValueTcHdl(String.valueOf(resultStr));
                        break;
                    case 9:
                        //低密度脂蛋白胆固醇/高密度脂蛋白胆固醇比值（LDL-C/HDL-C）
                        snDataCardioCbek.setLdlcHdlc(String.valueOf(resultStr));
                        break;
                    // Item codes 1, 2 and anything above 9 are skipped, so their fields stay
                    // unset.
                    default:
                        break;
                }
            }
        } else {
            return null;
        }
        return data;
    }


    /**
     * siga 1 and 2 put ">" and "<" before the value from SN_ReceiveLib.formatValue, 3 gives the
     * bare value, and 0 gives "----" only for items 6 to 9. Every other case returns null; for
     * example siga 1 with a value text of "33.3" gives ">33.3".
     */
    private String formatResult(int siga, int valueH, int valueL, int testItem, int decimals) {
        String str = null;
        switch (siga) {
            case 0:
                if (6 <= testItem && testItem <= 9) {
                    str = "----";
                }
                break;
            case 1:
                str = ">" + SN_ReceiveLib.formatValue(valueH, valueL, decimals);
                break;
            case 2:
                str = "<" + SN_ReceiveLib.formatValue(valueH, valueL, decimals);
                break;
            case 3:
                str = SN_ReceiveLib.formatValue(valueH, valueL, decimals);
                break;
            default:
                break;
        }
        return str;
    }

    @Override
    public void sendCommand(Object obj) {

    }

    @Override
    public UUID[] getWriteUuids() {
        return null;
    }

}
