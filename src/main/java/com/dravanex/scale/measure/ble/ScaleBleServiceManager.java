package com.dravanex.scale.measure.ble;

import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.content.Intent;

import com.dravanex.qnble.blemanage.profile.BleManager;
import com.dravanex.qnble.blemanage.profile.BleProfileServiceManager;
import com.dravanex.qnble.utils.QNLogUtils;
import com.dravanex.scale.config.ScaleConfigManager;
import com.dravanex.scale.decoder.MeasureDecoder;
import com.dravanex.scale.model.BleScale;
import com.dravanex.scale.model.BleScaleConfig;
import com.dravanex.scale.model.BleScaleData;
import com.dravanex.scale.model.BleUser;
import com.dravanex.scale.model.ScaleMeasuredBean;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * One connected scale's session: connects it, sends it the time, the unit and the user once it is
 * ready, decodes its notifications (ScaleBleDecoder) and sends the results out as the SDK's local
 * broadcasts, each with the scale's address (BleProfileService.EXTRA_DEVICE_ADDRESS):
 * <ul>
 * <li>BROADCAST_GET_REAL_TIME_WEIGHT: EXTRA_WEIGHT, kg;</li>
 * <li>BROADCAST_GET_REAL_TIME_DATA: EXTRA_SCALE_DATA, a steady reading with its body composition
 * (BleScaleData), and EXTRA_USER, the user it was computed for (with the measured height on a
 * height machine);</li>
 * <li>BROADCAST_GET_STORE_DATA: EXTRA_STORE_DATA, the records the scale kept (ArrayList of
 * BleScaleData);</li>
 * <li>BROADCAST_GET_BATTERY_DATA: EXTRA_BATTERY, percent;</li>
 * <li>measuring states (6 weighing, 7 measuring resistance, 9 done) as
 * BleProfileService.BROADCAST_CONNECTION_STATE.</li>
 * </ul>
 */
public class ScaleBleServiceManager extends BleProfileServiceManager implements ScaleBleDecoder.Callback {

    public static final String BROADCAST_GET_REAL_TIME_WEIGHT = "com.dravanex.scale.constant.BROADCAST_GET_REAL_TIME_WEIGHT";
    public static final String BROADCAST_GET_REAL_TIME_DATA = "com.dravanex.scale.constant.BROADCAST_GET_REAL_TIME_DATA";
    public static final String BROADCAST_GET_STORE_DATA = "com.dravanex.scale.constant.BROADCAST_GET_STORE_DATA";
    public static final String BROADCAST_GET_BATTERY_DATA = "com.dravanex.scale.constant.BROADCAST_GET_BATTERY_DATA";
    public static final String EXTRA_WEIGHT = "com.dravanex.scale.constant.EXTRA_WEIGHT";
    public static final String EXTRA_SCALE_DATA = "com.dravanex.scale.constant.EXTRA_SCALE_DATA";
    public static final String EXTRA_USER = "com.dravanex.scale.constant.EXTRA_USER";
    public static final String EXTRA_STORE_DATA = "com.dravanex.scale.constant.EXTRA_STORE_DATA";
    public static final String EXTRA_BATTERY = "com.dravanex.scale.constant.EXTRA_BATTERY";

    private static final String TAG = "ScaleBleServiceManager";

    protected BleScale scale;
    protected BleUser user;
    protected BleManager bleManager;
    protected MeasureDecoder decoder;

    public ScaleBleServiceManager(Context context) {
        super(context);
    }

    /** Runs a start or stop request of its service (ScaleBleService, HeightScaleBleService). */
    public void handleWork(Intent intent) {
        if ("ACTION_SCALE_BLE_START_CONNECT".equals(intent.getAction())) {
            BleScale scale = intent.getParcelableExtra("com.dravanex.scale.constant.EXTRA_SCALE");
            // The user comes under EXTRA_USER, the same key that ScaleBleService.start writes.
            BleUser user = intent.getParcelableExtra(EXTRA_USER);
            connect(mContext, scale, user);
        } else if ("ACTION_SCALE_BLE_DISCONNECT".equals(intent.getAction())) {
            disconnect();
        } else if ("ACTION_SCALE_BLE_SET_WIFI".equals(intent.getAction()) && mConnected) {
            bleManager.writeCharacteristic(ScaleBleDecoder.wifiPacket(intent.getStringExtra("EXTRA_WIFI_SSID"),
                    intent.getStringExtra("EXTRA_WIFI_PWD")));
        }
    }

    /** Connects the scale for that user; a null scale or user drops the link instead. */
    public void connect(Context context, BleScale bleScale, BleUser bleUser) {
        // Without a scale or a user there is nothing to decode for, so the current link is dropped
        // instead.
        if (bleScale == null || bleUser == null) {
            QNLogUtils.logAndWrite(TAG, "connect without scale or user");
            disconnect();
            return;
        }
        scale = bleScale;
        user = bleUser;
        onStart(bleScale.getMac());
    }

    /** Drops the link; the disconnection is broadcast when the scale has gone. */
    public void disconnect() {
        if (bleManager != null) {
            bleManager.disconnect();
        }
    }

    @Override
    protected BleManager initializeManager() {
        // Made once and reused for every connection, with the decoder's service, write and notify
        // UUIDs.
        if (bleManager == null) {
            bleManager = new BleManager(mContext, ScaleBleDecoder.SERVICE, ScaleBleDecoder.WRITE, ScaleBleDecoder.NOTIFY);
        }
        return bleManager;
    }

    /** The decoder of this scale's notifications, made on each connection. */
    protected MeasureDecoder createDecoder() {
        // Reads scale and user, which connect sets before the link comes up.
        return new ScaleBleDecoder(scale, user, this);
    }

    @Override
    public void onDeviceConnected() {
        super.onDeviceConnected();
        // A fresh decoder per connection clears lastState and any half-received stored batch from
        // the previous link.
        decoder = createDecoder();
    }

    @Override
    public void onDeviceReady() {
        super.onDeviceReady();
        BleScaleConfig config = ScaleConfigManager.getInstance().getScaleConfig();
        // With no saved config, the scale is set to kg, code 0.
        sendSettings(config == null ? 0 : config.getScaleUnit());
    }

    /** What the scale needs once ready, with the unit the app set (kg when none): time, unit, user. */
    protected void sendSettings(int unit) {
        // Time, unit and user go out in this order every time the scale becomes ready.
        bleManager.writeCharacteristic(ScaleBleDecoder.timePacket(new Date()));
        bleManager.writeCharacteristic(ScaleBleDecoder.unitPacket(unit));
        bleManager.writeCharacteristic(ScaleBleDecoder.userPacket(user));
    }

    @Override
    public void onDataReceived(BluetoothGattCharacteristic characteristic, byte[] value) {
        QNLogUtils.logAndWrite(TAG, "received " + QNLogUtils.byte2hex(value));
        // Data that arrives before any connection has made a decoder is dropped.
        if (decoder != null) {
            decoder.decodeData(characteristic.getService().getUuid(), value);
        }
    }

    @Override
    public void onGetRealTimeWeight(double weight, double unit) {
        Intent intent = new Intent(BROADCAST_GET_REAL_TIME_WEIGHT);
        // Only the weight goes out; the unit argument is not forwarded.
        intent.putExtra(EXTRA_WEIGHT, weight);
        sendBroadcast(intent);
    }

    @Override
    public void onGetData(ScaleMeasuredBean scaleData) {
        Intent intent = new Intent(BROADCAST_GET_REAL_TIME_DATA);
        // EXTRA_USER is the user the reading was computed for. On a height machine it holds the
        // measured height, not this.user's.
        intent.putExtra(EXTRA_SCALE_DATA, scaleData.getData());
        intent.putExtra(EXTRA_USER, scaleData.getUser());
        sendBroadcast(intent);
    }

    @Override
    public void onGetStoreData(List<ScaleMeasuredBean> scaleDataList) {
        // Only each record's BleScaleData is sent, as an ArrayList put into the Intent.
        ArrayList<BleScaleData> records = new ArrayList<>();
        for (ScaleMeasuredBean bean : scaleDataList) {
            records.add(bean.getData());
        }
        Intent intent = new Intent(BROADCAST_GET_STORE_DATA);
        intent.putExtra(EXTRA_STORE_DATA, records);
        sendBroadcast(intent);
    }

    @Override
    public void onGetElectric(int percent) {
        Intent intent = new Intent(BROADCAST_GET_BATTERY_DATA);
        intent.putExtra(EXTRA_BATTERY, percent);
        sendBroadcast(intent);
    }

    @Override
    public void onMeasureStateChange(int state) {
        // Measuring states share the connection-state broadcast, and they are sent only while
        // connected.
        if (mConnected) {
            sendConnectionState(state);
        }
    }
}
