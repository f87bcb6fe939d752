package com.dortano.multicriteriasdk;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.dortano.multicriteriasdk.auth.AuthServer;
import com.dortano.multicriteriasdk.auth.AuthStatusListener;
import com.dortano.multicriteriasdk.bean.DeviceDetectionData;
import com.dortano.multicriteriasdk.blebooth.BleCenterManager;
import com.dortano.multicriteriasdk.bluebooth.BaseBoothMsgTool;
import com.dortano.multicriteriasdk.bluebooth.BluetoothConnection;
import com.dortano.multicriteriasdk.entity.BoothDeviceConnectState;
import com.dortano.multicriteriasdk.entity.SNDevice;
import com.dortano.multicriteriasdk.msg.SnDeviceReceiver;
import com.dortano.multicriteriasdk.utils.LogUtils;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The SDK's entry: authentication, the LE scan for devices, and the links to the devices to read
 * (classic Bluetooth through a message tool, BLE through a device adapter, as {@link SNDevice}'s
 * type table says).
 */
public class MulticriteriaSDKManager {

    private static final String TAG = "MulticriteriaSDKManager";

    private static Application application;
    private static SnCallBack snCallBack;
    /** The devices to keep connected, by MAC address. */
    private static final Map<String, SNDevice> devices = new LinkedHashMap<>();
    /** The open links, by MAC address. */
    private static final Map<String, Closeable> links = new LinkedHashMap<>();

    private static Handler handler;
    private static ScanCallback scanCallback;
    private static ScanCallBack scanCallBack;
    private static final Runnable scanTimeout = MulticriteriaSDKManager::stopScan;

    /** Keeps the application for the links and asks the SDK's server whether the app may use it. */
    public static void initAndAuthentication(Application app, AuthStatusListener listener) {
        // The application is kept whatever the status is; onResume only checks that this ran.
        application = app;
        // The listener is called before this method returns.
        listener.onAuthStatus(AuthServer.authenticate(app.getPackageName()));
    }

    private static BluetoothAdapter adapter(Context context) {
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = manager == null ? null : manager.getAdapter();
        // Null when the device has no Bluetooth or it is switched off.
        return adapter != null && adapter.isEnabled() ? adapter : null;
    }

    /**
     * Scans for LE devices for the given seconds. A non-empty name keeps only devices of that name;
     * with flag set each device is reported once. A running scan is stopped first.
     */
    public static void scanDevice(Context context, String name, boolean flag, int seconds, ScanCallBack callBack) {
        // At most one scan runs; a previous scan's callback gets complete before the new one
        // starts.
        stopScan();
        BluetoothAdapter adapter = adapter(context);
        BluetoothLeScanner scanner = adapter == null ? null : adapter.getBluetoothLeScanner();
        // With Bluetooth off the callback completes at once, with no results.
        if (scanner == null) {
            LogUtils.d(TAG, "scan: Bluetooth is off");
            callBack.complete();
            return;
        }
        // Addresses already reported in this scan; used only when flag is set.
        Set<String> found = new HashSet<>();
        scanCallBack = callBack;
        scanCallback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                BluetoothDevice device = result.getDevice();
                // An empty or null name matches every device; a device with no name never matches
                // a given name.
                if ((TextUtils.isEmpty(name) || name.equals(device.getName()))
                        && (!flag || found.add(device.getAddress()))) {
                    callBack.getScanResult(device);
                    // The raw advertisement bytes, or null when the result has none.
                    callBack.getData(device, result.getScanRecord() == null ? null : result.getScanRecord().getBytes());
                }
            }
        };
        scanner.startScan(scanCallback);
        // The timeout runs on the main thread, and stopScan cancels it through this handler.
        handler = new Handler(context.getMainLooper());
        // Multiplied as long so large second counts do not overflow int milliseconds.
        handler.postDelayed(scanTimeout, seconds * 1000L);
    }

    /** Ends the running scan, if any; its callback completes. */
    public static void stopScan() {
        if (scanCallback == null) {
            return;
        }
        // The timeout is cancelled first, so it cannot end a later scan.
        handler.removeCallbacks(scanTimeout);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothLeScanner scanner = adapter == null ? null : adapter.getBluetoothLeScanner();
        // When there is no scanner, as with Bluetooth turned off, only the callbacks are cleared.
        if (scanner != null) {
            scanner.stopScan(scanCallback);
        }
        // The fields are cleared before complete is called, so complete may start a new scan.
        ScanCallBack callBack = scanCallBack;
        scanCallback = null;
        scanCallBack = null;
        callBack.complete();
    }

    /**
     * Adds the devices to those kept connected and sets the callback of their readings and states;
     * {@link #onResume} opens the links.
     */
    public static void startConnect(List<SNDevice> sNDevices, SnCallBack callBack) {
        // The latest callback replaces any earlier one, for all devices.
        snCallBack = callBack;
        SnDeviceReceiver.setCallBack(new SnCallBack() {
            @Override
            public void onDataComing(SNDevice snDevice, DeviceDetectionData data) {
                snCallBack.onDataComing(snDevice, data);
            }

            @Override
            public void onDeviceStateChange(SNDevice snDevice, BoothDeviceConnectState state) {
                // A failed or dropped link is forgotten, so the next onResume tries again.
                if (state.getmState() == BoothDeviceConnectState.DISCONNECTED
                        || state.getmState() == BoothDeviceConnectState.CONNECT_FAILED) {
                    links.remove(snDevice.getMac());
                }
                snCallBack.onDeviceStateChange(snDevice, state);
            }
        });
        for (SNDevice device : sNDevices) {
            // A MAC already kept is replaced but keeps its place in the order.
            devices.put(device.getMac(), device);
        }
    }

    /** Opens a link to each device kept connected that has none. */
    public static void onResume() {
        // Without initAndAuthentication there is no application to build links with.
        if (application == null) {
            LogUtils.d(TAG, "onResume: initAndAuthentication was not called");
            return;
        }
        BluetoothAdapter adapter = adapter(application);
        for (SNDevice device : devices.values()) {
            // Devices with an open link are skipped, so calling onResume again opens only the
            // missing ones.
            if (links.containsKey(device.getMac())) {
                continue;
            }
            // Each device left without a link is told why through sendState.
            if (adapter == null) {
                SnDeviceReceiver.sendState(application, device, BoothDeviceConnectState.BLUETOOTH_OFF);
                continue;
            }
            if (!BluetoothAdapter.checkBluetoothAddress(device.getMac())) {
                SnDeviceReceiver.sendState(application, device, BoothDeviceConnectState.ADDRESS_INVALID);
                continue;
            }
            BluetoothDevice remote = adapter.getRemoteDevice(device.getMac());
            BaseBoothMsgTool tool = device.createMsgTool(application);
            // A message tool means classic Bluetooth. Otherwise BLE is tried, and a device with
            // neither is reported unsupported.
            if (tool != null) {
                BluetoothConnection connection = new BluetoothConnection(remote, tool);
                // Recorded before connect, so a failure state reported during connect removes it
                // again.
                links.put(device.getMac(), connection);
                connection.connect();
                continue;
            }
            BleCenterManager centerManager = new BleCenterManager(application, device);
            if (centerManager.getAdapter() == null) {
                SnDeviceReceiver.sendState(application, device, BoothDeviceConnectState.TYPE_UNSUPPORTED);
                continue;
            }
            links.put(device.getMac(), centerManager);
            centerManager.connect(remote);
        }
    }

    /** Closes the links to the given devices (none for null) and stops keeping them connected. */
    public static void disConectDevice(List<SNDevice> sNDevices) {
        if (sNDevices == null) {
            return;
        }
        for (SNDevice device : sNDevices) {
            devices.remove(device.getMac());
            // close ignores a device that had no link.
            close(links.remove(device.getMac()));
        }
    }

    /** Stops the scan and closes every link. */
    public static void finishAll() {
        stopScan();
        devices.clear();
        // Iterates over a copy, so links can change while the links close.
        for (Closeable link : new ArrayList<>(links.values())) {
            close(link);
        }
        links.clear();
    }

    private static void close(Closeable link) {
        try {
            if (link != null) {
                link.close();
            }
        } catch (IOException e) {
            LogUtils.d(TAG, "close: " + e);
        }
    }
}
