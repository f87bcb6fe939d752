/*
 * Forwards the system Bluetooth adapter's on and off changes to the listener set through
 * setListener. Intermediate turning-on and turning-off states, and other actions, are only logged
 * or dropped.
 */
package com.qn.device.receiver;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dravanex.qnble.utils.QNLogUtils;
import com.qn.device.constant.QNBLEState;
import com.qn.device.listener.QNBleStateListener;

/**
 * 系统蓝牙开关（ACTION_STATE_CHANGED）转给 QNBleStateListener：打开为 PoweredOn，关闭为 PoweredOff
 */
public class BluetoothStateReceiver extends BroadcastReceiver {

    private QNBleStateListener listener;

    public void setListener(QNBleStateListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // With no listener nothing is logged either, because this check comes before the log.
        if (listener == null || !BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction())) {
            return;
        }
        // A missing state extra reads as BluetoothAdapter.ERROR, which matches neither branch and
        // is only logged.
        int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
        QNLogUtils.logAndWrite("BluetoothStateReceiver", "系统蓝牙状态:" + state);
        if (state == BluetoothAdapter.STATE_ON) {
            listener.onBleSystemState(QNBLEState.PoweredOn);
        } else if (state == BluetoothAdapter.STATE_OFF) {
            listener.onBleSystemState(QNBLEState.PoweredOff);
        }
    }
}
