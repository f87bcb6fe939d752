/*
 * Lets the phone answer broadcast scales with its own BLE advertisement. The three advertise
 * methods build a payload with buildData and pass it to startAdvertise. If that payload is already
 * on air, startAdvertise skips it; otherwise it stops any running advertisement and starts a new
 * non-connectable one. The outcome, or a phone that cannot advertise, is reported through the
 * status callback. stop ends the advertisement and forgets the payload, so the next request starts
 * afresh.
 */
package com.dravanex.scale.measure.broadcast;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.content.Context;

import com.dravanex.qnble.utils.BleUtils;
import com.dravanex.qnble.utils.QNLogUtils;
import com.dravanex.scale.decoder.AdvertiseStatusCallback;
import com.dravanex.scale.utils.MacUtils;

import java.util.Arrays;

/**
 * 手机回应广播秤的广播（Android 的 BLE 广播，厂商id 0xFFFF），结果交给最近一次 getInstance 传入的回调。
 * 厂商数据：
 * <pre>
 * [0]     回应的秤类型：121 广播秤，124 一对一（QS1）广播秤，125 一对一厨房秤
 * [1..6]  秤的 MAC
 * [7..9]  本机 MAC 后三字节（倒序，同秤广播中的绑定 MAC）
 * [10]    单位（广播单位码；厨房秤为秤的单位码）
 * [11..12] 秤的内部型号
 * [13]    （124）回显秤的状态：bit0 稳定，bit1 存储数据   [14]（124）回显存储数据的序号
 * </pre>
 * 内容与正在发送的相同时不重发，除非 setResetAdvertise(true) 要求下一次重新开始。
 */
public class QNAdvertiseManager {

    private static final String TAG = "QNAdvertiseManager";
    public static final int MANUFACTURER_ID = 0xFFFF;

    private static QNAdvertiseManager instance;

    /**
     * Replaced by every getInstance call; while it is null, results are not reported.
     */
    private AdvertiseStatusCallback statusCallback;
    private BluetoothLeAdvertiser advertiser;
    private AdvertiseCallback advertiseCallback;
    /**
     * Payload currently on air, compared with each new request so that repeats are skipped.
     */
    private byte[] advertisingData;
    /**
     * One-shot flag: startAdvertise clears it once it has restarted the advertisement.
     */
    private boolean resetAdvertise;

    private QNAdvertiseManager() {
    }

    public static synchronized QNAdvertiseManager getInstance(AdvertiseStatusCallback callback) {
        if (instance == null) {
            instance = new QNAdvertiseManager();
        }
        instance.statusCallback = callback;
        return instance;
    }

    /** 回应广播秤（121），unit 为广播单位码 */
    public boolean advertise(Context context, String mac, String modelId, int unit) {
        return startAdvertise(context, buildData(121, mac, modelId, unit, 13));
    }

    /** 回应一对一广播秤，回显其稳定、存储数据标志与存储数据序号 */
    public boolean advertiseQS1(Context context, String mac, String modelId, int unit, boolean steady,
                                boolean storeData, int storeDataCount) {
        byte[] data = buildData(124, mac, modelId, unit, 15);
        // Bit0 is steady and bit1 is stored data: steady with no stored data gives 0x01, and both
        // give 0x03.
        data[13] = (byte) ((steady ? 0x01 : 0) | (storeData ? 0x02 : 0));
        // Only the low 8 bits of the count are sent.
        data[14] = (byte) storeDataCount;
        return startAdvertise(context, data);
    }

    /** 回应一对一厨房秤，unit 为秤的单位码 */
    public boolean advertiseFoodiet(Context context, String mac, String modelId, int unit) {
        return startAdvertise(context, buildData(125, mac, modelId, unit, 13));
    }

    /** 下一次发送时重新开始广播，即使内容没有变 */
    public void setResetAdvertise(boolean resetAdvertise) {
        this.resetAdvertise = resetAdvertise;
    }

    /**
     * 停止正在发送的广播，没有在发送时返回 false
     */
    public synchronized boolean stop(Context context) {
        if (advertiseCallback == null) {
            return false;
        }
        // advertiser is always set when advertiseCallback is, since startAdvertise assigns
        // advertiser before it creates the callback.
        advertiser.stopAdvertising(advertiseCallback);
        advertiseCallback = null;
        // Forgetting the payload means a later identical request starts the advertisement again.
        advertisingData = null;
        QNLogUtils.log(TAG, "停止广播");
        return true;
    }

    private static byte[] buildData(int type, String mac, String modelId, int unit, int length) {
        byte[] data = new byte[length];
        data[0] = (byte) type;
        // The scale MAC is read as six colon-separated hex pairs and written in the order given.
        String[] scaleMac = mac.split(":");
        for (int i = 0; i < 6; i++) {
            data[1 + i] = (byte) Integer.parseInt(scaleMac[i], 16);
        }
        String[] phoneMac = MacUtils.getMacFromHardware().split(":");
        for (int i = 0; i < 3; i++) {
            // The phone's last three MAC bytes go in reverse order: for ..:x3:x4:x5 the bytes are
            // x5, x4, x3.
            data[7 + i] = (byte) Integer.parseInt(phoneMac[5 - i], 16);
        }
        data[10] = (byte) unit;
        // The model id is hex text sent big-endian: "0113" gives 0x01 and then 0x13.
        int model = Integer.parseInt(modelId, 16);
        data[11] = (byte) (model >> 8);
        data[12] = (byte) model;
        return data;
    }

    private synchronized boolean startAdvertise(Context context, byte[] data) {
        // Same payload while still advertising: nothing is restarted, and the status callback is
        // not called again.
        if (advertiseCallback != null && Arrays.equals(data, advertisingData) && !resetAdvertise) {
            return true;
        }
        BluetoothAdapter adapter = BleUtils.getBluetoothAdapter(context);
        if (!BleUtils.isSupportAdvertiser(context)) {
            QNLogUtils.log(TAG, "手机不能发送广播");
            notifyResult(false);
            return false;
        }
        // stop clears advertisingData and advertiseCallback before they are set for the new
        // payload.
        stop(context);
        resetAdvertise = false;
        advertiser = adapter.getBluetoothLeAdvertiser();
        advertisingData = data;
        advertiseCallback = new AdvertiseCallback() {
            @Override
            public void onStartSuccess(AdvertiseSettings settingsInEffect) {
                notifyResult(true);
            }

            @Override
            public void onStartFailure(int errorCode) {
                QNLogUtils.log(TAG, "广播失败:" + errorCode);
                // Clearing the callback makes the next request a real retry instead of a skipped
                // repeat, and stop then returns false.
                advertiseCallback = null;
                notifyResult(false);
            }
        };
        AdvertiseSettings settings = new AdvertiseSettings.Builder()
                .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY)
                .setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_HIGH)
                .setConnectable(false)
                .build();
        AdvertiseData advertiseData = new AdvertiseData.Builder()
                .addManufacturerData(MANUFACTURER_ID, data)
                .build();
        QNLogUtils.log(TAG, "发送广播:" + QNLogUtils.byte2hex(data));
        // Returning true means only that the start was requested; the outcome arrives later
        // through the AdvertiseCallback.
        advertiser.startAdvertising(settings, advertiseData, advertiseCallback);
        return true;
    }

    private void notifyResult(boolean success) {
        if (statusCallback == null) {
            return;
        }
        if (success) {
            statusCallback.onStartSuccess();
        } else {
            statusCallback.onStartFailure();
        }
    }
}
