/*
 * Each change arrives as a QNBLEState constant rather than its ordinal.
 */
package com.qn.device.listener;

import com.qn.device.constant.QNBLEState;

/**
 * 系统蓝牙状态变化
 */
public interface QNBleStateListener {
    void onBleSystemState(QNBLEState state);
}
