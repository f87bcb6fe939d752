// Working replacement for Lefu's ppscalelibrary (served by no registry), own code written from its
// caller: a scale.
package com.peng.ppscalelibrary.BleManager.Model;

/**
 * A Lefu scale: its Bluetooth address and advertised name.
 */
public class BleDeviceModel {
    public final String deviceMac;
    public final String deviceName;

    public BleDeviceModel(String deviceMac, String deviceName) {
        this.deviceMac = deviceMac;
        this.deviceName = deviceName;
    }
}
