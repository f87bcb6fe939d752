/*
 * Holds one kitchen-scale advertisement. buildData first copies the device identity from a scan
 * result: the mac, the model name looked up from the decoded internal model code, the Bluetooth
 * name and the signal strength. It then decodes the first manufacturer-specific data block, using
 * the scale type, into the reading fields that the getters expose.
 */
package com.qn.device.out;

import com.dravanex.qnble.scanner.ScanResult;
import com.dravanex.scale.model.BaseBroadcastData;
import com.dravanex.scale.utils.ScaleBleUtils;
import com.qn.device.util.ScaleModelTable;

/**
 * 厨房秤（123，一对一厨房秤 125）的一条广播：设备信息与其中的读数
 */
public class QNBleKitchenDevice {
    private String mac;
    private String name; // 秤的型号
    private String modeId; // 内部型号
    private String bluetoothName;
    private int rssi;
    private int unit; // 厨房秤的单位码
    private double weight; // 重量，kg
    private boolean steady;
    private boolean peel;
    private boolean negative;
    private boolean overload;

    /**
     * 由扫描结果填入设备信息，广播是厨房秤的读数时一并填入读数
     */
    public void buildData(ScanResult scanResult) {
        mac = scanResult.getMac();
        modeId = ScaleBleUtils.decodeInternalModel(scanResult);
        name = ScaleModelTable.lookup(modeId).getName();
        // The device's own name is used; the advertised local name is used only when the device
        // reports none.
        bluetoothName = scanResult.getDevice().getName() == null ? scanResult.getTruthLocalName() : scanResult.getDevice().getName();
        rssi = scanResult.getRssi();
        BaseBroadcastData data = BaseBroadcastData.buildData(
                scanResult.getScanRecord().getManufacturerSpecificData().valueAt(0), ScaleBleUtils.checkScaleType(scanResult));
        // When decoding yields nothing, the reading fields are left untouched, so only the
        // identity fields are refreshed. On a fresh object they stay at zero and false.
        if (data == null) {
            return;
        }
        unit = data.getUnitType();
        weight = data.getWeight();
        steady = data.isSteady();
        peel = data.isPeel();
        negative = data.isNegative();
        overload = data.isOverload();
    }

    public String getMac() {
        return mac;
    }

    public String getName() {
        return name;
    }

    public String getModeId() {
        return modeId;
    }

    public String getBluetoothName() {
        return bluetoothName;
    }

    public int getRSSI() {
        return rssi;
    }

    public int getUnit() {
        return unit;
    }

    public double getWeight() {
        return weight;
    }

    public boolean isSteady() {
        return steady;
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
}
