/*
 * One callback per connection stage, each given the device concerned; onConnectError adds a
 * numeric error code.
 */
package com.qn.device.listener;

import com.qn.device.out.QNBleDevice;

/**
 * 设备连接状态变化
 */
public interface QNBleConnectionChangeListener {
    void onConnecting(QNBleDevice device);

    void onConnected(QNBleDevice device);

    void onServiceSearchComplete(QNBleDevice device);

    /** 设备已就绪，开始交互 */
    void onStartInteracting(QNBleDevice device);

    void onDisconnecting(QNBleDevice device);

    void onDisconnected(QNBleDevice device);

    void onConnectError(QNBleDevice device, int errorCode);
}
