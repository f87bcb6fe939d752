/*
 * Holds one scanned device together with its parsed advertisement and signal strength. The name
 * getters prefer the name carried in the advertisement and fall back to the system's cached device
 * name.
 */
package com.dravanex.qnble.scanner;

import android.bluetooth.BluetoothDevice;

/**
 * 扫描到的一个设备：系统设备、解析后的广播与信号强度
 */
public class ScanResult {

    private final BluetoothDevice device;
    private final ScanRecord scanRecord;
    private final int rssi;

    public ScanResult(BluetoothDevice device, ScanRecord scanRecord, int rssi) {
        this.device = device;
        this.scanRecord = scanRecord;
        this.rssi = rssi;
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    public ScanRecord getScanRecord() {
        return scanRecord;
    }

    public int getRssi() {
        return rssi;
    }

    public String getMac() {
        // The device must be non-null.
        return device.getAddress();
    }

    /**
     * 用于识别设备的名称：广播中的本地名称，广播没有时用系统缓存的设备名称
     */
    public String getLocalName() {
        String name = getTruthLocalName();
        // This can still be null when neither the advertisement nor the system has a name.
        return name != null ? name : device.getName();
    }

    /**
     * 广播中实际携带的本地名称，没有时为 null
     */
    public String getTruthLocalName() {
        return scanRecord == null ? null : scanRecord.getDeviceName();
    }
}
