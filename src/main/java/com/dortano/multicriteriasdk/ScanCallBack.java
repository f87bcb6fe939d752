package com.dortano.multicriteriasdk;

import android.bluetooth.BluetoothDevice;

/**
 * Receives what a scan of {@link MulticriteriaSDKManager#scanDevice} finds.
 */
public interface ScanCallBack {

    /** A device the scan found. */
    void getScanResult(BluetoothDevice device);

    /** The scan ended, by its time running out or by {@link MulticriteriaSDKManager#stopScan}. */
    void complete();

    /** The advertisement bytes of a found device. */
    void getData(BluetoothDevice bluetoothDevice, byte[] bytes);
}
