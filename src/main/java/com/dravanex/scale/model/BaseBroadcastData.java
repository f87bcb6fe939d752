/*
 * Decodes one broadcast advertisement from a body scale or a kitchen scale into a flat set of
 * readings. The static buildData is the only entry point: it checks the first byte against the
 * requested type, enforces that type's minimum length, then reads fixed offsets for that layout.
 * Each parsed object is filled once and then only read through getters. Fields that a layout does
 * not carry keep their Java defaults (0, false, null), so readers must know which type produced
 * the object.
 */
package com.dravanex.scale.model;

import com.dravanex.scale.utils.ConvertUtils;

import java.util.Date;

/**
 * 广播秤与厨房秤的一包广播（第一个厂商数据，不含两字节厂商id，[0..3] 见 ScaleBleUtils）。
 * 多字节数值为大端。
 * <pre>
 * 121 广播秤（120 同样格式，BroadcastLegacyDecoder 直接读这些位置），17 字节：
 *   [4] 测量码（每次新的稳定读数加一）  [5..6] 体重 ×100，kg  [7] 阻抗 ÷10，Ω
 *   [8] 蓝牙版本  [9] 秤版本
 *   [10] bit0 稳定，bit1..2 单位（广播单位码：1 kg，2 lb，3 斤；0 为 kg），bit3 广播设备类型
 * 124 一对一（QS1）广播秤，21 字节：
 *   [4] 测量码  [5..6] 体重 ×100，kg  [7..8] 阻抗，Ω  [9] 蓝牙版本  [10] 秤版本
 *   [11] bit0 稳定，bit1 存储数据，bit2 支持 st 单位，bit4..6 单位（广播单位码，4 为 st）
 *   [12..14] 绑定手机的 MAC 后三字节（倒序，即 AA:BB:CC:DD:EE:FF 为 FF EE DD），FF FF FF 为未绑定
 *   [15] 本条存储数据的序号（从 1 起，0 为没有）  [16] 还要发送的存储数据条数（含本条，最后一条为 1）
 *   [17..20] 存储数据的测量时间，1970 年起的秒数
 * 123 厨房秤，11 字节；125 一对一厨房秤，14 字节：
 *   [4] 单位（厨房秤自己的单位码）  [5..6] 重量 ×10，g  [7] 秤版本
 *   [10] bit0 稳定，bit1 去皮，bit2 负值（重量为绝对值），bit3 超载，bit4 广播设备类型
 *   [11..13]（125）绑定手机的 MAC 后三字节，同 124
 * </pre>
 */
public class BaseBroadcastData {

    /**
     * Wrapping byte counter. A change in its value marks a new stable reading, so callers can tell
     * a repeated packet from a new measurement.
     */
    private int measureCode;
    private double weight;
    private int resistanceValue;
    private int unitType;
    private boolean steady;
    private int bleVersion;
    private int scaleVersion;
    /**
     * Set only by type 124. The two counters and measureDate that follow belong to the same
     * stored-record feature.
     */
    private boolean storeData;
    private boolean supportStUnit;
    /**
     * Set only by types 124 and 125 and null otherwise. Holds six hex digits taken from three
     * bytes in packet order.
     */
    private String appMac;
    private int currentSendStoreDataCount;
    private int totalStoreDataCount;
    /**
     * Only type 124 fills this. Other types leave it null.
     */
    private Date measureDate;
    /**
     * The peel, negative and overload flags come only from kitchen types 123 and 125.
     */
    private boolean peel;
    private boolean negative;
    private boolean overload;

    /**
     * 按类型（121、124、123、125）解析一包广播；121 也接受 120 的广播。
     * bytes 为 null、类型不符或长度不够时返回 null
     */
    public static BaseBroadcastData buildData(byte[] bytes, int type) {
        // A null array or one shorter than 4 bytes is rejected before bytes[0] is read.
        if (bytes == null || bytes.length < 4) {
            return null;
        }
        int packetType = bytes[0] & 0xFF;
        // A 120 packet is accepted under type 121 because the two share one layout. It is not
        // accepted under any other requested type.
        boolean typeMatched = packetType == type || (type == 121 && packetType == 120);
        // Each type has its own minimum length, so every later index read is within bounds. Extra
        // trailing bytes are allowed and ignored.
        if (!typeMatched || bytes.length < lengthOf(type)) {
            return null;
        }
        BaseBroadcastData data = new BaseBroadcastData();
        if (type == 121) {
            data.measureCode = bytes[4] & 0xFF;
            data.weight = ConvertUtils.bytes2Int(bytes[5], bytes[6]) / 100.0;
            // A single byte can only hold 0..255, so the scale sends impedance divided by 10. For
            // example, 0x32 (50) becomes 500 Ω.
            data.resistanceValue = (bytes[7] & 0xFF) * 10;
            data.bleVersion = bytes[8] & 0xFF;
            data.scaleVersion = bytes[9] & 0xFF;
            data.steady = (bytes[10] & 0x01) != 0;
            // Bits 1..2 are masked out. A code of 0 is raised to 1, so 0 and 1 both mean kg. For
            // example, status 0x05 gives unit (0x05 >> 1) & 3 = 2.
            data.unitType = Math.max(1, (bytes[10] >> 1) & 0x03);
        } else if (type == 124) {
            data.measureCode = bytes[4] & 0xFF;
            data.weight = ConvertUtils.bytes2Int(bytes[5], bytes[6]) / 100.0;
            data.resistanceValue = ConvertUtils.bytes2Int(bytes[7], bytes[8]);
            data.bleVersion = bytes[9] & 0xFF;
            data.scaleVersion = bytes[10] & 0xFF;
            data.steady = (bytes[11] & 0x01) != 0;
            data.storeData = (bytes[11] & 0x02) != 0;
            data.supportStUnit = (bytes[11] & 0x04) != 0;
            // The unit field here is three bits (4..6) so that code 4 (st) fits. As for type 121,
            // a 0 becomes 1.
            data.unitType = Math.max(1, (bytes[11] >> 4) & 0x07);
            // Formatter adds 256 to a negative Byte under %X, so 0xFF prints as "FF", not as a
            // sign-extended int. An unbound scale gives "FFFFFF".
            data.appMac = String.format("%02X%02X%02X", bytes[12], bytes[13], bytes[14]);
            data.currentSendStoreDataCount = bytes[15] & 0xFF;
            data.totalStoreDataCount = bytes[16] & 0xFF;
            // The high pair is cast to long before the 16-bit shift, so the 32-bit seconds value
            // cannot overflow int. It is then multiplied by 1000 because Date takes milliseconds.
            long seconds = ((long) ConvertUtils.bytes2Int(bytes[17], bytes[18]) << 16)
                    | ConvertUtils.bytes2Int(bytes[19], bytes[20]);
            data.measureDate = new Date(seconds * 1000);
        } else if (type == 123 || type == 125) {
            data.unitType = bytes[4] & 0xFF;
            // Kitchen weight arrives in tenths of a gram, so dividing by 10000 gives kg. For
            // example, 1000 raw is 100 g, which is 0.1 kg.
            data.weight = ConvertUtils.bytes2Int(bytes[5], bytes[6]) / 10000.0;
            data.scaleVersion = bytes[7] & 0xFF;
            data.steady = (bytes[10] & 0x01) != 0;
            data.peel = (bytes[10] & 0x02) != 0;
            data.negative = (bytes[10] & 0x04) != 0;
            data.overload = (bytes[10] & 0x08) != 0;
            if (type == 125) {
                // Type 125 adds the bound-phone bytes after the status byte. For type 123 appMac
                // stays null.
                data.appMac = String.format("%02X%02X%02X", bytes[11], bytes[12], bytes[13]);
            }
        } else {
            // Reached only when the requested type is none of the four, after the length check has
            // already used the default length.
            return null;
        }
        return data;
    }

    /**
     * Minimum packet lengths per type. The default of 11 covers type 123 and also any unknown
     * type, which buildData then rejects.
     */
    private static int lengthOf(int type) {
        switch (type) {
            case 121:
                return 17;
            case 124:
                return 21;
            case 125:
                return 14;
            default:
                return 11;
        }
    }

    /** 体重（厨房秤为重量），kg */
    public double getWeight() {
        return weight;
    }

    /** 广播单位码，厨房秤为其自己的单位码 */
    public int getUnitType() {
        return unitType;
    }

    public boolean isSteady() {
        return steady;
    }

    public int getMeasureCode() {
        return measureCode;
    }

    /** 阻抗，Ω */
    public int getResistanceValue() {
        return resistanceValue;
    }

    /** 秤上绑定手机的 MAC 后三字节（倒序），如 "FFEEDD"；"FFFFFF" 为未绑定 */
    public String getAppMac() {
        return appMac;
    }

    public boolean isStoreData() {
        return storeData;
    }

    public int getCurrentSendStoreDataCount() {
        return currentSendStoreDataCount;
    }

    public int getTotalStoreDataCount() {
        return totalStoreDataCount;
    }

    /** 存储数据的测量时间（秤的时钟） */
    public Date getMeasureDate() {
        return measureDate;
    }

    public int getBleVersion() {
        return bleVersion;
    }

    public int getScaleVersion() {
        return scaleVersion;
    }

    public boolean isPeel() {
        return peel;
    }

    public boolean isNegative() {
        return negative;
    }

    public boolean isOverload() {
        return overload;
    }

    public boolean isSupportStUnit() {
        return supportStUnit;
    }
}
