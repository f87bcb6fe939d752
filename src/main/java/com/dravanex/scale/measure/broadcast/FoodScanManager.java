/*
 * Singleton that scans for kitchen-scale advertisements and turns each into a local broadcast.
 * startScan registers a receiver for device-appear events and starts the scan. Every event goes
 * through decode, which keeps only kitchen scales, creates one decoder per MAC on first sight and
 * feeds it the manufacturer data. Decoders call foodCallback, which sends the reading with the
 * scale's MAC. stopScan undoes startScan and forgets all decoders. The double mode chosen at start
 * decides the decoder type and whether the phone's advertiser is stopped.
 */
package com.dravanex.scale.measure.broadcast;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dravanex.qnble.scanner.BleScanService;
import com.dravanex.qnble.scanner.ScanRecord;
import com.dravanex.qnble.scanner.ScanResult;
import com.dravanex.qnble.utils.QNLogUtils;
import com.dravanex.scale.decoder.FoodDecoder;
import com.dravanex.scale.decoder.FoodMeasureCallback;
import com.dravanex.scale.decoder.broadcast.BroadcastFoodDecoder;
import com.dravanex.scale.decoder.broadcast.BroadcastFoodietDoubleDecoder;
import com.dravanex.scale.measure.ble.ScaleBleServiceManager;
import com.dravanex.scale.model.BleScale;
import com.dravanex.scale.utils.ScaleBleUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * 厨房秤的扫描：以扫描id "FoodScanManager" 扫描，每台QN厨房秤（123，一对一厨房秤 125）一个解码器：
 * 一对一（double）功能开启时 125 秤为与本机绑定的 BroadcastFoodietDoubleDecoder，其余为 BroadcastFoodDecoder。
 * 读数以本地广播 BROADCAST_GET_FOOD_DATA 发出（BleProfileService.EXTRA_DEVICE_ADDRESS、ScaleBleServiceManager.EXTRA_WEIGHT
 * kg，以及 EXTRA_PEEL、EXTRA_NEGATIVE、EXTRA_OVERLOAD、EXTRA_STEADY、EXTRA_SCALE_VERSION），
 * 一对一的绑定结果同 ScaleBroadcastService。
 */
public class FoodScanManager {

    private static final String TAG = "FoodScanManager";
    /**
     * Passed to both BleScanService.startScan and stopScan, so the two calls use the same id.
     */
    private static final String SCAN_ID = "FoodScanManager";

    public static final String BROADCAST_GET_FOOD_DATA = "com.dravanex.scale.constant.BROADCAST_GET_FOOD_DATA";
    public static final String EXTRA_PEEL = "com.dravanex.scale.constant.EXTRA_PEEL";
    public static final String EXTRA_NEGATIVE = "com.dravanex.scale.constant.EXTRA_NEGATIVE";
    public static final String EXTRA_OVERLOAD = "com.dravanex.scale.constant.EXTRA_OVERLOAD";
    public static final String EXTRA_STEADY = "com.dravanex.scale.constant.EXTRA_STEADY";
    public static final String EXTRA_SCALE_VERSION = "com.dravanex.scale.constant.EXTRA_SCALE_VERSION";

    private static FoodScanManager instance;

    private final Context context;
    /**
     * One decoder per scale address, reused for every later advertisement of that scale until
     * stopScan empties the map.
     */
    private final Map<String, FoodDecoder> decoders = new HashMap<>();
    /**
     * Mode of the running scan; stopScan reads it to decide whether the advertiser must be stopped
     * too.
     */
    private boolean useDoubleFunction;
    private BroadcastReceiver scanReceiver;

    private final FoodMeasureCallback foodCallback = new FoodMeasureCallback() {
        @Override
        public void getFoodScaleData(boolean peel, boolean negative, boolean overload, double weightKg,
                                     int scaleVersion, boolean steady, ScanResult scanResult) {
            // The weight goes under ScaleBleServiceManager.EXTRA_WEIGHT, the same key connected
            // scales use for their weight.
            ScaleBroadcastService.send(context, BROADCAST_GET_FOOD_DATA, scanResult.getMac(), new Intent()
                    .putExtra(ScaleBleServiceManager.EXTRA_WEIGHT, weightKg)
                    .putExtra(EXTRA_PEEL, peel)
                    .putExtra(EXTRA_NEGATIVE, negative)
                    .putExtra(EXTRA_OVERLOAD, overload)
                    .putExtra(EXTRA_STEADY, steady)
                    .putExtra(EXTRA_SCALE_VERSION, scaleVersion));
        }
    };

    private FoodScanManager(Context context) {
        this.context = context;
    }

    public static synchronized FoodScanManager getInstance(Context context) {
        if (instance == null) {
            // Keeps the application context, so the singleton does not hold the caller's own
            // context.
            instance = new FoodScanManager(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * 开始扫描厨房秤；已在扫描时按新的设置重新开始
     */
    public synchronized void startScan(boolean useDoubleFunction) {
        // Stopping first turns a repeated start into a restart. It must run before
        // useDoubleFunction is overwritten, because stopScan checks the old mode to decide whether
        // to stop the advertiser.
        stopScan();
        this.useDoubleFunction = useDoubleFunction;
        scanReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                decode(intent);
            }
        };
        // Registered before the scan starts, so device-appear events from the very start of the
        // scan reach decode.
        LocalBroadcastManager.getInstance(context).registerReceiver(scanReceiver,
                new IntentFilter(BleScanService.ACTION_DEVICE_APPEAR));
        BleScanService.startScan(context, SCAN_ID);
        QNLogUtils.logAndWrite(TAG, "开始扫描厨房秤,一对一:" + useDoubleFunction);
    }

    public synchronized void stopScan() {
        // Nothing to undo when no scan is running, so repeated stops do nothing.
        if (scanReceiver == null) {
            return;
        }
        LocalBroadcastManager.getInstance(context).unregisterReceiver(scanReceiver);
        scanReceiver = null;
        BleScanService.stopScan(context, SCAN_ID);
        if (useDoubleFunction) {
            // Only a double-mode scan can have made the phone advertise. getInstance(null) also
            // replaces the advertiser's status callback with null.
            QNAdvertiseManager.getInstance(null).stop(context);
        }
        // Emptying the map makes the next scan build its decoders afresh in its own mode.
        decoders.clear();
        QNLogUtils.logAndWrite(TAG, "停止扫描厨房秤");
    }

    private synchronized void decode(Intent deviceAppear) {
        BluetoothDevice device = deviceAppear.getParcelableExtra(BleScanService.EXTRA_DEVICE);
        byte[] data = ScaleBroadcastService.manufacturerData(deviceAppear);
        // A null receiver means stopScan has already run, so an event still being delivered is
        // dropped.
        if (scanReceiver == null || device == null || data == null) {
            return;
        }
        // A missing RSSI extra is taken as 0.
        ScanResult scanResult = new ScanResult(device,
                ScanRecord.parseFromBytes(deviceAppear.getByteArrayExtra(BleScanService.EXTRA_SCAN_RECORD)),
                deviceAppear.getIntExtra(BleScanService.EXTRA_RSSI, 0));
        int type = ScaleBleUtils.checkScaleType(scanResult);
        // Anything that is not a kitchen scale is skipped before a decoder is made for it.
        if (type != 123 && type != 125) {
            return;
        }
        FoodDecoder decoder = decoders.get(device.getAddress());
        if (decoder == null) {
            BleScale scale = new BleScale();
            scale.setMac(device.getAddress());
            // The model id and category come from the first advertisement seen; later
            // advertisements reuse this scale object.
            scale.setModelId(ScaleBleUtils.decodeInternalModel(scanResult));
            scale.setScaleCategory(type);
            // Double mode with a 125 scale gets the pairing decoder, whose pairing results go out
            // as ScaleBroadcastService's broadcasts. A 123 scale, or any scale without double
            // mode, gets the plain decoder. No user is passed to either.
            decoder = useDoubleFunction && type == 125
                    ? new BroadcastFoodietDoubleDecoder(context, scale, null, true, foodCallback,
                    ScaleBroadcastService.pairingCallback(context, device.getAddress()))
                    : new BroadcastFoodDecoder(context, scale, null, foodCallback);
            decoders.put(device.getAddress(), decoder);
        }
        decoder.decodeManufacturerData(data, scanResult);
    }
}
