/*
 * Holds one reading from a broadcast-only scale, filled from a single BLE scan result. buildData
 * copies the device identity from the scan and decodes the first manufacturer-specific data block
 * into unit, weight and completion state, writing the unit into the shared ConfigManager as it
 * goes. generateScaleData later combines a completed reading with a QNUser into QNScaleData.
 * syncUnit stores a new unit in ConfigManager and advertises it to the scale. Both report their
 * status through a QNResultCallback. buildData has to run first, since both calls rely on the
 * context, scan result, mac and model id it stores.
 */
package com.qn.device.out;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.dravanex.qnble.scanner.ScanRecord;
import com.dravanex.qnble.scanner.ScanResult;
import com.dravanex.qnble.utils.QNLogUtils;
import com.dravanex.scale.decoder.AdvertiseStatusCallback;
import com.dravanex.scale.decoder.utils.UnitTransform;
import com.dravanex.scale.measure.broadcast.QNAdvertiseManager;
import com.dravanex.scale.model.BaseBroadcastData;
import com.dravanex.scale.model.BleScaleData;
import com.dravanex.scale.model.BleUser;
import com.dravanex.scale.model.ScaleMeasuredBean;
import com.dravanex.scale.utils.ScaleBleUtils;
import com.qn.device.config.ConfigManager;
import com.qn.device.config.UnitConverter;
import com.qn.device.constant.CheckStatus;
import com.qn.device.constant.QNUnit;
import com.qn.device.listener.QNResultCallback;
import com.qn.device.util.ScaleModelTable;

import java.util.Date;

/**
 * A copy rebuilt from a Parcel carries only the fields writeToParcel writes, which exclude
 * context, scanResult and resistanceValue, so generateScaleData on such a copy returns null with
 * an error status.
 */
public class QNBleBroadcastDevice implements Parcelable {
    private Context context;
    private final String TAG = QNBleBroadcastDevice.class.getSimpleName();
    private String mac;// 表示设备的Mac地址
    private String name; // 称设备型号
    private String modeId; // 表示设备的内部型号
    private String bluetoothName; // 表示设备的蓝牙名称
    private int rssi; // 广播的信号强度，单位dBm
    /**
     * Set only by applyScanResult; generateScaleData refuses to run while it is null.
     */
    private ScanResult scanResult;
    /**
     * Boxed so it can stay null when the scan type is neither 120 nor 121; it is true only for
     * 121.
     */
    private Boolean supportUnitChange; // 是否支持该设备支持广播单位修改

    private int unit; // 单位

    private double weight; // 广播的体重数值
    private boolean complete; // 是否完成测量
    private int measureCode; // 测量码
    /**
     * Impedance from the last steady broadcast, later passed as the 50 resistance when scale data
     * is built.
     */
    private int resistanceValue;

    public QNBleBroadcastDevice() {

    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; changing one side without the
     * other shifts every later value.
     */
    protected QNBleBroadcastDevice(Parcel in) {
        mac = in.readString();
        name = in.readString();
        modeId = in.readString();
        bluetoothName = in.readString();
        rssi = in.readInt();
        supportUnitChange = (Boolean) in.readValue(Boolean.class.getClassLoader());
        unit = in.readInt();
        weight = in.readDouble();
        complete = in.readByte() != 0;
        measureCode = in.readInt();
    }

    /**
     * Expects the scan record to hold at least one manufacturer-specific entry, whose first value
     * is the payload. For a type other than 120 or 121, applyScanResult is skipped, so mac, name,
     * modeId and scanResult keep their previous values, but the payload is still parsed.
     */
    public void buildData(Context context, ScanResult scanResult) {
        this.context = context;
        ScanRecord scanRecord = scanResult.getScanRecord();
        byte[] bytes = scanRecord.getManufacturerSpecificData().valueAt(0);
        int type = ScaleBleUtils.checkScaleType(scanResult);
        if (type == 120) {
            this.applyScanResult(scanResult, false);
        } else if (type == 121) {
            this.applyScanResult(scanResult, true);
        }
        parseBroadcastData(bytes);
    }

    /**
     * The model name comes from ScaleModelTable by the decoded model id, and the Bluetooth name
     * falls back to the scan's true local name when the device reports none.
     */
    private void applyScanResult(ScanResult scanResult, boolean supportUnitChange) {
        this.scanResult = scanResult;
        mac = scanResult.getMac();
        modeId = ScaleBleUtils.decodeInternalModel(scanResult);
        name = ScaleModelTable.lookup(modeId).getName();
        bluetoothName = scanResult.getDevice().getName() == null ? scanResult.getTruthLocalName() : scanResult.getDevice().getName();
        rssi = scanResult.getRssi();
        this.supportUnitChange = supportUnitChange;
    }

    private void parseBroadcastData(byte[] bytes) {
        // The payload is decoded with the fixed type argument 121; a null result leaves every
        // reading field as it was.
        BaseBroadcastData parser = BaseBroadcastData.buildData(bytes, 121);
        if (parser == null) {
            return;
        }
        boolean hasMeasured = parser.isSteady();
        int unitType = parser.getUnitType();
        // The device unit code is converted to a QNUnit value, and a fresh QNConfig holding it
        // replaces the global ConfigManager config, so every parsed broadcast overwrites the
        // shared unit setting.
        unit = UnitConverter.fromDeviceUnit(unitType);
        QNConfig config = new QNConfig();
        config.setUnit(unit);
        ConfigManager.getInstance().setConfig(config);
        weight = parser.getWeight();
        // Only a steady reading refreshes measureCode and resistanceValue; an unsteady one clears
        // complete but leaves both at their last steady values.
        if (hasMeasured) {
            complete = true;
            measureCode = parser.getMeasureCode();
            resistanceValue = parser.getResistanceValue();
        } else {
            complete = false;
        }
    }

    /**
     * The same 50 resistance fills both the raw and true fields, and the method comes from the
     * model table entry for modeId.
     */
    private BleScaleData buildScaleData(double weightKg, long time, int resistance50, int resistance500, boolean hasMeasured) {
        BleScaleData data = new BleScaleData();
        data.setHasMeasured(hasMeasured);
        data.setWeight(weightKg);
        data.setMeasureTime(new Date(time));
        data.setResistance50(resistance50);
        data.setResistance500(resistance500);
        data.setTrueResistance50(resistance50);
        data.setTrueResistance500(resistance500);
        data.setMac(mac);
        data.setMethod(ScaleModelTable.lookup(modeId).getModelType());
        return data;
    }

    private ScaleMeasuredBean buildMeasuredBean(BleScaleData data, BleUser user) {
        ScaleMeasuredBean scaleMeasuredBean = new ScaleMeasuredBean();
        scaleMeasuredBean.setData(data);
        scaleMeasuredBean.setUser(user);
        return scaleMeasuredBean;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.mac);
        dest.writeString(this.name);
        dest.writeString(this.modeId);
        dest.writeString(this.bluetoothName);
        dest.writeInt(this.rssi);
        dest.writeValue(this.supportUnitChange);
        dest.writeInt(this.unit);
        dest.writeDouble(this.weight);
        dest.writeByte(this.complete ? (byte) 1 : (byte) 0);
        dest.writeInt(this.measureCode);
    }

    /**
     * 获取测量数据
     */
    public QNScaleData generateScaleData(QNUser user, QNResultCallback callback) {
        // Checks run in this order, each reporting its status and returning null: missing user,
        // incomplete measurement, then missing scan result.
        if (user == null) {
            callback.onResult(CheckStatus.ERROR_ILLEGAL_ARGUMENT.getCode(), CheckStatus.ERROR_ILLEGAL_ARGUMENT.getMsg());
            QNLogUtils.error(TAG, "generateScaleData(),QNUser为null");
            return null;
        }
        if (!complete) {
            callback.onResult(CheckStatus.ERROR_NOCOMPLETE_MEASURE.getCode(), CheckStatus.ERROR_NOCOMPLETE_MEASURE.getMsg());
            QNLogUtils.error(TAG, "generateScaleData(),未完成测量");
            return null;
        }
        if (scanResult == null) {
            callback.onResult(CheckStatus.ERROR_ILLEGAL_ARGUMENT.getCode(), CheckStatus.ERROR_ILLEGAL_ARGUMENT.getMsg());
            QNLogUtils.error(TAG, "generateScaleData(),scanResult未获取数据");
            return null;
        }
        // The timestamp is the current time rather than one from the broadcast; the 500 resistance
        // is passed as 0 and hasMeasured as false.
        BleScaleData data = buildScaleData(weight, System.currentTimeMillis(), resistanceValue, 0, false);
        ScaleMeasuredBean scaleMeasuredBean = buildMeasuredBean(data, user.toBleUser(user));
        // A new QNBleDevice filled from the stored scanResult supplies the device details, and
        // generate() on the bean yields the data that is converted for the user; OK is reported
        // only once this returns.
        QNScaleData scaleData = new QNScaleData().convertData(new QNBleDevice().getBleDevice(scanResult), scaleMeasuredBean.generate().getData(), user);
        callback.onResult(CheckStatus.OK.getCode(), CheckStatus.OK.getMsg());
        QNLogUtils.log(TAG, "generateScaleData(),数据生成成功");
        QNLogUtils.log(TAG, toString());
        return scaleData;
    }

    /**
     * 同步设备单位
     */
    public void syncUnit(int unit, QNResultCallback callback) {
        // Only the four weight units are accepted; anything else reports an illegal argument and
        // leaves the config unchanged.
        if (!(unit == QNUnit.WEIGHT_UNIT_KG || unit == QNUnit.WEIGHT_UNIT_LB || unit == QNUnit.WEIGHT_UNIT_JIN
                || unit == QNUnit.WEIGHT_UNIT_ST)) {
            callback.onResult(CheckStatus.ERROR_ILLEGAL_ARGUMENT.getCode(), CheckStatus.ERROR_ILLEGAL_ARGUMENT.getMsg());
            QNLogUtils.error(TAG, "syncUnit(),unit=" + unit);
            return;
        }
        // supportUnitChange stays null if buildData never matched type 120 or 121.
        if (!Boolean.TRUE.equals(supportUnitChange)) {
            callback.onResult(CheckStatus.ERROR_NOSUPPORT_MODIFY.getCode(), CheckStatus.ERROR_NOSUPPORT_MODIFY.getMsg());
            QNLogUtils.error(TAG, "不支持修改广播秤单位");
            return;
        }
        QNConfig config = new QNConfig();
        config.setUnit(UnitConverter.toDeviceUnit(unit));
        ConfigManager.getInstance().setConfig(config);
        // OK is reported before advertising starts, so it means the request was accepted; whether
        // the advertisement started is only logged by the callback.
        callback.onResult(CheckStatus.OK.getCode(), CheckStatus.OK.getMsg());
        QNAdvertiseManager
                .getInstance(new AdvertiseStatusCallback() {
                    @Override
                    public void onStartFailure() {
                        QNLogUtils.log(TAG, "AdvertiseStatusCallback()," + "设置失败");
                    }

                    @Override
                    public void onStartSuccess() {
                        QNLogUtils.log(TAG, "AdvertiseStatusCallback()," + "设置成功");
                    }
                })
                .advertise(context, mac, modeId, UnitTransform.bleToBroadcast(config.getUnit()));
        QNLogUtils.log(TAG, "syncUnit(),设置成功");
    }

    /**
     * 获取广播设备蓝牙名称
     */
    public String getBluetoothName() {
        return bluetoothName;
    }

    public String getMac() {
        return mac;
    }

    /**
     * 获取广播设备的测量码
     */
    public int getMeasureCode() {
        return measureCode;
    }

    /**
     * 获取广播设备的内部型号
     */
    public String getModeId() {
        return modeId;
    }

    /**
     * 获取广播设备的型号
     */
    public String getName() {
        return name;
    }

    /**
     * 获取广播信号量
     */
    public int getRSSI() {
        return rssi;
    }

    /**
     * 判断是否支持广播单位修改
     */
    public Boolean getSupportUnitChange() {
        return supportUnitChange;
    }

    /**
     * 获取广播数据单位
     */
    public int getUnit() {
        return unit;
    }

    /**
     * 获取广播中的体重
     */
    public double getWeight() {
        return weight;
    }

    /**
     * 判断是否完成测量
     */
    public boolean isComplete() {
        return complete;
    }

    @Override
    public String toString() {
        return "QNBleBroadcastDevice{" +
                ", mac='" + mac + '\'' +
                ", name='" + name + '\'' +
                ", modeId='" + modeId + '\'' +
                ", bluetoothName='" + bluetoothName + '\'' +
                ", RSSI=" + rssi +
                ", supportUnitChange=" + supportUnitChange +
                ", unit=" + unit +
                ", weight=" + weight +
                ", isComplete=" + complete +
                ", measureCode=" + measureCode +
                ", resistanceValue=" + resistanceValue +
                '}';
    }

    public static final Creator<QNBleBroadcastDevice> CREATOR = new Creator<QNBleBroadcastDevice>() {
        @Override
        public QNBleBroadcastDevice createFromParcel(Parcel in) {
            return new QNBleBroadcastDevice(in);
        }

        @Override
        public QNBleBroadcastDevice[] newArray(int size) {
            return new QNBleBroadcastDevice[size];
        }
    };
}
