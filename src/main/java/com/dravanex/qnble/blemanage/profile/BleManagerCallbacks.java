package com.dravanex.qnble.blemanage.profile;

import android.bluetooth.BluetoothGattCharacteristic;

/**
 * What a BleManager reports of its link, on the main thread.
 */
public interface BleManagerCallbacks {

    /**
     * The link is up. BleProfileServiceManager clears its connect timeout here.
     */
    void onDeviceConnected();

    /** The device offers the profile's service. */
    void onServicesDiscovered();

    /** The notifications are on: the app may write to the device. */
    void onDeviceReady();

    /** A notification of one of the profile's characteristics, with the bytes it carried. */
    void onDataReceived(BluetoothGattCharacteristic characteristic, byte[] value);

    /** The link dropped without disconnect being called; onDeviceDisconnected follows. */
    void onLinklossOccur();

    /**
     * The link is down, whether it was asked to drop or lost.
     */
    void onDeviceDisconnected();

    /** A GATT step failed (its status), or the device lacks the profile's service. */
    void onError(String message, int errorCode);
}
