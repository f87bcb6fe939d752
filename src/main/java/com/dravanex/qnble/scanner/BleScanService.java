/*
 * Runs one shared system BLE scan for any number of callers, each known by its own scan id. The
 * static startScan and stopScan methods send intents to this service, and onStartCommand passes
 * each one to start or stop. Those methods share the static SCAN_IDS set and scanCallback: a
 * system scan is opened when an id starts and none is running, and it is closed when the last id
 * is removed. Every outcome leaves as a local broadcast through send, and the service stops itself
 * after any command that leaves no id scanning.
 */
package com.dravanex.qnble.scanner;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dravanex.qnble.utils.BleUtils;
import com.dravanex.qnble.utils.QNLogUtils;
import com.qn.device.config.ConfigManager;
import com.qn.device.constant.CheckStatus;
import com.qn.device.out.QNConfig;

import java.util.HashSet;
import java.util.Set;

/**
 * 扫描服务：每个调用方以自己的扫描id开始和停止扫描，有任一id在扫描时系统扫描就一直开着。
 * 结果以本地广播发出：
 * <ul>
 * <li>action_start_scan：该id的扫描开始（extra_scan_id）</li>
 * <li>action_device_appear：扫到一条广播（extra_device 设备，extra_rssi，extra_scan_record 原始广播）</li>
 * <li>action_stop_scan：该id的扫描停止（extra_scan_id；QNConfig 的扫描时长到了时每个id各一条）</li>
 * <li>action_scan_fail：无法扫描（extra_scan_fail_code：系统的扫描错误码，蓝牙未开启时为
 * CheckStatus.ERROR_BLUETOOTH_CLOSED 的码）</li>
 * </ul>
 */
public class BleScanService extends Service {

    private static final String TAG = "BleScanService";

    public static final String ACTION_START_SCAN = "action_start_scan";
    public static final String ACTION_DEVICE_APPEAR = "action_device_appear";
    public static final String ACTION_STOP_SCAN = "action_stop_scan";
    public static final String ACTION_SCAN_FAIL = "action_scan_fail";

    public static final String EXTRA_SCAN_ID = "extra_scan_id";
    public static final String EXTRA_DEVICE = "extra_device";
    public static final String EXTRA_RSSI = "extra_rssi";
    public static final String EXTRA_SCAN_RECORD = "extra_scan_record";
    public static final String EXTRA_SCAN_FAIL_CODE = "extra_scan_fail_code";

    private static final String EXTRA_START = "extra_start";
    private static final String EXTRA_SCAN_NEARBY_DEVICE = "extra_scan_nearby_device";

    /**
     * Main-thread handler that runs the QNConfig scan-duration timer.
     */
    private static final Handler HANDLER = new Handler(Looper.getMainLooper());
    /** 正在扫描的id */
    private static final Set<String> SCAN_IDS = new HashSet<>();
    /**
     * Non-null while a system scan is open. start uses it to decide whether to open one, stop uses
     * it to close the scan, and the duration timer compares against it to tell whether its own
     * scan is still the current one.
     */
    private static ScanCallback scanCallback;

    public static void startScan(Context context, String scanId) {
        // Starts a scan with the nearby-device flag set to false.
        startScan(context, scanId, false);
    }

    /**
     * @param needScanNearbyDevice 不检查定位时以附近设备方式扫描
     */
    public static void startScan(Context context, String scanId, boolean needScanNearbyDevice) {
        Intent intent = new Intent(context, BleScanService.class);
        // The start flag is what marks a start request; stopScan leaves it out, so getBooleanExtra
        // falls back to false and the request is handled as a stop.
        intent.putExtra(EXTRA_START, true);
        intent.putExtra(EXTRA_SCAN_ID, scanId);
        intent.putExtra(EXTRA_SCAN_NEARBY_DEVICE, needScanNearbyDevice);
        context.startService(intent);
    }

    public static void stopScan(Context context, String scanId) {
        Intent intent = new Intent(context, BleScanService.class);
        intent.putExtra(EXTRA_SCAN_ID, scanId);
        context.startService(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent skips straight to the empty check, so the service stops if no id is
        // scanning.
        if (intent != null) {
            String scanId = intent.getStringExtra(EXTRA_SCAN_ID);
            if (intent.getBooleanExtra(EXTRA_START, false)) {
                QNLogUtils.logAndWrite(TAG, "开始扫描:" + scanId + ",附近设备方式:"
                        + intent.getBooleanExtra(EXTRA_SCAN_NEARBY_DEVICE, false));
                start(getApplicationContext(), scanId);
            } else {
                QNLogUtils.logAndWrite(TAG, "停止扫描:" + scanId);
                stop(getApplicationContext(), scanId);
            }
        }
        // This also covers a start that failed, because that id was never added to the set.
        if (SCAN_IDS.isEmpty()) {
            stopSelf();
        }
        // START_NOT_STICKY: if the system kills the service, it does not restart it.
        return START_NOT_STICKY;
    }

    private static void start(final Context context, String scanId) {
        // A second id joins the running scan without opening another. If no scanner is available
        // (Bluetooth off or no adapter), ACTION_SCAN_FAIL is sent, the id is not added, and no
        // ACTION_START_SCAN follows.
        if (scanCallback == null && !startSystemScan(context)) {
            send(context, new Intent(ACTION_SCAN_FAIL)
                    .putExtra(EXTRA_SCAN_FAIL_CODE, CheckStatus.ERROR_BLUETOOTH_CLOSED.getCode()));
            return;
        }
        // Starting an id that is already scanning leaves the set unchanged but sends
        // ACTION_START_SCAN again.
        SCAN_IDS.add(scanId);
        send(context, new Intent(ACTION_START_SCAN).putExtra(EXTRA_SCAN_ID, scanId));
    }

    /**
     * 打开系统扫描；QNConfig 设了扫描时长时，到时停止所有id。蓝牙未开启时返回 false
     */
    private static boolean startSystemScan(final Context context) {
        BluetoothAdapter adapter = BleUtils.getBluetoothAdapter(context);
        // A disabled or missing adapter yields no scanner, so start reports
        // ERROR_BLUETOOTH_CLOSED.
        BluetoothLeScanner scanner = adapter == null || !adapter.isEnabled() ? null : adapter.getBluetoothLeScanner();
        if (scanner == null) {
            return false;
        }
        final ScanCallback callback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, android.bluetooth.le.ScanResult result) {
                // A result with no scan record is sent with a null EXTRA_SCAN_RECORD.
                byte[] record = result.getScanRecord() == null ? null : result.getScanRecord().getBytes();
                send(context, new Intent(ACTION_DEVICE_APPEAR)
                        .putExtra(EXTRA_DEVICE, result.getDevice())
                        .putExtra(EXTRA_RSSI, result.getRssi())
                        .putExtra(EXTRA_SCAN_RECORD, record));
            }

            @Override
            public void onScanFailed(int errorCode) {
                QNLogUtils.logAndWrite(TAG, "扫描失败:" + errorCode);
                // On failure every id is dropped and the callback is cleared, with no
                // ACTION_STOP_SCAN for any of them. The next start then opens a fresh system scan.
                SCAN_IDS.clear();
                scanCallback = null;
                send(context, new Intent(ACTION_SCAN_FAIL).putExtra(EXTRA_SCAN_FAIL_CODE, errorCode));
            }
        };
        // Stored before the scan starts, so the timer below and stop can refer to this exact
        // callback.
        scanCallback = callback;
        ScanSettings settings = new ScanSettings.Builder()
                .setScanMode(ScanConfigManager.getInstance().getConfig().getScanMode()).build();
        // A null filter list means every advertisement in range is reported.
        scanner.startScan(null, settings, callback);

        QNConfig config = ConfigManager.getInstance().getConfig();
        // The duration is passed to postDelayed, so it is in milliseconds. With no config, or a
        // duration of zero or less, the scan runs until its ids are stopped.
        if (config != null && config.getDuration() > 0) {
            HANDLER.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // If this scan was closed, and maybe reopened, before the timer fired,
                    // scanCallback is null or a different object, so a stale timer does nothing.
                    if (scanCallback == callback) {
                        QNLogUtils.logAndWrite(TAG, "扫描时长已到");
                        // Iterates over a copy because stop removes from SCAN_IDS; looping over
                        // the set itself would throw ConcurrentModificationException. Each id gets
                        // its own ACTION_STOP_SCAN, and the last one closes the scan.
                        for (String scanId : SCAN_IDS.toArray(new String[0])) {
                            stop(context, scanId);
                        }
                    }
                }
            }, config.getDuration());
        }
        return true;
    }

    /**
     * 停止该id的扫描；最后一个id停止时关闭系统扫描
     */
    private static void stop(Context context, String scanId) {
        // Only an id that was scanning gets ACTION_STOP_SCAN; an unknown id is ignored without any
        // broadcast.
        if (SCAN_IDS.remove(scanId)) {
            send(context, new Intent(ACTION_STOP_SCAN).putExtra(EXTRA_SCAN_ID, scanId));
        }
        // The system scan closes only when no id is left.
        if (SCAN_IDS.isEmpty() && scanCallback != null) {
            BluetoothAdapter adapter = BleUtils.getBluetoothAdapter(context);
            BluetoothLeScanner scanner = adapter == null ? null : adapter.getBluetoothLeScanner();
            if (scanner != null) {
                scanner.stopScan(scanCallback);
            }
            // Cleared even when there was no scanner to call stopScan on, such as after Bluetooth
            // was turned off, so the next start opens a new scan.
            scanCallback = null;
        }
    }

    private static void send(Context context, Intent intent) {
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Not bindable; it is used only through startService.
        return null;
    }
}
