/*
 * Holds one device's BLE link. connect opens a GATT connection, and once the link is up the
 * callback discovers services, switches on notifications for the adapter's notify UUIDs in each of
 * its services, and passes each notification's bytes to the adapter's decoder. Readings go out
 * through SnDeviceReceiver.sendData, and every link step or failure is sent as a
 * BoothDeviceConnectState code through sendState. The gatt field marks the live link: close clears
 * it, and callbacks for any other gatt object are ignored.
 */
package com.dortano.multicriteriasdk.blebooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import com.dortano.multicriteriasdk.bean.DeviceDetectionData;
import com.dortano.multicriteriasdk.entity.BoothDeviceConnectState;
import com.dortano.multicriteriasdk.entity.SNDevice;
import com.dortano.multicriteriasdk.msg.SnDeviceReceiver;
import com.dortano.multicriteriasdk.utils.LogUtils;

import java.io.Closeable;
import java.util.UUID;

/**
 * The BLE link to a device: connects its GATT server, turns on the notifications its adapter
 * names, and hands each reading the adapter decodes to the SDK's callback.
 */
public class BleCenterManager implements Closeable {

    private static final String TAG = "BleCenterManager";
    /**
     * Client characteristic configuration descriptor; writing the enable value to it makes the
     * device send notifications.
     */
    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final Context context;
    private final SNDevice device;
    private final DefaultDeviceAdapter adapter;
    private BluetoothGatt gatt;
    /**
     * Set once the link has come up, so a later disconnect is reported as DISCONNECTED rather than
     * CONNECT_FAILED.
     */
    private boolean connected;

    public BleCenterManager(Context context, SNDevice device) {
        this.context = context;
        this.device = device;
        this.adapter = device.createDeviceAdapter(this);
    }

    /** The device's adapter, null when its type is no BLE type. */
    public DefaultDeviceAdapter getAdapter() {
        return adapter;
    }

    public void connect(BluetoothDevice remote) {
        state(BoothDeviceConnectState.CONNECTING);
        // autoConnect false asks Android for a direct connection now. CONNECTING is posted before
        // the call, so it reaches the callback ahead of CONNECTED or CONNECT_FAILED.
        gatt = remote.connectGatt(context, false, callback);
    }

    @Override
    public void close() {
        // gatt is cleared before disconnecting, so the g != gatt check drops the disconnect event
        // this causes and DISCONNECTED is sent here only once. Nothing is sent when no link was
        // held.
        BluetoothGatt g = gatt;
        gatt = null;
        if (g != null) {
            g.disconnect();
            g.close();
            state(BoothDeviceConnectState.DISCONNECTED);
        }
    }

    private void state(int state) {
        SnDeviceReceiver.sendState(context, device, state);
    }

    private final BluetoothGattCallback callback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (g != gatt) {
                return;
            }
            if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                connected = true;
                state(BoothDeviceConnectState.CONNECTED);
                g.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // Any disconnect closes the gatt; whether the link had ever come up decides
                // between DISCONNECTED and CONNECT_FAILED.
                g.close();
                gatt = null;
                state(connected ? BoothDeviceConnectState.DISCONNECTED : BoothDeviceConnectState.CONNECT_FAILED);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            // A missing service sends SERVICE_NOT_FOUND and the next one is still tried. Each
            // notify UUID is looked up in every service that is found, so a characteristic present
            // in only one of two services also sends CHARACTERISTIC_NOT_FOUND for the other.
            for (UUID serviceUuid : adapter.getServiceUuids()) {
                BluetoothGattService service = g.getService(serviceUuid);
                if (service == null) {
                    state(BoothDeviceConnectState.SERVICE_NOT_FOUND);
                    continue;
                }
                for (UUID charUuid : adapter.getNotifyUuids()) {
                    BluetoothGattCharacteristic characteristic = service.getCharacteristic(charUuid);
                    if (characteristic == null) {
                        state(BoothDeviceConnectState.CHARACTERISTIC_NOT_FOUND);
                    } else if (!g.setCharacteristicNotification(characteristic, true)) {
                        state(BoothDeviceConnectState.NOTIFY_FAILED);
                    } else {
                        BluetoothGattDescriptor config = characteristic.getDescriptor(CLIENT_CONFIG);
                        if (config != null) {
                            config.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                            g.writeDescriptor(config);
                        }
                    }
                }
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic, byte[] value) {
            // Both overloads lead to received, so notifications are decoded whichever of the two
            // the platform calls.
            received(characteristic.getUuid(), value);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic) {
            received(characteristic.getUuid(), characteristic.getValue());
        }
    };

    /**
     * An adapter exception while decoding is logged and sent as DATA_ERROR. Any result that is no
     * DeviceDetectionData, such as null while no reading is ready yet, is dropped.
     */
    private void received(UUID charUuid, byte[] value) {
        Object result;
        try {
            result = adapter.decodeNotification(charUuid, value);
        } catch (RuntimeException e) {
            LogUtils.d(TAG, "decode " + device.getMac() + ": " + e);
            state(BoothDeviceConnectState.DATA_ERROR);
            return;
        }
        if (result instanceof DeviceDetectionData) {
            SnDeviceReceiver.sendData(context, device, (DeviceDetectionData) result);
        }
    }
}
