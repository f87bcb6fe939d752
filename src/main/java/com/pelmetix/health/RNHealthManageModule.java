/*
 * Exposes a React Native module named RNHealthManage that drives Bluetooth health devices through
 * MulticriteriaSDKManager and reports back to JavaScript through RCTDeviceEventEmitter events.
 * Bound devices are persisted with SharedPreferencesUtils as MAC address to device-type entries;
 * init authenticates with the SDK and reconnects them, startConnect connects and persists one
 * more, and getBle, getBindDevices and removeBoundDevicesWithMac read or edit that store. Scans
 * report matching devices as ON_SCAN_DEVICE_RESULT and their end as ON_SCAN_DEVICE_COMPLETE. The
 * SnCallBack built in connectDevice turns measurement data and connection-state changes into
 * ON_DATA_COMING and ON_DEVICE_STATE_CHANGE events, with stateHashMap dropping repeated disconnect
 * reports.
 */
package com.pelmetix.health;

import android.app.Application;
import android.bluetooth.BluetoothDevice;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.LifecycleEventListener;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.google.gson.Gson;
import com.dortano.multicriteriasdk.MulticriteriaSDKManager;
import com.dortano.multicriteriasdk.ScanCallBack;
import com.dortano.multicriteriasdk.SnCallBack;
import com.dortano.multicriteriasdk.auth.AuthStatusListener;
import com.dortano.multicriteriasdk.bean.DeviceDetectionData;
import com.dortano.multicriteriasdk.db.SharedPreferencesUtils;
import com.dortano.multicriteriasdk.entity.BoothDeviceConnectState;
import com.dortano.multicriteriasdk.entity.SNDevice;
import com.dortano.multicriteriasdk.utils.AuthStatus;
import com.dortano.multicriteriasdk.utils.LogUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RNHealthManageModule extends ReactContextBaseJavaModule implements LifecycleEventListener {

    private static final String TAG = "RNHealthManageModule";

    private final ReactApplicationContext reactContext;
    private boolean blueToothPermissFlag;
    /**
     * Devices this module has asked the SDK to connect: rebuilt from storage by init, appended to
     * by startConnect, and passed whole to disConectDevice.
     */
    private List<SNDevice> sNDeviceList = new ArrayList<>();
    /**
     * Last DISCONNECTED or CONNECT_FAILED state reported per MAC address, kept to suppress an
     * identical repeat; a CONNECTED state removes the entry.
     */
    private Map<String, BoothDeviceConnectState> stateHashMap = new HashMap<>();

    /**
     * Event names emitted to JavaScript; listeners must subscribe to these exact strings.
     */
    private static final String ON_DATA_COMING = "ON_DATA_COMING";
    private static final String ON_DEVICE_STATE_CHANGE = "ON_DEVICE_STATE_CHANGE";
    private static final String ON_SCAN_DEVICE_RESULT = "ON_SCAN_DEVICE_RESULT";
    private static final String ON_SCAN_DEVICE_COMPLETE = "ON_SCAN_DEVICE_COMPLETE";

    public RNHealthManageModule(ReactApplicationContext reactContext) {
        super(reactContext);
        this.reactContext = reactContext;
        // Registering here is what makes onHostResume, onHostPause and onHostDestroy get called.
        this.reactContext.addLifecycleEventListener(this);
    }

    @Override
    public String getName() {
        // Name under which JavaScript finds this module among the native modules.
        return "RNHealthManage";
    }


    @ReactMethod
    public void init() {

        // 蓝牙初始化
        MulticriteriaSDKManager.initAndAuthentication((Application) reactContext.getApplicationContext(), new AuthStatusListener() {
            @Override
            public void onAuthStatus(AuthStatus status) {
                LogUtils.d(TAG, "鉴权状态 code = " + status.getCode() + " msg = " + status.getMsg());
            }
        });

        // Logged, and followed by the reconnect, whatever the authentication outcome, because
        // nothing here waits for onAuthStatus.
        LogUtils.d(TAG, "初始化成功");


        Map<String, ?> devices = SharedPreferencesUtils.getAll(reactContext);
        // Assigning a new list discards what it held, so afterwards it holds exactly the stored
        // devices; an empty store still leads to a connectDevice call with an empty list.
        sNDeviceList = new ArrayList<>();
        for (Map.Entry<String, ?> entry : devices.entrySet()) {
            String address = entry.getKey();
            // Each stored value must be an Integer device type; any other value makes this cast
            // throw ClassCastException.
            Integer type = (Integer) entry.getValue();
            SNDevice sn = new SNDevice(type, address);
            sNDeviceList.add(sn);
        }
        connectDevice(sNDeviceList);


    }

    /**
     * Returns the stored devices as a map of MAC address to device type.
     */
    @ReactMethod
    public void getBle(Callback successCallback) {

        WritableMap ble = Arguments.createMap();

        Map<String, ?> devices = SharedPreferencesUtils.getAll(reactContext);
        for (String address : devices.keySet()) {
            // Same Integer rule as in init; each MAC becomes a property name of the object handed
            // to the callback, and an empty store gives an empty object.
            ble.putInt(address, (Integer) devices.get(address));
        }

        successCallback.invoke(ble);


    }

    @ReactMethod
    public void finishAll() {
        MulticriteriaSDKManager.finishAll();
    }

    @ReactMethod
    public void scanDevice(Callback successCallback) {
        // Stops the SDK scan before starting a new one.
        stopScan();
        this.scanBlueTooth(true);
        // Invoked right after the scan is requested, not when it ends; results arrive separately
        // as scan events.
        successCallback.invoke(true);

    }

    /**
     * Same scan as scanBlueTooth(true), except that found devices are tagged with the given type
     * instead of SNDevice.TYPE_CARDIO.
     */
    @ReactMethod
    public void scanDeviceWithType(int type) {

        stopScan();
        MulticriteriaSDKManager.scanDevice(this.reactContext, "", true, 100, new ScanCallBack() {
            @Override
            public void getScanResult(BluetoothDevice device) {
                LogUtils.d(TAG, "getScanResult: " + device.toString());

                String address = device.getAddress();
                String name = device.getName();
                int bondState = device.getBondState();

                // Only devices advertising exactly this name are reported; others are only logged.
                // The literal is the receiver of equals, so a device with a null name is skipped
                // instead of throwing.
                if ("BDE_WEIXIN_TTM".equals(name)) {
                    SNDevice sn = new SNDevice(type, address);
                    LogUtils.d(TAG, "SNDevice: " + sn.toString());

                    WritableMap aMap = Arguments.createMap();
                    aMap.putString("address", address);
                    aMap.putString("name", sn.getDesc());
                    aMap.putInt("type", sn.getType());
                    aMap.putInt("bondState", bondState);
                    aMap.putString("event", "result");

                    sendEvent(ON_SCAN_DEVICE_RESULT, aMap);
                }


            }

            @Override
            public void complete() {
                // 搜索结束
                LogUtils.d("查找蓝牙", "complete");

                WritableMap aMap = Arguments.createMap();
                aMap.putString("event", "complete");
                sendEvent(ON_SCAN_DEVICE_COMPLETE, aMap);


            }

            @Override
            public void getData(BluetoothDevice bluetoothDevice, byte[] bytes) {
                // Raw data seen while scanning is only logged, never forwarded.
                LogUtils.d("查找蓝牙getData", bluetoothDevice.toString());

            }
        });


        LogUtils.d("查找蓝牙", "开始扫描");

    }


    @ReactMethod
    public void getBindDevices(Callback successCallback) {

        Map<String, ?> devices = SharedPreferencesUtils.getAll(reactContext);

        // One object per stored device, with address, type, desc and name taken from an SNDevice
        // built from the stored MAC and type; an empty store gives an empty array.
        List<WritableMap> array = new ArrayList<>();

        for (Map.Entry<String, ?> entry : devices.entrySet()) {
            String address = entry.getKey();
            Integer type = (Integer) entry.getValue();
            SNDevice sn = new SNDevice(type, address);
            WritableMap bindDevicesMap = Arguments.createMap();
            bindDevicesMap.putString("address", sn.getMac());
            bindDevicesMap.putInt("type", sn.getType());
            bindDevicesMap.putString("desc", sn.getDesc());
            bindDevicesMap.putString("name", sn.getDeviceName());

            array.add(bindDevicesMap);
        }

        successCallback.invoke(Arguments.makeNativeArray(array));

    }

    @ReactMethod
    public void removeBoundDevicesWithMac(String mac) {
        // Only the persisted entry goes; sNDeviceList and any live connection keep the device, so
        // disConectDevice still covers it until init rebuilds the list.
        SharedPreferencesUtils.remove(mac, reactContext);
    }


    @ReactMethod
    public void stopScan() {
        MulticriteriaSDKManager.stopScan();
    }

    @ReactMethod
    public void startConnect(int type, String address) {

        SNDevice sn = new SNDevice(type, address);
        List<SNDevice> newDeviceList = new ArrayList<>();
        newDeviceList.add(sn);
        // Only the new device goes to connectDevice, but it is also appended here so
        // disConectDevice includes it; the same address given twice is appended twice.
        sNDeviceList.add(sn);

        connectDevice(newDeviceList);

        // 持久化
        Map<String, Object> deviceM = new HashMap<>();
        // The type is autoboxed to an Integer, the form that init, getBle and getBindDevices cast
        // the stored values back to.
        deviceM.put(sn.getMac(), sn.getType());


        SharedPreferencesUtils.putMap(deviceM, this.reactContext);

    }


    /**
     * Asks the SDK to connect the given devices and registers one SnCallBack for their data and
     * state changes. The parameter shadows the field sNDeviceList, so only the devices passed in
     * are connected here.
     */
    private void connectDevice(List<SNDevice> sNDeviceList) {
        MulticriteriaSDKManager.startConnect(sNDeviceList, new SnCallBack() {
            @Override
            public void onDataComing(SNDevice snDevice, DeviceDetectionData deviceDetectionData) {
                LogUtils.d(TAG, "onDataComing: ------snDevice---" + snDevice.toString());
                LogUtils.d(TAG, "onDataComing: -----data----" + deviceDetectionData);

                String msg = snDevice.getDesc() + "收到数据：(" + deviceDetectionData.toString() + ")";
                Gson gson = new Gson();
                // The whole DeviceDetectionData goes out as a Gson JSON string in the data field,
                // which JavaScript must parse; msg is a readable summary built from its toString.
                String json = gson.toJson(deviceDetectionData);

                WritableMap onDataComingMap = Arguments.createMap();
                onDataComingMap.putString("mac", snDevice.getMac());
                onDataComingMap.putInt("type", snDevice.getType());
                onDataComingMap.putString("desc", snDevice.getDesc());
                onDataComingMap.putString("msg", msg);
                onDataComingMap.putString("data", json);

                sendEvent(ON_DATA_COMING, onDataComingMap);
            }

            @Override
            public void onDeviceStateChange(SNDevice snDevice, BoothDeviceConnectState state) {
                LogUtils.d(TAG, "onDeviceStateChange: -----snDevice----" + snDevice.toString());

                // States 0 and 2 are sent as DEVICE_STATE_DISCONNECTED, and only when they differ
                // from the last stored state for that MAC; state 1 clears the stored state. States 4
                // to 11 are always sent as DEVICE_STATE_NO_DATA. Other states send nothing.
                switch (state.getmState()) {
                    case BoothDeviceConnectState.CONNECTED:
                        stateHashMap.remove(snDevice.getMac());
                        break;
                    case BoothDeviceConnectState.DISCONNECTED:
                    case BoothDeviceConnectState.CONNECT_FAILED:
                        {
                        BoothDeviceConnectState lastState = stateHashMap.get(snDevice.getMac());
                        // Example for one MAC: DISCONNECTED, DISCONNECTED, CONNECTED, DISCONNECTED
                        // sends the first and last, since the second matches the stored state and
                        // CONNECTED removed the entry. CONNECT_FAILED after DISCONNECTED is sent,
                        // as the state codes differ.
                        if (lastState != null && lastState.getmState() == state.getmState()) {
                            // 两次的状态相同，则不进行通知
                            return;
                        }
                        // Stored before emitting, so the next report for this MAC is compared
                        // against it.
                        stateHashMap.put(snDevice.getMac(), state);

                        String msg = snDevice.getDesc() + "(" + state.getDesc() + ")";
                        WritableMap onDataComingMap = Arguments.createMap();
                        onDataComingMap.putString("mac", snDevice.getMac());
                        onDataComingMap.putInt("state", state.getmState());
                        onDataComingMap.putString("desc", state.getDesc());
                        onDataComingMap.putString("name", snDevice.getDesc());
                        onDataComingMap.putString("msg", msg);
                        // DISCONNECTED and CONNECT_FAILED share this event name; the state field
                        // tells them apart.
                        onDataComingMap.putString("event", "DEVICE_STATE_DISCONNECTED");

                        sendEvent(ON_DEVICE_STATE_CHANGE, onDataComingMap);
                    }
                    break;
                    case BoothDeviceConnectState.BLUETOOTH_OFF:
                    case BoothDeviceConnectState.ADDRESS_INVALID:
                    case BoothDeviceConnectState.TYPE_UNSUPPORTED:
                    case BoothDeviceConnectState.SERVICE_NOT_FOUND:
                    case BoothDeviceConnectState.CHARACTERISTIC_NOT_FOUND:
                    case BoothDeviceConnectState.NOTIFY_FAILED:
                    case BoothDeviceConnectState.SEND_FAILED:
                    case BoothDeviceConnectState.DATA_ERROR:
                        {
                        String msg = snDevice.getDesc() + "(" + state.getDesc() + ")";
                        WritableMap onDataComingMap = Arguments.createMap();
                        onDataComingMap.putString("mac", snDevice.getMac());
                        onDataComingMap.putInt("state", state.getmState());
                        onDataComingMap.putString("desc", state.getDesc());
                        onDataComingMap.putString("msg", msg);
                        onDataComingMap.putString("name", snDevice.getDesc());
                        onDataComingMap.putString("event", "DEVICE_STATE_NO_DATA");

                        sendEvent(ON_DEVICE_STATE_CHANGE, onDataComingMap);
                    }
                    break;
                }


            }
        });
        // Runs after every connectDevice, so init and each startConnect both reach it.
        MulticriteriaSDKManager.onResume();
    }


    /**
     * Disconnects the devices of the list built by init and those connected since with startConnect.
     */
    @ReactMethod
    public void disConectDevice() {
        MulticriteriaSDKManager.disConectDevice(sNDeviceList);
    }


    /**
     * Public but not a ReactMethod, so JavaScript reaches it only through scanDevice, which passes
     * true.
     */
    public void scanBlueTooth(boolean b) {
        MulticriteriaSDKManager.scanDevice(this.reactContext, "", b, 100, new ScanCallBack() {
            @Override
            public void getScanResult(BluetoothDevice device) {
                LogUtils.d(TAG, "getScanResult: " + device.toString());

                String address = device.getAddress();
                String name = device.getName();
                int bondState = device.getBondState();

                if ("BDE_WEIXIN_TTM".equals(name)) {
                    // Every matching device is tagged as SNDevice.TYPE_CARDIO here.
                    SNDevice sn = new SNDevice(SNDevice.TYPE_CARDIO, address);
                    LogUtils.d(TAG, "SNDevice: " + sn.toString());

                    WritableMap aMap = Arguments.createMap();
                    aMap.putString("address", address);
                    aMap.putString("name", sn.getDesc());
                    aMap.putInt("type", sn.getType());
                    aMap.putInt("bondState", bondState);
                    aMap.putString("event", "result");

                    sendEvent(ON_SCAN_DEVICE_RESULT, aMap);
                }




            }

            @Override
            public void complete() {
                // 搜索结束
                LogUtils.d("查找蓝牙", "complete");

                WritableMap aMap = Arguments.createMap();
                aMap.putString("event", "complete");
                sendEvent(ON_SCAN_DEVICE_COMPLETE, aMap);


            }

            @Override
            public void getData(BluetoothDevice bluetoothDevice, byte[] bytes) {
                LogUtils.d("查找蓝牙getData", bluetoothDevice.toString());

            }
        });


        LogUtils.d("查找蓝牙", "开始扫描");


    }


    private void sendEvent(String eventName, WritableMap data) {
        if (reactContext != null) {
            // Delivers the payload to every JavaScript listener subscribed to eventName.
            reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                    .emit(eventName, data);
        }
    }

    @Override
    public void onHostResume() {

        // The lifecycle hooks only log; scans and connections are neither paused nor released
        // here.
        LogUtils.d(TAG, "onHostResume: ");
    }

    @Override
    public void onHostPause() {

        LogUtils.d(TAG, "onHostPause: ");
    }

    @Override
    public void onHostDestroy() {

        LogUtils.d(TAG, "onHostDestroy: ");
    }
}
