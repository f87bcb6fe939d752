/*
 * Receives scan-service broadcasts and posts every listener call to the given handler, so listener
 * code runs on that handler's thread. Start and stop are forwarded only when the intent's scan id
 * equals QNBleApi.SCAN_ID. Scan failures and found devices are handled whichever scan they came
 * from. A found device is rebuilt into a ScanResult from the intent's device, raw scan record and
 * RSSI. It is then filtered and built into one of three device classes according to the scale
 * type.
 */
package com.qn.device.receiver;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.dravanex.qnble.scanner.BleScanService;
import com.dravanex.qnble.scanner.ScanRecord;
import com.dravanex.qnble.scanner.ScanResult;
import com.dravanex.qnble.utils.QNLogUtils;
import com.dravanex.scale.utils.ScaleBleUtils;
import com.qn.device.listener.QNBleDeviceDiscoveryListener;
import com.qn.device.out.QNBleApi;
import com.qn.device.out.QNBleBroadcastDevice;
import com.qn.device.out.QNBleDevice;
import com.qn.device.out.QNBleKitchenDevice;
import com.qn.device.util.ScaleScanUtils;

/**
 * 把 BleScanService 的扫描广播转给 QNBleDeviceDiscoveryListener（经 handler）：QNBleApi.SCAN_ID 的开始与
 * 停止、扫描失败，以及扫到的 SDK 支持的秤，按类型给出：120、121 广播秤为 QNBleBroadcastDevice，123 厨房秤
 * 与 125 一对一厨房秤为 QNBleKitchenDevice，其余为 QNBleDevice
 */
public class DiscoveryReceiver extends BroadcastReceiver {

    private static final String TAG = "DiscoveryReceiver";

    private final QNBleDeviceDiscoveryListener listener;
    private final Handler handler;
    private final Context context;

    public DiscoveryReceiver(QNBleDeviceDiscoveryListener listener, Handler handler, Context context) {
        this.listener = listener;
        this.handler = handler;
        // The application context is kept instead of the caller's. It is used to stop scans and to
        // build broadcast devices.
        this.context = context.getApplicationContext();
    }

    /**
     * 停止 SDK 的扫描，停止结果经 action_stop_scan 回来
     */
    public void stopScan() {
        BleScanService.stopScan(context, QNBleApi.SCAN_ID);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Computed once for all branches, although only the start and stop branches use it.
        boolean ours = QNBleApi.SCAN_ID.equals(intent.getStringExtra(BleScanService.EXTRA_SCAN_ID));
        if (BleScanService.ACTION_START_SCAN.equals(action) && ours) {
            handler.post(listener::onStartScan);
        } else if (BleScanService.ACTION_STOP_SCAN.equals(action) && ours) {
            handler.post(listener::onStopScan);
        } else if (BleScanService.ACTION_SCAN_FAIL.equals(action)) {
            // Read into a final local because the lambda runs later on the handler.
            final int code = intent.getIntExtra(BleScanService.EXTRA_SCAN_FAIL_CODE, 0);
            handler.post(() -> listener.onScanFail(code));
        } else if (BleScanService.ACTION_DEVICE_APPEAR.equals(action)) {
            BluetoothDevice device = intent.getParcelableExtra(BleScanService.EXTRA_DEVICE);
            ScanRecord record = ScanRecord.parseFromBytes(intent.getByteArrayExtra(BleScanService.EXTRA_SCAN_RECORD));
            // A null device or a null parsed record skips discovery without any callback.
            if (device != null && record != null) {
                // A missing RSSI extra becomes 0.
                discover(new ScanResult(device, record, intent.getIntExtra(BleScanService.EXTRA_RSSI, 0)));
            }
        }
    }

    private void discover(ScanResult scanResult) {
        // A result must match at least one of the three scale checks and also pass
        // isSupportedDevice before its type is read.
        boolean qnDevice = ScaleBleUtils.isQNScale(scanResult) || ScaleScanUtils.isHealthScale(scanResult)
                || ScaleScanUtils.isHeightWeightScale(scanResult);
        if (!qnDevice || !ScaleScanUtils.isSupportedDevice(scanResult)) {
            return;
        }
        int type = ScaleBleUtils.checkScaleType(scanResult);
        QNLogUtils.log(TAG, "发现设备:" + scanResult.getMac() + ",类型:" + type);
        // For example, type 123 produces a QNBleKitchenDevice delivered through
        // onKitchenDeviceDiscover. Any type not listed here falls through to a plain QNBleDevice.
        if (type == 120 || type == 121) {
            final QNBleBroadcastDevice device = new QNBleBroadcastDevice();
            // The device object is built on the receiving thread; only the listener call is
            // posted.
            device.buildData(context, scanResult);
            handler.post(() -> listener.onBroadcastDeviceDiscover(device));
        } else if (type == 123 || type == 125) {
            final QNBleKitchenDevice device = new QNBleKitchenDevice();
            device.buildData(scanResult);
            handler.post(() -> listener.onKitchenDeviceDiscover(device));
        } else {
            final QNBleDevice device = new QNBleDevice().getBleDevice(scanResult);
            handler.post(() -> listener.onDeviceDiscover(device));
        }
    }
}
