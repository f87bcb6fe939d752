/*
 * React Native bridge module, named "MengYi" to JavaScript, that starts a Bluetooth scale session
 * and logs the readings it gets. GetInstance installs a listener on the shared device manager and
 * starts Bluetooth. When the manager reports a scale, by service discovery or by advertisement,
 * the scale is kept in mDevice and given the data listener. That listener hands the fixed profile
 * in userJson to the current mDevice, so GetInstance must run before any reading.
 */
package com.zallelia.MengYi;

import android.app.Activity;
import android.util.Log;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.quanolin.vtble.VTDevice;
import com.quanolin.vtble.VTDeviceManager;
import com.quanolin.vtble.VTDeviceScale;
import com.quanolin.vtble.VTModelIdentifier;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collections;

public class MengYiModule extends ReactContextBaseJavaModule {
    private static final String TAG = "MengYi";
    private ReactApplicationContext context;

    private ProgressBar mProgressBar;
    private Button mScanButton;
    private TextView mContent;

    private VTDeviceManager mBleManager;
    private VTDeviceScale mDevice;
    private StringBuffer sbText;
    private MengYiModule module;
    private JSONObject userJson;

    public MengYiModule(ReactApplicationContext reactContext) {
        super(reactContext);
        context = reactContext;
    }

    @Override
    public String getName() {
        return TAG;
    }

    /**
     * Sets up the manager, the listener and userJson, then invokes the callback at once with a
     * start message, without waiting for initialisation or any reading.
     */
    @ReactMethod
    public void GetInstance(Callback successCallback) {
        final Activity activity = getCurrentActivity();
        module = this;
        sbText = new StringBuffer();

        // VTDeviceManager全局单例
        mBleManager = VTDeviceManager.getInstance();
        // 设置APPKEY
        mBleManager.setKey("YOUR_VTBLE_APP_KEY");
        // 设置蓝牙设备管理监听器
        mBleManager.setDeviceManagerListener(new VTDeviceManager.VTDeviceManagerListener() {
            @Override
            public void onInited() {
                Log.d(TAG, "onInited: ");
                // 蓝牙初始化完毕
                Log.d(TAG, "初始化完毕");
                // The scan starts only after the manager reports it is initialised, and only for
                // the single model identifier given here.
                mBleManager.startScan(30, Collections.singletonList(new VTModelIdentifier((byte) 0x03, (byte) 0x03, (byte) 0x06, (byte) 0x0F)));
            }

            @Override
            public void onDeviceDiscovered(VTDevice vtDevice) {
                Log.d(TAG, "onDeviceDiscovered: ");
                // 当扫描到新设备时通知
            }

            @Override
            public void onDeviceConnected(VTDevice vtDevice) {
                Log.d(TAG, "onDeviceConnected: ");
                // 当蓝牙设备已连接
                Log.d(TAG, "已连接");
            }

            @Override
            public void onDeviceDisconnected(VTDevice vtDevice) {
                Log.d(TAG, "onDeviceDisconnected: ");
                // 当蓝牙设备断开连接
                Log.d(TAG, "已断开");
            }

            // This callback and onDeviceAdvDiscovered both overwrite mDevice, so the scale
            // reported most recently is the one that later receives userJson.
            @Override
            public void onDeviceServiceDiscovered(VTDevice vtDevice) {
                Log.d(TAG, "onDeviceServiceDiscovered: ");
                // 保存设备并设置接收秤体数据的Listener
                module.mDevice = (VTDeviceScale) vtDevice;
                // The listener field is set when the module is constructed, so it is already
                // non-null when this callback runs.
                module.mDevice.setScaleDataListener(module.listener);
            }

            @Override
            public void onDevicePaired(VTDevice vtDevice) {
                Log.d(TAG, "onDevicePaired: ");
            }

            @Override
            public void onScanStop() {
                Log.d(TAG, "onScanStop: ");
                // 停止扫描
                Log.d(TAG, "已停止扫描");
            }

            @Override
            public void onDeviceAdvDiscovered(VTDevice vtDevice) {
                Log.d(TAG, "onDeviceAdvDiscovered: ");
                // 发现新的广播设备
                module.mDevice = (VTDeviceScale) vtDevice;
                // 设置接收秤体数据的Listener
                module.mDevice.setScaleDataListener(listener);
            }

            @Override
            public void onDeviceAdvDisappeared(VTDevice vtDevice) {
                Log.d(TAG, "onDeviceAdvDisappeared: ");
                // 广播设备丢失通知
            }
        });

        // 开启蓝牙服务
        mBleManager.startBle(activity);
        // 断开所有蓝牙连接
        mBleManager.disconnectAll();

        // 第三方的用户数据
        userJson = new JSONObject();
        // This fixed profile is passed to the scale on every reading.
        try {
            userJson.put("age", 27);
            userJson.put("height", 175);
            userJson.put("gender", 0);
        } catch (JSONException e1) {
            e1.printStackTrace();
        }

        Log.d(TAG, "初始化开始");
        successCallback.invoke("初始化开始");
    }

    // 设置接收秤体数据的监听器
    private VTDeviceScale.VTDeviceScaleListener listener = new VTDeviceScale.VTDeviceScaleListener() {
        // 通过数据回调
        @Override
        public void onDataAvailable(String data) {
            // Runs on each reading. It sends userJson again to mDevice, the scale last stored by a
            // discovery callback, and then only logs the raw data; nothing goes back to
            // JavaScript.
            mDevice.setmUserInfo(userJson);
            Log.d(TAG, "onDataAvailable: " + data);
        }

        @Override
        public void onRssiReceived(int rssi) {
            super.onRssiReceived(rssi);
            Log.d(TAG, "onRssiReceived: " + rssi);
        }
    };
}
