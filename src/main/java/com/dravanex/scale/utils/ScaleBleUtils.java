/*
 * Reads a QN scale's type, state bits, internal model and WSP user counts from the first
 * manufacturer-specific data block of a BLE scan. firstData picks that block and requires 4 bytes,
 * and qnData also requires byte 0 to be a listed type. Every public reader goes through one of
 * them, so an advertisement that does not fit yields 0, false or "0000" instead of throwing.
 * decodeInternalModel alone uses firstData, so it also reads blocks whose byte 0 is not a listed
 * type.
 */
package com.dravanex.scale.utils;

import android.util.SparseArray;

import com.dravanex.qnble.scanner.ScanRecord;
import com.dravanex.qnble.scanner.ScanResult;

/**
 * 解析QN秤广播中的厂商数据（第一个厂商数据，不含两字节厂商id）：
 * <pre>
 * [0]    秤类型：100 蓝牙体脂秤，120/121 广播秤，123 厨房秤，124 特殊（一对一广播）秤，
 *        125 一对一厨房秤，130 WiFi 体脂秤，131 WSP 双模秤
 * [1]    状态位：bit0 亮屏，bit1 支持鞠躬（WSP），bit2 支持八电极（WSP）
 * [2..3] 内部型号，大端，以四位十六进制表示，如 0x03 0x34 为 "0334"
 * [4]    WSP 秤：高四位为最多可存用户数，低四位为已注册用户数；其他类型从此起为各自的测量数据
 * </pre>
 * 至少 4 字节且类型在上面列出的厂商数据才是QN格式。身高一体机（QN-HS）的 [0..1] 为厂商代码，
 * [2..3] 同样是内部型号。
 */
public class ScaleBleUtils {

    /**
     * The type byte values qnData accepts; any other value makes the advertisement non-QN.
     */
    private static final int[] SCALE_TYPES = {100, 120, 121, 123, 124, 125, 130, 131};

    /**
     * 第一个至少 4 字节的厂商数据，没有时为 null
     */
    private static byte[] firstData(ScanRecord record) {
        SparseArray<byte[]> data = record == null ? null : record.getManufacturerSpecificData();
        if (data == null || data.size() == 0) {
            return null;
        }
        // SparseArray keeps its keys sorted, so valueAt(0) is the block with the lowest
        // manufacturer id.
        byte[] bytes = data.valueAt(0);
        return bytes == null || bytes.length < 4 ? null : bytes;
    }

    /**
     * QN格式的厂商数据，不是时为 null
     */
    private static byte[] qnData(ScanRecord record) {
        byte[] bytes = firstData(record);
        if (bytes == null) {
            return null;
        }
        for (int type : SCALE_TYPES) {
            if ((bytes[0] & 0xFF) == type) {
                return bytes;
            }
        }
        return null;
    }

    /**
     * 广播是否为QN格式
     */
    public static boolean isQNScale(ScanResult scanResult) {
        return qnData(scanResult.getScanRecord()) != null;
    }

    /**
     * 秤类型，不是QN格式时为 0
     */
    public static int checkScaleType(ScanResult scanResult) {
        byte[] data = qnData(scanResult.getScanRecord());
        return data == null ? 0 : data[0] & 0xFF;
    }

    /**
     * 内部型号（[2..3]，身高一体机等非QN格式的厂商数据也在此处），没有时为 "0000"
     */
    public static String decodeInternalModel(ScanResult scanResult) {
        byte[] data = firstData(scanResult.getScanRecord());
        return data == null ? "0000" : String.format("%02X%02X", data[2], data[3]);
    }

    /**
     * 秤是否亮屏
     */
    public static boolean decodeState(ScanRecord scanRecord) {
        byte[] data = qnData(scanRecord);
        return data != null && (data[1] & 0x01) != 0;
    }

    /**
     * WSP 秤最多可存的用户数，没有时为 0
     */
    public static int getWSPTotalNumber(ScanResult scanResult) {
        byte[] data = qnData(scanResult.getScanRecord());
        // With data[4] = 0x83 this gives 8; the & 0x0F drops the sign bits that >> carries over
        // from a negative byte.
        return data == null || data.length < 5 ? 0 : (data[4] >> 4) & 0x0F;
    }

    /**
     * WSP 秤已注册的用户数，没有时为 0
     */
    public static int getWSPRegisterNumber(ScanResult scanResult) {
        byte[] data = qnData(scanResult.getScanRecord());
        // The same byte 0x83 gives 3 registered users.
        return data == null || data.length < 5 ? 0 : data[4] & 0x0F;
    }

    public static boolean isWspSupportBow(ScanResult scanResult) {
        byte[] data = qnData(scanResult.getScanRecord());
        // Bit 1 of the state byte; false when the data is not QN.
        return data != null && (data[1] & 0x02) != 0;
    }

    public static boolean isWspSupportEight(ScanResult scanResult) {
        byte[] data = qnData(scanResult.getScanRecord());
        return data != null && (data[1] & 0x04) != 0;
    }
}
