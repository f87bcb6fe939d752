/*
 * Holds a stored measurement set through its setters. generateScaleData packs the weight, time and
 * both resistances into BleScaleData and attaches the user as a BleUser. It then lets
 * ScaleMeasuredBean.generate compute the body composition and converts the result into a
 * QNScaleData.
 */
package com.qn.device.out;

import com.dravanex.scale.model.BleScaleData;
import com.dravanex.scale.model.ScaleMeasuredBean;

import java.util.Date;

/**
 * 秤上存储的（或由 hmac 校验过的）一次测量，配上用户后生成 QNScaleData
 */
public class QNScaleStoreData {

    private QNUser user;
    private QNBleDevice bleDevice;
    private double weight;
    /**
     * Defaults to the creation time, so data built without setMeasureTime is dated when the object
     * was made.
     */
    private Date measureTime = new Date();
    private int resistance50;
    private int resistance500;
    private int heartRate;

    /**
     * 按用户计算身体成分；没有用户时只有体重
     */
    public QNScaleData generateScaleData() {
        ScaleMeasuredBean bean = new ScaleMeasuredBean();
        // A null device gives a null mac and a model type of 0. The flag after the two resistances
        // is true only when resistance50 is positive, so a value of 0 gives false.
        bean.setData(BleScaleData.create(bleDevice == null ? null : bleDevice.getMac(), weight, measureTime,
                resistance50, resistance500, resistance50 > 0, bleDevice == null ? 0 : bleDevice.getModelType()));
        // toBleUser is called on the user itself. It returns null for a gender other than "male"
        // or "female", so such a user reaches the calculation the same way as no user at all.
        bean.setUser(user == null ? null : user.toBleUser(user));
        return new QNScaleData().convertData(bleDevice, bean.generate().getData(), user);
    }

    public QNUser getUser() {
        return user;
    }

    public void setUser(QNUser user) {
        this.user = user;
    }

    public QNBleDevice getBleDevice() {
        return bleDevice;
    }

    public void setBleDevice(QNBleDevice bleDevice) {
        this.bleDevice = bleDevice;
    }

    public double getWeight() {
        return weight;
    }

    public void setWeight(double weight) {
        this.weight = weight;
    }

    public Date getMeasureTime() {
        return measureTime;
    }

    public void setMeasureTime(Date measureTime) {
        this.measureTime = measureTime;
    }

    public int getResistance50() {
        return resistance50;
    }

    public void setResistance50(int resistance50) {
        this.resistance50 = resistance50;
    }

    public int getResistance500() {
        return resistance500;
    }

    public void setResistance500(int resistance500) {
        this.resistance500 = resistance500;
    }

    public int getHeartRate() {
        return heartRate;
    }

    public void setHeartRate(int heartRate) {
        this.heartRate = heartRate;
    }
}
