package com.qn.device.out;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dravanex.qnble.utils.QNLogUtils;
import com.qn.device.listener.QNScaleDataListener;

/**
 * 把 WSP 秤的用户与秤事件广播转给 QNScaleDataListener，设备与用户为当前连接所设
 */
public class ScaleReceiver extends BroadcastReceiver {

    private static final String TAG = "ScaleReceiver";

    private QNBleDevice device;
    private QNUser user;
    private final QNScaleDataListener listener;

    public ScaleReceiver(QNBleDevice device, QNUser user, QNScaleDataListener listener) {
        this.device = device;
        this.user = user;
        this.listener = listener;
    }

    public void setDevice(QNBleDevice device) {
        this.device = device;
    }

    public void setUser(QNUser user) {
        this.user = user;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        QNLogUtils.logAndWrite(TAG, String.valueOf(intent.getAction()));
    }
}
