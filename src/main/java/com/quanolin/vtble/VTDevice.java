package com.quanolin.vtble;

import android.bluetooth.BluetoothDevice;

/**
 * A device of the VTBLE SDK found by a scan.
 */
public class VTDevice {
    /**
     * Its address is the key of the manager's map of found scales.
     */
    final BluetoothDevice device;

    VTDevice(BluetoothDevice device) {
        this.device = device;
    }
}
