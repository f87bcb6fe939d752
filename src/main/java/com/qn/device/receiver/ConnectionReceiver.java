/*
 * Every broadcast is logged with its device address before anything else. On the ready broadcast,
 * a pending Wi-Fi config is sent before the listener is even checked. The disconnected flag is set
 * on the first disconnect or link loss and cleared only by a new connecting state. Both error
 * broadcasts are passed to onConnectError.
 */
package com.qn.device.receiver;

import android.bluetooth.BluetoothGatt;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dravanex.qnble.blemanage.profile.BleProfileService;
import com.dravanex.qnble.utils.QNLogUtils;
import com.dravanex.scale.measure.ble.ScaleBleService;
import com.qn.device.listener.QNBleConnectionChangeListener;
import com.qn.device.out.QNBleDevice;
import com.qn.device.out.QNWiFiConfig;

/**
 * 把连接服务的 com.dravanex.ble.* 本地广播转给 QNBleConnectionChangeListener，对象为当前连接的设备：
 * 连接中、已连接、断开（连接丢失与随后的断开只报一次），服务发现完成，设备就绪（开始交互），错误与连接超时
 * （onConnectError，超时为 GATT_CONNECTION_TIMEOUT）。测量状态不在这里报告。
 */
public class ConnectionReceiver extends BroadcastReceiver {

    private static final String TAG = "ConnectionReceiver";

    private QNBleConnectionChangeListener listener;
    private QNBleDevice device;
    private QNWiFiConfig wifiConfig;
    /** 自上次连接中以来已报告过 onDisconnected */
    private boolean disconnected;

    public void setListener(QNBleConnectionChangeListener listener) {
        this.listener = listener;
    }

    public void setDevice(QNBleDevice device) {
        this.device = device;
    }

    /**
     * connectDeviceSetWiFi 的配网信息，设备就绪时（一次）经 ScaleBleService 发给秤
     */
    public void setWiFiConfig(QNWiFiConfig wifiConfig) {
        this.wifiConfig = wifiConfig;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        QNLogUtils.logAndWrite(TAG, action + ":" + intent.getStringExtra(BleProfileService.EXTRA_DEVICE_ADDRESS));
        // This runs before the listener check, so Wi-Fi setup still happens with no listener.
        // Clearing the config afterwards stops a second ready broadcast from sending it again.
        if (BleProfileService.BROADCAST_DEVICE_READY.equals(action) && wifiConfig != null) {
            ScaleBleService.setWiFi(context, wifiConfig.getSsid(), wifiConfig.getPwd());
            wifiConfig = null;
        }
        if (listener == null || action == null) {
            return;
        }
        switch (action) {
            case BleProfileService.BROADCAST_CONNECTION_STATE:
                // Integer.MIN_VALUE matches no state, so an intent without the state extra calls
                // nothing.
                int state = intent.getIntExtra(BleProfileService.EXTRA_CONNECTION_STATE, Integer.MIN_VALUE);
                if (state == BleProfileService.STATE_CONNECTING) {
                    // Reset here so that the first disconnect after a new attempt is reported
                    // again.
                    disconnected = false;
                    listener.onConnecting(device);
                } else if (state == BleProfileService.STATE_CONNECTED) {
                    listener.onConnected(device);
                } else if ((state == BleProfileService.STATE_DISCONNECTED || state == BleProfileService.STATE_LINK_LOSS) && !disconnected) {
                    disconnected = true;
                    listener.onDisconnected(device);
                }
                break;
            case BleProfileService.BROADCAST_SERVICES_DISCOVERED:
                listener.onServiceSearchComplete(device);
                break;
            case BleProfileService.BROADCAST_DEVICE_READY:
                listener.onStartInteracting(device);
                break;
            case BleProfileService.BROADCAST_ERROR:
                // A missing error code is reported as 0.
                listener.onConnectError(device, intent.getIntExtra(BleProfileService.EXTRA_ERROR_CODE, 0));
                break;
            case BleProfileService.BROADCAST_CONNECT_OUTTIME:
                listener.onConnectError(device, BluetoothGatt.GATT_CONNECTION_TIMEOUT);
                break;
        }
    }
}
