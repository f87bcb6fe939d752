/*
 * Started service that measures one broadcast scale at a time without connecting to it.
 * onStartCommand first releases any earlier session. For a start request it then picks a decoder
 * by scale category, registers a receiver for device-appear events and starts the scan. The
 * receiver passes only the chosen scale's manufacturer data to the decoder. Results come back
 * through measureCallback and pairingCallback, which send turns into local broadcasts. The session
 * lives in static fields that the receiver reads, and only onStartCommand replaces or clears them.
 * FoodScanManager also uses manufacturerData, pairingCallback and send.
 */
package com.dravanex.scale.measure.broadcast;

import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.util.SparseArray;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dravanex.qnble.blemanage.profile.BleProfileService;
import com.dravanex.qnble.scanner.BleScanService;
import com.dravanex.qnble.scanner.ScanRecord;
import com.dravanex.qnble.utils.QNLogUtils;
import com.dravanex.scale.decoder.BaseDecoder;
import com.dravanex.scale.decoder.MeasureCallback;
import com.dravanex.scale.decoder.broadcast.BroadcastLegacyDecoder;
import com.dravanex.scale.decoder.broadcast.BroadcastMeasureDecoder;
import com.dravanex.scale.decoder.broadcast.DoubleConnectCallback;
import com.dravanex.scale.decoder.broadcast.Qs1BroadcastDecoder;
import com.dravanex.scale.measure.ble.ScaleBleServiceManager;
import com.dravanex.scale.model.BleScale;
import com.dravanex.scale.model.BleScaleData;
import com.dravanex.scale.model.BleUser;
import com.dravanex.scale.model.ScaleMeasuredBean;

import java.util.ArrayList;
import java.util.List;

/**
 * 广播秤的测量服务：以扫描id "ScaleBroadcastService" 扫描，把所测秤的每条广播（第一个厂商数据）交给
 * 按秤类别选的解码器（120 BroadcastLegacyDecoder，121 BroadcastMeasureDecoder，124 Qs1BroadcastDecoder），
 * 结果以连接的秤同样的本地广播发出（ScaleBleServiceManager 与 BleProfileService 的 action 与 extra），
 * 每条都带 EXTRA_DEVICE_ADDRESS：
 * <ul>
 * <li>BROADCAST_GET_REAL_TIME_WEIGHT：实时体重（EXTRA_WEIGHT，kg）</li>
 * <li>BROADCAST_GET_REAL_TIME_DATA：稳定的测量数据（EXTRA_SCALE_DATA，已算出身体成分的 BleScaleData；
 * EXTRA_USER，算它的用户）</li>
 * <li>BROADCAST_GET_STORE_DATA：秤上存储的测量数据（EXTRA_STORE_DATA，ArrayList&lt;BleScaleData&gt;）</li>
 * <li>BROADCAST_CONNECTION_STATE：测量状态（EXTRA_CONNECTION_STATE：6 实时体重，7 测阻抗，9 测量完成），
 * 一对一秤与本机绑定时为 STATE_CONNECTED</li>
 * <li>BROADCAST_ERROR：一对一秤已与其他手机绑定（EXTRA_ERROR_CODE 为 ERROR_OTHER_DEVICE_CONNECTED）</li>
 * </ul>
 */
public class ScaleBroadcastService extends Service {

    private static final String TAG = "ScaleBroadcastService";
    private static final String SCAN_ID = "ScaleBroadcastService";

    private static final String EXTRA_SCALE = "com.dravanex.scale.constant.EXTRA_SCALE";

    /**
     * The value pairingCallback puts under EXTRA_ERROR_CODE.
     */
    public static final int ERROR_OTHER_DEVICE_CONNECTED = 2001;

    private static final String ACTION_START = "ACTION_SCALE_BROADCAST_START";
    private static final String ACTION_STOP = "ACTION_SCALE_BROADCAST_STOP";
    private static final String EXTRA_NEED_CHECK_GPS = "EXTRA_NEED_CHECK_GPS";

    /**
     * Session state is static, so the scan receiver and any service instance see the same scale
     * and decoder. All three fields are set in onStartCommand and cleared by release.
     */
    private static BleScale scale;
    private static BaseDecoder decoder;
    private static BroadcastReceiver scanReceiver;

    /**
     * 开始测量该秤；needCheckGPS 为 QNConfig 的 notCheckGPS，为 true 时以附近设备方式扫描
     */
    public static void start(Context context, BleScale scale, BleUser user, boolean needCheckGPS) {
        Intent intent = new Intent(context, ScaleBroadcastService.class).setAction(ACTION_START);
        intent.putExtra(EXTRA_SCALE, scale);
        intent.putExtra(ScaleBleServiceManager.EXTRA_USER, user);
        intent.putExtra(EXTRA_NEED_CHECK_GPS, needCheckGPS);
        // Runs onStartCommand even when the service is already running, which replaces the current
        // session.
        context.startService(intent);
    }

    public static void stop(Context context) {
        // Also goes through onStartCommand: release ends the session, and because the action is
        // not a start, the service then stops itself.
        context.startService(new Intent(context, ScaleBroadcastService.class).setAction(ACTION_STOP));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Context context = getApplicationContext();
        // Every command begins by tearing down the previous session, so a start for another scale
        // never leaves two scans or decoders running.
        release(context);
        if (intent != null && ACTION_START.equals(intent.getAction())) {
            scale = intent.getParcelableExtra(EXTRA_SCALE);
            BleUser user = intent.getParcelableExtra(ScaleBleServiceManager.EXTRA_USER);
            QNLogUtils.logAndWrite(TAG, "开始测量:" + scale);
            decoder = createDecoder(context, scale, user);
            if (decoder != null) {
                listen(context);
                // The receiver is registered before the scan starts.
                BleScanService.startScan(context, SCAN_ID, intent.getBooleanExtra(EXTRA_NEED_CHECK_GPS, false));
                // Not sticky: if the process is killed the service is not recreated, so a session
                // is never resumed without its start intent.
                return START_NOT_STICKY;
            }
        }
        // Reached for a stop request, a null intent or a scale that has no decoder; the session
        // has already been released here.
        stopSelf();
        return START_NOT_STICKY;
    }

    private static BaseDecoder createDecoder(Context context, BleScale scale, BleUser user) {
        // Every callback is bound to this scale's MAC, which each broadcast carries.
        MeasureCallback callback = measureCallback(context, scale.getMac());
        switch (scale.getScaleCategory()) {
            case 120:
                return new BroadcastLegacyDecoder(context, scale, user, callback);
            case 121:
                return new BroadcastMeasureDecoder(context, scale, user, callback);
            case 124:
                // Only the one-to-one scale also reports pairing results.
                return new Qs1BroadcastDecoder(context, scale, user, callback, pairingCallback(context, scale.getMac()));
            default:
                // No decoder for any other category, and onStartCommand then stops the service.
                QNLogUtils.logAndWrite(TAG, "不是广播秤:" + scale.getScaleCategory());
                return null;
        }
    }

    /** 把所测秤的广播交给解码器 */
    private static void listen(Context context) {
        scanReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                BluetoothDevice device = intent.getParcelableExtra(BleScanService.EXTRA_DEVICE);
                byte[] data = manufacturerData(intent);
                // Reads the static decoder and scale when each event is delivered. Other devices,
                // matched case-insensitively by MAC, and advertisements with no manufacturer data
                // are skipped.
                if (decoder != null && device != null && device.getAddress().equalsIgnoreCase(scale.getMac()) && data != null) {
                    // The service UUID argument is null for advertisements.
                    decoder.decodeData(null, data);
                }
            }
        };
        LocalBroadcastManager.getInstance(context).registerReceiver(scanReceiver,
                new IntentFilter(BleScanService.ACTION_DEVICE_APPEAR));
    }

    /** action_device_appear 中广播的第一个厂商数据，没有时为 null */
    static byte[] manufacturerData(Intent deviceAppear) {
        ScanRecord record = ScanRecord.parseFromBytes(deviceAppear.getByteArrayExtra(BleScanService.EXTRA_SCAN_RECORD));
        SparseArray<byte[]> data = record == null ? null : record.getManufacturerSpecificData();
        // SparseArray orders its entries by key, so valueAt(0) is the data with the lowest
        // manufacturer id when an advertisement carries several.
        return data == null || data.size() == 0 ? null : data.valueAt(0);
    }

    private static void release(Context context) {
        // Scan and advertiser are stopped only when a receiver was registered, that is after a
        // start that found a decoder; the fields below are cleared every time.
        if (scanReceiver != null) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(scanReceiver);
            BleScanService.stopScan(context, SCAN_ID);
            // A one-to-one scale can have made the phone advertise an answer. getInstance(null)
            // also replaces the advertiser's status callback with null.
            QNAdvertiseManager.getInstance(null).stop(context);
            QNLogUtils.logAndWrite(TAG, "停止测量:" + scale);
        }
        scanReceiver = null;
        // Stopped while the decoder can still be reached, before the reference is dropped.
        if (decoder instanceof Qs1BroadcastDecoder) {
            ((Qs1BroadcastDecoder) decoder).stopKeepAlive();
        }
        decoder = null;
        scale = null;
    }

    private static MeasureCallback measureCallback(final Context context, final String mac) {
        return new MeasureCallback() {
            @Override
            public void onGetData(ScaleMeasuredBean scaleData) {
                send(context, ScaleBleServiceManager.BROADCAST_GET_REAL_TIME_DATA, mac, new Intent()
                        .putExtra(ScaleBleServiceManager.EXTRA_SCALE_DATA, scaleData.getData())
                        .putExtra(ScaleBleServiceManager.EXTRA_USER, scaleData.getUser()));
            }

            @Override
            public void onGetRealTimeWeight(double weight, double unit) {
                // The unit argument is not forwarded; the weight is sent as given, in kg.
                send(context, ScaleBleServiceManager.BROADCAST_GET_REAL_TIME_WEIGHT, mac,
                        new Intent().putExtra(ScaleBleServiceManager.EXTRA_WEIGHT, weight));
            }

            @Override
            public void onGetStoreData(List<ScaleMeasuredBean> scaleDataList) {
                // Only the BleScaleData of each record goes out; the users held in the beans are
                // not sent.
                ArrayList<BleScaleData> list = new ArrayList<>();
                for (ScaleMeasuredBean bean : scaleDataList) {
                    list.add(bean.getData());
                }
                send(context, ScaleBleServiceManager.BROADCAST_GET_STORE_DATA, mac,
                        new Intent().putExtra(ScaleBleServiceManager.EXTRA_STORE_DATA, list));
            }

            @Override
            public void onMeasureStateChange(int state) {
                // Sent whether or not anything is connected, unlike the connected-scale manager,
                // which forwards states only while connected.
                send(context, BleProfileService.BROADCAST_CONNECTION_STATE, mac,
                        new Intent().putExtra(BleProfileService.EXTRA_CONNECTION_STATE, state));
            }
        };
    }

    /** 一对一秤（体重秤或厨房秤）的绑定结果，以本地广播发出 */
    static DoubleConnectCallback pairingCallback(final Context context, final String mac) {
        return new DoubleConnectCallback() {
            @Override
            public void onPaired() {
                // Pairing success is reported as the connection state STATE_CONNECTED, on the same
                // action as the measuring states.
                send(context, BleProfileService.BROADCAST_CONNECTION_STATE, mac,
                        new Intent().putExtra(BleProfileService.EXTRA_CONNECTION_STATE, BleProfileService.STATE_CONNECTED));
            }

            @Override
            public void onOtherDeviceConnected() {
                send(context, BleProfileService.BROADCAST_ERROR, mac,
                        new Intent().putExtra(BleProfileService.EXTRA_ERROR_CODE, ERROR_OTHER_DEVICE_CONNECTED));
            }
        };
    }

    /**
     * 以 action 发出一条本地广播，extras 之外带秤的 MAC
     */
    static void send(Context context, String action, String mac, Intent extras) {
        // setAction and putExtra change the given intent itself and return it, so the caller's
        // extras intent becomes the broadcast.
        LocalBroadcastManager.getInstance(context).sendBroadcast(
                extras.setAction(action).putExtra(BleProfileService.EXTRA_DEVICE_ADDRESS, mac));
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Not bindable; only startService drives it.
        return null;
    }
}
