/*
 * A BroadcastReceiver that switches on the intent's action and makes at most one listener call per
 * broadcast. The device and user fields are read when the broadcast arrives, so setDevice and
 * setUser affect every broadcast received afterwards, including records measured earlier.
 */
package com.qn.device.out;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dravanex.qnble.blemanage.profile.BleProfileService;
import com.dravanex.qnble.utils.QNLogUtils;
import com.dravanex.scale.measure.ble.ScaleBleServiceManager;
import com.dravanex.scale.model.BleScaleData;
import com.qn.device.listener.QNScaleDataListener;

import java.util.ArrayList;
import java.util.List;

/**
 * 把测量服务的本地广播转给 QNScaleDataListener，设备与用户为当前连接所设：实时体重、稳定的测量
 * （转成 QNScaleData）、秤上存储的测量（QNScaleStoreData）、电量，以及连接与测量状态
 */
public class DataReceiver extends BroadcastReceiver {

    private static final String TAG = "DataReceiver";

    /**
     * Both device and user can be replaced after construction, and each callback uses whatever
     * value is current at that moment.
     */
    private QNBleDevice device;
    private QNUser user;
    /**
     * Fixed for the receiver's life; every handled action ends in a call on it.
     */
    private final QNScaleDataListener listener;

    public DataReceiver(QNBleDevice device, QNUser user, QNScaleDataListener listener) {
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
        String action = intent.getAction();
        // Intents with no action are dropped before the switch, because switching on a null String
        // throws a NullPointerException.
        if (action == null) {
            return;
        }
        // Actions other than the five cases below pass through the switch without any callback.
        switch (action) {
            case BleProfileService.BROADCAST_CONNECTION_STATE:
                // A missing state extra reads as 0, the value WspMeasureListener uses for a
                // finished session.
                listener.onScaleStateChange(device, intent.getIntExtra(BleProfileService.EXTRA_CONNECTION_STATE, 0));
                break;
            case ScaleBleServiceManager.BROADCAST_GET_REAL_TIME_WEIGHT:
                // A missing weight extra reads as 0.
                listener.onGetUnsteadyWeight(device, intent.getDoubleExtra(ScaleBleServiceManager.EXTRA_WEIGHT, 0));
                break;
            case ScaleBleServiceManager.BROADCAST_GET_REAL_TIME_DATA:
                // The intent's user extra is not read; the result is tied to this receiver's user
                // field, and a missing data extra means no callback at all.
                BleScaleData data = (BleScaleData) intent.getSerializableExtra(ScaleBleServiceManager.EXTRA_SCALE_DATA);
                if (data != null) {
                    QNLogUtils.logAndWrite(TAG, "测量完成:" + data.getWeight());
                    listener.onGetScaleData(device, new QNScaleData().convertData(device, data, user));
                }
                break;
            case ScaleBleServiceManager.BROADCAST_GET_STORE_DATA:
                @SuppressWarnings("unchecked")
                List<BleScaleData> records = (List<BleScaleData>) intent.getSerializableExtra(ScaleBleServiceManager.EXTRA_STORE_DATA);
                List<QNScaleStoreData> storedList = new ArrayList<>();
                for (int i = 0; records != null && i < records.size(); i++) {
                    QNScaleStoreData stored = new QNScaleStoreData();
                    // Each record gets the current device and user. Only weight, measure time and
                    // the two resistances are copied from the stored record.
                    stored.setUser(user);
                    stored.setBleDevice(device);
                    stored.setWeight(records.get(i).getWeight());
                    stored.setMeasureTime(records.get(i).getMeasureTime());
                    stored.setResistance50(records.get(i).getResistance50());
                    stored.setResistance500(records.get(i).getResistance500());
                    storedList.add(stored);
                }
                listener.onGetStoredScale(device, storedList);
                break;
            case ScaleBleServiceManager.BROADCAST_GET_BATTERY_DATA:
                // A missing battery extra reads as 0.
                listener.onGetElectric(device, intent.getIntExtra(ScaleBleServiceManager.EXTRA_BATTERY, 0));
                break;
        }
    }
}
