package com.dortano.multicriteriasdk;

import com.dortano.multicriteriasdk.bean.DeviceDetectionData;
import com.dortano.multicriteriasdk.entity.BoothDeviceConnectState;
import com.dortano.multicriteriasdk.entity.SNDevice;

/**
 * Receives the readings and connection states of the connected devices, on the main thread.
 */
public interface SnCallBack {

    /** A device sent a reading. */
    void onDataComing(SNDevice snDevice, DeviceDetectionData deviceDetectionData);

    /** The link to a device changed its state. */
    void onDeviceStateChange(SNDevice snDevice, BoothDeviceConnectState state);
}
