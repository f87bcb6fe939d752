/*
 * Describes one scale found by a BLE scan, with its identity and capability flags. buildDevice
 * parses raw advertisement bytes and rejects anything that is not a recognised scale or that
 * ScaleScanUtils.isSupportedDevice turns down. It hands the rest to getBleDevice, which fills the
 * fields from the scan result according to ScaleBleUtils.checkScaleType and the advertised name.
 * setDeviceInfo fills identity from a model id and mac alone. Each of these builders mutates and
 * returns this same instance, and the Parcel constructor and writeToParcel must keep one field
 * order.
 */
package com.qn.device.out;

import android.bluetooth.BluetoothDevice;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.dravanex.qnble.scanner.ScanRecord;
import com.dravanex.qnble.scanner.ScanResult;
import com.dravanex.qnble.utils.QNLogUtils;
import com.dravanex.scale.utils.ScaleBleUtils;
import com.qn.device.util.ScaleModelTable;
import com.qn.device.util.ScaleScanUtils;

/**
 * 表示一个蓝牙设备
 */
public class QNBleDevice implements Parcelable {

    private String mac;                 ///< 蓝牙地址
    /**
     * The defaults "Scale", "0000" and deviceType 100 remain until a build method overwrites them.
     */
    private String name = "Scale";      ///< 设备型号
    private String modeId = "0000";     ///< 设备内部mode ID
    private String bluetoothName;       ///< 表示设备的蓝牙名称
    private int rssi;                   ///< RSSI 蓝牙广播信号强度，单位dBm
    private boolean screenOn;           ///< 是否开屏
    private boolean supportEightElectrodes;         ///< 是否支持八电极数据
    private int deviceType = 100;          ///< 设备类型
    private boolean supportWifi;
    private boolean supportSpecial;     //是否是特殊秤
    private boolean healthScale;
    private boolean supportBroadcast;
    private boolean supportBow;         //是否支持鞠躬
    private int modelType;              ///< 设备的modelType

    private int maxUserNum;         ///< 设备最大可保存用户个数
    private int registeredUserNum;  ///< 设备已存在用户个数

    public QNBleDevice() {
    }

    protected QNBleDevice(Parcel in) {
        mac = in.readString();
        name = in.readString();
        modeId = in.readString();
        bluetoothName = in.readString();
        rssi = in.readInt();
        screenOn = in.readByte() != 0;
        supportWifi = in.readByte() != 0;
        supportSpecial = in.readByte() != 0;
        supportBroadcast = in.readByte() != 0;
        maxUserNum = in.readInt();
        registeredUserNum = in.readInt();
        supportEightElectrodes = in.readByte() != 0;
        modelType = in.readInt();
        healthScale = in.readByte() != 0;
        supportBow = in.readByte() != 0;
        deviceType = in.readInt();
    }


    int getModelType() {
        return modelType;
    }

    /**
     * Returns null when the bytes cannot be parsed or the device fails the checks; the raw bytes
     * are logged as hex before the checks run.
     */
    QNBleDevice buildDevice(BluetoothDevice bluetoothDevice, int rssi, byte[] scanRecord) {
        ScanRecord parsedRecord = ScanRecord.parseFromBytes(scanRecord);
        if (parsedRecord == null) {
            QNLogUtils.logAndWrite("QNBleDevice", "buildDevice--scanRecord为null");
            return null;
        }

        QNLogUtils.logAndWrite("QNBleDevice", "buildDevice--广播数据：" + QNLogUtils.byte2hex(scanRecord));
        ScanResult scanResult = new ScanResult(bluetoothDevice, parsedRecord, rssi);

        /**
         * QN广播秤，一体机，及特殊设备，通过本地名字判断是可以区分的
         * 体脂秤的判断，是通过设备的内部model
         */
        boolean isQNDev = ScaleBleUtils.isQNScale(scanResult) || ScaleScanUtils.isHealthScale(scanResult) || ScaleScanUtils.isHeightWeightScale(scanResult);

        // A recognised scale is still rejected unless isSupportedDevice agrees, and that method
        // accepts any device when the model table's connectOtherFlag is 1.
        if (!isQNDev || !ScaleScanUtils.isSupportedDevice(scanResult)) {
            QNLogUtils.logAndWrite("QNBleDevice", "buildDevice--scanRecord不是SDK匹配的设备");

            return null;
        }

        return getBleDevice(scanResult);
    }

    /**
     * 根据内部型号和蓝牙地址设置设备信息
     */
    protected QNBleDevice setDeviceInfo(String modelId, String mac) {
        // No scan is involved, so the Bluetooth name is set to the model table name; capability
        // flags, rssi and deviceType are left as they are.
        this.mac = mac;
        this.modeId = modelId;
        this.name = ScaleModelTable.lookup(modelId).getName();
        this.bluetoothName = ScaleModelTable.lookup(this.modeId).getName();
        this.modelType = ScaleModelTable.lookup(this.modeId).getModelType();
        return this;
    }

    boolean isSupportSpecial() {
        return supportSpecial;
    }

    boolean isBroadcast() {
        return supportBroadcast;
    }


    boolean isHealthScale() {
        return healthScale;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    boolean isSupportBow() {
        return supportBow;
    }

    /**
     * Fields are not reset first, so flags set by an earlier call on the same instance, such as
     * supportSpecial, healthScale, maxUserNum or supportBow, survive unless the chosen branch
     * overwrites them.
     */
    public QNBleDevice getBleDevice(ScanResult scanResult) {
        mac = scanResult.getMac();
        // A scale whose local name is Health Scale gets a fixed model id instead of the one
        // decoded from manufacturer data.
        modeId = ScaleScanUtils.isHealthScale(scanResult) ? "0334" : ScaleBleUtils.decodeInternalModel(scanResult);
        name = ScaleModelTable.lookup(modeId).getName();
        bluetoothName = scanResult.getDevice().getName() == null ? scanResult.getTruthLocalName() : scanResult.getDevice().getName();
        rssi = scanResult.getRssi();
        screenOn = ScaleBleUtils.decodeState(scanResult.getScanRecord());
        modelType = ScaleModelTable.lookup(modeId).getModelType();

        // The scan type picks the device type. Types 120 and 121 both give deviceType 120 and
        // differ only in supportBroadcast; 123 gives 130; 124 gives 100 with supportSpecial; 131
        // gives 140 with user counts; any other type gives 100.
        int type = ScaleBleUtils.checkScaleType(scanResult);

        if (type == 120) {
            deviceType = 120;
            supportWifi = false;
            supportBroadcast = false;
        } else if (type == 121) {
            deviceType = 120;
            supportWifi = false;
            supportBroadcast = true;
        } else if (type == 123) {
            deviceType = 130;
            supportWifi = false;
            supportBroadcast = false;
        } else if (type == 124) {
            deviceType = 100;
            supportSpecial = true;
            supportWifi = false;
            supportBroadcast = true;
        } else if (type == 131) {
            deviceType = 140;//多人称
            supportWifi = true;
            supportBroadcast = true;
            // A reported total of 0 becomes 8 users; any other total is used as reported.
            maxUserNum = (ScaleBleUtils.getWSPTotalNumber(scanResult) == 0 ? 8 : ScaleBleUtils.getWSPTotalNumber(scanResult));///< 设备最大可保存用户个数
            registeredUserNum = ScaleBleUtils.getWSPRegisterNumber(scanResult);///< 设备已存在用户个数
            supportBow = ScaleBleUtils.isWspSupportBow(scanResult);
            supportEightElectrodes = ScaleBleUtils.isWspSupportEight(scanResult);
        } else {
            deviceType = 100;
            // In this branch Wi-Fi support is set only when the type is 130.
            supportWifi = (type == 130);
            supportBroadcast = true;
            healthScale = ScaleScanUtils.isHealthScale(scanResult);
        }


        // Runs after the type switch, so a device named QN-HS overrides deviceType and the Wi-Fi
        // and broadcast flags from any branch, and takes its model id from the first two
        // manufacturer bytes. The name and modelType keep the values looked up from the earlier
        // model id.
        if ((!TextUtils.isEmpty(bluetoothName)) && bluetoothName.equals("QN-HS")) {
            // 一体机设备
            deviceType = 160;
            modeId = ScaleScanUtils.getManufacturerCode(scanResult);
            supportWifi = true;
            supportBroadcast = false;
        }

        return this;

    }


    ///////////////////////////////////////////////////////////////////////////
    // provide function
    ///////////////////////////////////////////////////////////////////////////

    /**
     * 获取设备的蓝牙名称
     */
    public String getBluetoothName() {
        return bluetoothName;
    }

    /**
     * 获取设备类型
     */
    public int getDeviceType() {
        return deviceType;
    }

    /**
     * 获取设备蓝牙地址
     */
    public String getMac() {
        return mac;
    }

    /**
     * 获取设备最大可保存用户个数
     */
    public int getMaxUserNum() {
        return maxUserNum;
    }

    /**
     * 获取设备的内部型号
     */
    public String getModeId() {
        return modeId;
    }

    /**
     * 获取设备型号
     */
    public String getName() {
        return name;
    }

    /**
     * 获取当前已保存的用户个数
     */
    public int getRegisteredUserNum() {
        return registeredUserNum;
    }

    /**
     * 获取设备广播信号
     */
    public int getRssi() {
        return rssi;
    }

    /**
     * 判断设备是否开屏
     */
    public boolean isScreenOn() {
        return screenOn;
    }

    /**
     * 是否支持八电极
     */
    public boolean isSupportEightElectrodes() {
        return supportEightElectrodes;
    }

    /**
     * 判断设备是否支持连接Wi-Fi
     */
    public boolean isSupportWifi() {
        return supportWifi;
    }

    /**
     * 设置最大用户数
     */
    public void setMaxUserNum(int maxUserNum) {
        this.maxUserNum = maxUserNum;
    }

    /**
     * 设置已注册用户数
     */
    public void setRegisteredUserNum(int registeredUserNum) {
        this.registeredUserNum = registeredUserNum;
    }

    /**
     * 设置是否支持八电极
     */
    public void setSupportEightElectrodes(boolean supportEightElectrodes) {
        this.supportEightElectrodes = supportEightElectrodes;
    }

    /**
     * Write order must mirror the Parcel constructor field for field, for example
     * supportEightElectrodes after registeredUserNum and deviceType last.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.mac);
        dest.writeString(this.name);
        dest.writeString(this.modeId);
        dest.writeString(this.bluetoothName);
        dest.writeInt(this.rssi);
        dest.writeByte(this.screenOn ? (byte) 1 : (byte) 0);
        dest.writeByte(this.supportWifi ? (byte) 1 : (byte) 0);
        dest.writeByte(this.supportSpecial ? (byte) 1 : (byte) 0);
        dest.writeByte(this.supportBroadcast ? (byte) 1 : (byte) 0);
        dest.writeInt(this.maxUserNum);
        dest.writeInt(this.registeredUserNum);
        dest.writeByte(this.supportEightElectrodes ? (byte) 1 : (byte) 0);
        dest.writeInt(this.modelType);
        dest.writeByte(this.healthScale ? (byte) 1 : (byte) 0);
        dest.writeByte(this.supportBow ? (byte) 1 : (byte) 0);
        dest.writeInt(this.deviceType);

    }

    public static final Creator<QNBleDevice> CREATOR = new Creator<QNBleDevice>() {
        @Override
        public QNBleDevice createFromParcel(Parcel in) {
            return new QNBleDevice(in);
        }

        @Override
        public QNBleDevice[] newArray(int size) {
            return new QNBleDevice[size];
        }
    };
}
