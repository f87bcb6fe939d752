/*
 * Callbacks for one device's readings and status, each given that device; DataReceiver calls every
 * one of them except onScaleEventChange.
 */
package com.qn.device.listener;

import com.qn.device.out.QNBleDevice;
import com.qn.device.out.QNScaleData;
import com.qn.device.out.QNScaleStoreData;

import java.util.List;

/**
 * 测量数据与秤的状态
 */
public interface QNScaleDataListener {
    /** 实时（不稳定）体重，单位kg */
    void onGetUnsteadyWeight(QNBleDevice device, double weight);

    void onGetScaleData(QNBleDevice device, QNScaleData data);

    void onGetStoredScale(QNBleDevice device, List<QNScaleStoreData> storedDataList);

    /** 电量 */
    void onGetElectric(QNBleDevice device, int electric);

    /**
     * DataReceiver passes the connection-state extra, or 0 if it is missing; WSP sessions send 6,
     * 7, 9 and 0.
     */
    void onScaleStateChange(QNBleDevice device, int state);

    void onScaleEventChange(QNBleDevice device, int event);
}
