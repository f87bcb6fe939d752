package com.quanolin.vtble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.util.Log;

import com.quanolin.vtble.bodymetrics.BodyMetrics;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Arrays;
import java.util.UUID;

/**
 * A VTBLE body-fat scale. It sends readings either in its LE advertisements or, when it is
 * connectable, as notifications over GATT; both carry the same reading, laid out as
 * <pre>
 *   byte 0     flags: FLAG_STABLE (0x01) the weight is locked, FLAG_CONNECTABLE (0x02) the scale
 *              sends its readings over GATT and the advertisement carries none
 *   bytes 1-2  weight in units of 0.01 kg, unsigned big-endian
 *   bytes 3-4  impedance in ohms, unsigned big-endian, 0 when not measured
 * </pre>
 * In the advertisement the reading follows the four bytes of the model identifier inside the
 * manufacturer-specific data (AD type 0xFF); a notification of characteristic NOTIFY in service
 * SERVICE is the reading alone.
 * <p>
 * Each new reading reaches the listener as {"code":200,"details":{"weight":kg}}; a stable one with
 * impedance, once the user's profile is set, is followed by the body composition computed by
 * BodyMetrics as {"code":0,"details":{...}}.
 */
public class VTDeviceScale extends VTDevice {
    private static final String TAG = "VTDeviceScale";
    static final int FLAG_STABLE = 0x01;
    static final int FLAG_CONNECTABLE = 0x02;
    static final int READING_LENGTH = 5;
    static final UUID SERVICE = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    static final UUID NOTIFY = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
    static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    static final int CODE_WEIGHT = 200;
    static final int CODE_BODY_COMPOSITION = 0;

    private VTDeviceScaleListener scaleDataListener;
    private JSONObject mUserInfo;
    /**
     * This is null until the first reading, so the first reading always passes the repeat check.
     */
    private byte[] lastReading;
    BluetoothGatt gatt;

    VTDeviceScale(BluetoothDevice device) {
        super(device);
    }

    /**
     * Receives this scale's readings as JSON and its signal strength.
     */
    public static class VTDeviceScaleListener {
        /** A reading as JSON, see VTDeviceScale. */
        public void onDataAvailable(String data) {
        }

        /** The signal strength of the scale's latest advertisement, in dBm. */
        public void onRssiReceived(int rssi) {
        }
    }

    public void setScaleDataListener(VTDeviceScaleListener listener) {
        scaleDataListener = listener;
    }

    /**
     * Sets the user's profile (age, height in cm, gender 0 for male) the body composition is
     * computed for.
     */
    public void setmUserInfo(JSONObject userInfo) {
        mUserInfo = userInfo;
    }

    void onRssi(int rssi) {
        // scaleDataListener must be set before the first advertisement or notification arrives.
        scaleDataListener.onRssiReceived(rssi);
    }

    /**
     * Decodes the reading at offset; a reading equal to the last one (advertisements repeat) is
     * dropped.
     */
    void onReading(byte[] data, int offset) {
        // Bytes beyond these five are ignored; both callers check the length first.
        byte[] reading = Arrays.copyOfRange(data, offset, offset + READING_LENGTH);
        // All five bytes are compared, so the same weight changing from unstable to stable is
        // still delivered.
        if (Arrays.equals(reading, lastReading)) {
            return;
        }
        lastReading = reading;
        // For example, 01 1B 58 01 F4 is stable, 0x1B58 = 7000 gives 70.00 kg, and the impedance
        // is 500 Ω. The largest weight possible is 655.35 kg.
        double weight = ((reading[1] & 0xFF) << 8 | (reading[2] & 0xFF)) / 100.0d;
        int impedance = (reading[3] & 0xFF) << 8 | (reading[4] & 0xFF);
        try {
            JSONObject details = new JSONObject().put("weight", weight);
            scaleDataListener.onDataAvailable(reading(CODE_WEIGHT, details));
            // Body composition needs the stable flag, a measured impedance and a profile. The
            // weight reading has already gone out before this point.
            if ((reading[0] & FLAG_STABLE) != 0 && impedance > 0 && mUserInfo != null) {
                details = BodyMetrics.getInstance().calculate(weight, impedance,
                        mUserInfo.getDouble("height"), mUserInfo.getDouble("age"), mUserInfo.getInt("gender"));
                scaleDataListener.onDataAvailable(reading(CODE_BODY_COMPOSITION, details));
            }
        } catch (JSONException e) {
            // A profile missing height, age or gender ends up here, after the weight was already
            // delivered.
            Log.e(TAG, "reading not decoded", e);
        }
    }

    private static String reading(int code, JSONObject details) throws JSONException {
        return new JSONObject().put("code", code).put("details", details).toString();
    }

    /**
     * Connects over GATT: the manager hears of the connection, then of the discovered service,
     * after which the scale's notifications are its readings.
     */
    void connect(Context context, final VTDeviceManager manager) {
        // autoConnect is false, so this makes a direct connection attempt.
        gatt = device.connectGatt(context, false, new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    manager.listener.onDeviceConnected(VTDeviceScale.this);
                    // Services are discovered only once the link is up; onServicesDiscovered
                    // follows.
                    g.discoverServices();
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    manager.onDisconnected(VTDeviceScale.this);
                }
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                BluetoothGattService service = g.getService(SERVICE);
                if (status != BluetoothGatt.GATT_SUCCESS || service == null || service.getCharacteristic(NOTIFY) == null) {
                    Log.w(TAG, "no scale service on " + device.getAddress());
                    return;
                }
                BluetoothGattCharacteristic notify = service.getCharacteristic(NOTIFY);
                // This only enables delivery on the local side. Writing the client configuration
                // descriptor is what makes the scale start notifying.
                g.setCharacteristicNotification(notify, true);
                BluetoothGattDescriptor config = notify.getDescriptor(CLIENT_CONFIG);
                if (config != null) {
                    config.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    g.writeDescriptor(config);
                }
                // This is reported without waiting for the descriptor write to complete.
                manager.listener.onDeviceServiceDiscovered(VTDeviceScale.this);
            }

            @Override
            public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic) {
                // Older Android versions call this overload and newer ones call the one below;
                // both end in the same check.
                onCharacteristicChanged(g, characteristic, characteristic.getValue());
            }

            @Override
            public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic, byte[] value) {
                // Only full readings from NOTIFY are taken.
                if (NOTIFY.equals(characteristic.getUuid()) && value != null && value.length >= READING_LENGTH) {
                    onReading(value, 0);
                }
            }
        });
    }
}
