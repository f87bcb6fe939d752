package com.quanolin.vtble;

import android.bluetooth.BluetoothDevice;

/**
 * A device of the VTBLE SDK found by a scan: the Bluetooth peer and the model it advertised.
 */
public class VTDevice {
    final BluetoothDevice device;
    final VTModelIdentifier model;

    VTDevice(BluetoothDevice device, VTModelIdentifier model) {
        this.device = device;
        this.model = model;
    }
}
