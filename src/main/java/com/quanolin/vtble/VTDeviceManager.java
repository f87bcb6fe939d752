package com.quanolin.vtble;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Entry point of the VTBLE SDK: readies Bluetooth, scans LE advertisements for the scale models
 * asked for and links the scales found, by their advertisements or over GATT (see VTDeviceScale
 * for the packets). Events reach the VTDeviceManagerListener.
 */
public class VTDeviceManager {
    private static final String TAG = "VTDeviceManager";
    /** A scale that advertises its readings and stays quiet this long has disappeared. */
    static final long ADV_TIMEOUT_MS = 5000;
    private static VTDeviceManager instance;

    /**
     * This handler is bound to the main thread, so the scan's end and each advertising scale's
     * disappearance run there.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<String, VTDeviceScale> devices = new HashMap<>();
    /**
     * A single Runnable is kept in a field so that removeCallbacks can find and cancel the pending
     * stop.
     */
    private final Runnable stopScan = this::stopScan;
    private String key;
    VTDeviceManagerListener listener;
    private Context context;
    private BluetoothAdapter adapter;
    private List<VTModelIdentifier> scanModels = new ArrayList<>();

    /**
     * Events of the manager: Bluetooth ready, scales found, connected, lost, and the scan's end.
     */
    public interface VTDeviceManagerListener {
        void onInited();

        void onDeviceDiscovered(VTDevice device);

        void onDeviceConnected(VTDevice device);

        void onDeviceDisconnected(VTDevice device);

        void onDeviceServiceDiscovered(VTDevice device);

        void onDevicePaired(VTDevice device);

        void onScanStop();

        void onDeviceAdvDiscovered(VTDevice device);

        void onDeviceAdvDisappeared(VTDevice device);
    }

    /**
     * The manager is created on first use. The method is synchronized so that two threads cannot
     * create two managers.
     */
    public static synchronized VTDeviceManager getInstance() {
        if (instance == null) {
            instance = new VTDeviceManager();
        }
        return instance;
    }

    /** Keeps the app key the SDK was given. */
    public void setKey(String key) {
        this.key = key;
    }

    public void setDeviceManagerListener(VTDeviceManagerListener listener) {
        this.listener = listener;
    }

    /**
     * Readies Bluetooth, switching the adapter on if it is off, and reports onInited.
     */
    public void startBle(Activity activity) {
        // The listener must be set before this call, because onInited is called on it directly.
        // With no adapter, onInited never comes and scanning cannot start.
        context = activity.getApplicationContext();
        adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        if (adapter == null) {
            Log.w(TAG, "no Bluetooth adapter");
            return;
        }
        if (!adapter.isEnabled()) {
            adapter.enable();
        }
        listener.onInited();
    }

    /**
     * Scans LE advertisements of the given models for that many seconds, then reports onScanStop.
     */
    public void startScan(int seconds, List<VTModelIdentifier> models) {
        // The list is copied, so later changes to the caller's list do not alter the filter.
        scanModels = new ArrayList<>(models);
        adapter.getBluetoothLeScanner().startScan(scanCallback);
        // A new scan cancels the previous scan's pending stop, so only the latest duration counts.
        // The 1000L keeps the product in long.
        handler.removeCallbacks(stopScan);
        handler.postDelayed(stopScan, seconds * 1000L);
    }

    private void stopScan() {
        adapter.getBluetoothLeScanner().stopScan(scanCallback);
        listener.onScanStop();
    }

    /** Drops every GATT connection, so that those scales can be found again. */
    public void disconnectAll() {
        // This loop goes over a copy, because onDisconnected removes entries from the map. Scales
        // that only advertise have no gatt, so they stay.
        for (VTDeviceScale scale : new ArrayList<>(devices.values())) {
            if (scale.gatt != null) {
                scale.gatt.disconnect();
                onDisconnected(scale);
            }
        }
    }

    void onDisconnected(VTDeviceScale scale) {
        // Checking the result of remove makes close and the event happen only once, even though
        // the GATT callback for the same disconnection calls here again.
        if (devices.remove(scale.device.getAddress()) != null) {
            scale.gatt.close();
            listener.onDeviceDisconnected(scale);
        }
    }

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            if (result.getScanRecord() != null) {
                onAdvertisement(result.getDevice(), result.getRssi(), result.getScanRecord().getBytes());
            }
        }
    };

    /**
     * Handles one advertisement: a scale of a scanned model is reported when first seen; a
     * connectable one is connected, the others hand on their reading and disappear after
     * ADV_TIMEOUT_MS of quiet.
     */
    private void onAdvertisement(BluetoothDevice device, int rssi, byte[] record) {
        byte[] data = manufacturerData(record);
        // The data must hold the four model bytes plus a full five-byte reading, so at least nine
        // bytes.
        if (data == null || data.length < 4 + VTDeviceScale.READING_LENGTH) {
            return;
        }
        if (!scanModels.contains(new VTModelIdentifier(data[0], data[1], data[2], data[3]))) {
            return;
        }
        // data[4] is the flag byte of the reading.
        boolean connectable = (data[4] & VTDeviceScale.FLAG_CONNECTABLE) != 0;
        final VTDeviceScale scale;
        if (devices.containsKey(device.getAddress())) {
            scale = devices.get(device.getAddress());
        } else {
            scale = new VTDeviceScale(device);
            devices.put(device.getAddress(), scale);
            // A scale's kind is fixed when it is first seen. Connectable scales are reported and
            // connected once; the others are reported as advertising.
            if (connectable) {
                listener.onDeviceDiscovered(scale);
                scale.connect(context, this);
            } else {
                listener.onDeviceAdvDiscovered(scale);
            }
        }
        // A connectable scale sends its readings over GATT, so its later advertisements are
        // ignored.
        if (connectable) {
            return;
        }
        // RSSI goes out on every advertisement, but the reading goes out only when it changed. The
        // scale's listener must be set inside onDeviceAdvDiscovered, because these calls follow
        // within the same call.
        scale.onRssi(rssi);
        scale.onReading(data, 4);
        // The scale is the token here. Each advertisement cancels the pending removal and
        // schedules a new one ADV_TIMEOUT_MS ahead, so removal happens only after five quiet
        // seconds.
        handler.removeCallbacksAndMessages(scale);
        handler.postAtTime(() -> {
            devices.remove(device.getAddress());
            listener.onDeviceAdvDisappeared(scale);
        }, scale, SystemClock.uptimeMillis() + ADV_TIMEOUT_MS);
    }

    /** The content of the first manufacturer-specific AD structure (type 0xFF), or null. */
    private static byte[] manufacturerData(byte[] record) {
        // Each AD structure is a length byte, then the type byte and length - 1 data bytes. A zero
        // length ends the significant part.
        for (int i = 0; i + 1 < record.length && record[i] != 0; i += (record[i] & 0xFF) + 1) {
            int length = record[i] & 0xFF;
            // A structure is taken only when it lies wholly inside the record. For example, 06 FF
            // a b c d e gives the five bytes a b c d e.
            if ((record[i + 1] & 0xFF) == 0xFF && i + length < record.length) {
                byte[] data = new byte[length - 1];
                System.arraycopy(record, i + 2, data, 0, length - 1);
                return data;
            }
        }
        return null;
    }
}
