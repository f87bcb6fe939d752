/*
 * Parses raw BLE advertising bytes, read as a chain of length–type–data structures, into a local
 * name and a map from company id to manufacturer data, keeping the original bytes as well.
 */
package com.dravanex.qnble.scanner;

import android.util.SparseArray;

import java.nio.charset.StandardCharsets;

/**
 * 一条BLE广播的原始数据，按 AD 结构（长度、类型、数据）解析出本地名称与厂商数据
 */
public class ScanRecord {

    private static final int TYPE_SHORT_LOCAL_NAME = 0x08;
    private static final int TYPE_COMPLETE_LOCAL_NAME = 0x09;
    private static final int TYPE_MANUFACTURER_SPECIFIC_DATA = 0xFF;

    private final byte[] bytes;
    private final String deviceName;
    private final SparseArray<byte[]> manufacturerSpecificData;

    private ScanRecord(byte[] bytes, String deviceName, SparseArray<byte[]> manufacturerSpecificData) {
        this.bytes = bytes;
        this.deviceName = deviceName;
        this.manufacturerSpecificData = manufacturerSpecificData;
    }

    /**
     * 解析原始广播。厂商数据以前两个字节（小端）为厂商id，其余为数据；
     * 长度为 0 的结构表示后面是填充。bytes 为 null 或结构越界时返回 null。
     */
    public static ScanRecord parseFromBytes(byte[] bytes) {
        if (bytes == null) {
            return null;
        }
        String name = null;
        SparseArray<byte[]> manufacturerData = new SparseArray<>();
        int index = 0;
        while (index < bytes.length) {
            // The length byte counts the type byte plus the data, but not itself.
            int length = bytes[index] & 0xFF;
            if (length == 0) {
                break;
            }
            // index + length is the last byte of this structure and must lie inside the array. For
            // example, with 5 bytes, a length of 4 at index 0 ends at byte 4 and is accepted,
            // while a length of 5 would need byte 5 and makes the whole parse return null.
            if (index + length >= bytes.length) {
                return null;
            }
            int type = bytes[index + 1] & 0xFF;
            int dataStart = index + 2;
            // Minus the type byte.
            int dataLength = length - 1;
            switch (type) {
                case TYPE_SHORT_LOCAL_NAME:
                case TYPE_COMPLETE_LOCAL_NAME:
                    // A later name structure, short or complete, overwrites an earlier one. A
                    // structure with length 1 gives an empty name.
                    name = new String(bytes, dataStart, dataLength, StandardCharsets.UTF_8);
                    break;
                case TYPE_MANUFACTURER_SPECIFIC_DATA:
                    // Data shorter than the two-byte company id is skipped.
                    if (dataLength >= 2) {
                        // Little-endian: data bytes 0x34 0x12 give company id 0x1234.
                        int companyId = ((bytes[dataStart + 1] & 0xFF) << 8) | (bytes[dataStart] & 0xFF);
                        byte[] data = new byte[dataLength - 2];
                        System.arraycopy(bytes, dataStart + 2, data, 0, data.length);
                        // If the same company id appears twice, the later data replaces the
                        // earlier.
                        manufacturerData.put(companyId, data);
                    }
                    break;
                default:
                    break;
            }
            // Skips the length byte plus the length bytes it counts.
            index += length + 1;
        }
        return new ScanRecord(bytes, name, manufacturerData);
    }

    /** 原始广播数据 */
    public byte[] getBytes() {
        return bytes;
    }

    /** 广播中的本地名称，没有时为 null */
    public String getDeviceName() {
        return deviceName;
    }

    /** 厂商id 到厂商数据（不含厂商id）的映射，按厂商id排序 */
    public SparseArray<byte[]> getManufacturerSpecificData() {
        return manufacturerSpecificData;
    }
}
