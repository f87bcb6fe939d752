// Working replacement for Lefu's ppscalelibrary (served by no registry), own code written from its
// caller: scans Bluetooth LE advertisements for Lefu scales and decodes their readings.
package com.peng.ppscalelibrary.BleManager.Manager;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.util.Log;

import com.peng.ppscalelibrary.BleManager.Interface.BleDataProtocoInterface;
import com.peng.ppscalelibrary.BleManager.Model.BleDeviceModel;
import com.peng.ppscalelibrary.BleManager.Model.BleUserModel;
import com.peng.ppscalelibrary.BleManager.Model.LFPeopleGeneral;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Finds Lefu scales by their advertisements and hands on their readings for the user on the scale.
 */
public class BleManager {
    private static final String TAG = "BleManager";
    /** The manufacturer id of a Lefu scale's advertisement: the bytes 'L' 'F', little-endian. */
    static final int LEFU_MANUFACTURER_ID = 0x464C;
    private static final int FLAG_LOCKED = 0x01;
    private static BleManager instance;

    private Context context;
    /** The scales whose locked reading was reported, until their next moving weight. */
    private final Set<String> lockedScales = new HashSet<>();
    private boolean search;
    private List<BleDeviceModel> devices;
    private BleUserModel userModel;
    private BleDataProtocoInterface callback;

    /** The one manager, searching through the given context's Bluetooth. */
    public static synchronized BleManager shareInstance(Context context) {
        if (instance == null) {
            instance = new BleManager();
        }
        instance.context = context.getApplicationContext();
        return instance;
    }

    /**
     * Scans until the next search for the scales in devices, and with search set for any Lefu scale,
     * which then joins devices and is reported through deviceInfo. Each reading is decoded for
     * userModel: moving weights go to progressData, the locked reading once to lockedData.
     */
    public void searchDevice(boolean search, List<BleDeviceModel> devices, BleUserModel userModel,
            BleDataProtocoInterface callback) {
        BluetoothAdapter adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        BluetoothLeScanner scanner = adapter == null ? null : adapter.getBluetoothLeScanner();
        if (scanner == null) {
            Log.w(TAG, "Bluetooth LE is off, no search");
            return;
        }
        this.search = search;
        this.devices = devices;
        this.userModel = userModel;
        this.callback = callback;
        lockedScales.clear();
        scanner.stopScan(scanCallback);
        scanner.startScan(scanCallback);
    }

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            if (result.getScanRecord() != null) {
                onAdvertisement(result.getDevice().getAddress(), result.getDevice().getName(),
                        result.getScanRecord().getManufacturerSpecificData(LEFU_MANUFACTURER_ID));
            }
        }
    };

    /**
     * Handles a Lefu advertisement. Its manufacturer-specific data (AD type 0xFF) is the id 'L' 'F'
     * (4C 46) and five bytes: flags (bit 0: locked, the final reading of a weighing, which the scale
     * repeats until the next one), the weight in 0.01 kg and the two-leg impedance in ohms (0: none
     * measured), each two bytes big-endian; e.g. 08ff4c46011b5801f4 is locked, 70 kg, 500 ohms.
     */
    private void onAdvertisement(String mac, String name, byte[] data) {
        if (data == null || data.length < 5) {
            return;
        }
        BleDeviceModel scale = null;
        for (BleDeviceModel device : devices) {
            if (device.deviceMac.equals(mac)) {
                scale = device;
            }
        }
        if (scale == null) {
            if (!search) {
                return;
            }
            scale = new BleDeviceModel(mac, name);
            devices.add(scale);
            callback.deviceInfo(scale);
        }
        double weightKg = ((data[1] & 0xFF) << 8 | data[2] & 0xFF) / 100.0;
        int impedance = (data[3] & 0xFF) << 8 | data[4] & 0xFF;
        LFPeopleGeneral reading = new LFPeopleGeneral(weightKg, impedance, userModel);
        if ((data[0] & FLAG_LOCKED) == 0) {
            lockedScales.remove(mac);
            callback.progressData(reading);
        } else if (lockedScales.add(mac)) {
            callback.lockedData(reading, scale, false);
        }
    }
}
