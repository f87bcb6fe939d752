/*
 * Decodes frames from a kitchen scale that pairs one-to-one with this phone, and keeps advertising
 * back to the scale while it decodes. Each manufacturer frame is parsed with the value 125, and a
 * unit change is forwarded to a RealScaleInfoListener. When paired, the MAC the scale reports is
 * matched against a short form of the phone's own MAC to choose between
 * DoubleConnectCallback.onPaired and onOtherDeviceConnected. Weight data reaches the
 * FoodMeasureCallback only after that check passes; a frame naming another device stops
 * advertising and returns.
 */
package com.dravanex.scale.decoder.broadcast;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.dravanex.qnble.scanner.ScanResult;
import com.dravanex.qnble.utils.BleUtils;
import com.dravanex.qnble.utils.QNLogUtils;
import com.dravanex.scale.config.RealScaleInfoListener;
import com.dravanex.scale.config.RealScaleInfoManager;
import com.dravanex.scale.config.ScaleConfigManager;
import com.dravanex.scale.decoder.AdvertiseStatusCallback;
import com.dravanex.scale.decoder.FoodDecoder;
import com.dravanex.scale.decoder.FoodMeasureCallback;
import com.dravanex.scale.measure.broadcast.QNAdvertiseManager;
import com.dravanex.scale.model.BaseBroadcastData;
import com.dravanex.scale.model.BleScale;
import com.dravanex.scale.model.BleScaleConfig;
import com.dravanex.scale.model.BleUser;
import com.dravanex.scale.model.ScaleInfo;
import com.dravanex.scale.utils.MacUtils;

import java.util.Arrays;
import java.util.UUID;

public class BroadcastFoodietDoubleDecoder extends FoodDecoder implements AdvertiseStatusCallback {
    /**
     * Static, so every instance shares this one handler on the main looper.
     */
    private static Handler mainHandler = new Handler(Looper.getMainLooper());
    private Context context;

    private ScaleInfo scaleInfo;
    private FoodMeasureCallback callback;
    private boolean paired;
    private DoubleConnectCallback connectCallback;
    private boolean connected = false;

    /**
     * Each run sets the reset flag on the advertise manager and reschedules itself 3000 ms later,
     * so once posted it repeats until removeCallbacks stops it.
     */
    private Runnable resetRunnable = new Runnable() {
        @Override
        public void run() {
            QNAdvertiseManager.getInstance(BroadcastFoodietDoubleDecoder.this).setResetAdvertise(true);
            mainHandler.postDelayed(this, 3000);
        }
    };

    /**
     * paired is unboxed on assignment, so passing null throws a NullPointerException.
     */
    public BroadcastFoodietDoubleDecoder(Context context, BleScale bleScale, BleUser bleUser, Boolean paired, FoodMeasureCallback foodCallback, DoubleConnectCallback connectCallback) {
        super(bleScale, bleUser, foodCallback);
        this.context = context;
        scaleInfo = new ScaleInfo();
        scaleInfo.setScaleCategory(bleScale.getScaleCategory());
        this.callback = foodCallback;
        this.paired = paired;
        this.connectCallback = connectCallback;
    }

    @Override
    public void decodeData(UUID serviceUUid, byte[] broadcastData) {

    }

    @Override
    public void decodeManufacturerData(byte[] manufacturerData, ScanResult scanInfo) {
        BaseBroadcastData data = BaseBroadcastData.buildData(manufacturerData, 125);
        if (data == null) {
            return;
        }
        int broadcastDeviceType = (manufacturerData[10] >> 4) & 0x01;
        scaleInfo.setBroadCastDeviceType(broadcastDeviceType);
        int unit = data.getUnitType();
        RealScaleInfoListener realScaleInfoListener = RealScaleInfoManager.getInstance().getRealScaleInfoListener();
        if (realScaleInfoListener != null) {
            if (scaleInfo != null && (scaleInfo.getScaleUnit() != unit)) {
                scaleInfo.setScaleUnit(unit);
                realScaleInfoListener.onScaleInfo(scaleInfo);
            }
        }

        String phoneMac = MacUtils.getMacFromHardware();

        String[] strMac = phoneMac.split(":");

        // Joins the last three octets in reverse order; for AA:BB:CC:DD:EE:FF the result is
        // FFEEDD, the form compared with data.getAppMac().
        String macHead = strMac[5] + strMac[4] + strMac[3];

        QNLogUtils.logAndWrite("BroadcastFoodietDoubleDecoderImpl", "scaleMac=" + data.getAppMac() + ",matchMac=" + macHead + ",phoneMac=" + Arrays.toString(strMac));

        if (paired) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if (BleUtils.isSupportAdvertiser(context)) {
                    // onPaired fires on every matching frame, not only the first, so the callback
                    // must tolerate repeated calls.
                    if (data.getAppMac().equals(macHead) || data.getAppMac().equals("FFFFFF")) {
                        connectCallback.onPaired();
                        connected = true;
                        QNLogUtils.logAndWrite("一对一厨房秤已连接");
                    }

                    // A frame naming any other device ends processing here: advertising stops and
                    // no weight is reported.
                    if (!data.getAppMac().equals("FFFFFF") && !data.getAppMac().equals(macHead)) {
                        stopAdvertise();
                        QNLogUtils.logAndWrite("一对一厨房秤已被其他设备连接");
                        connectCallback.onOtherDeviceConnected();
                        return;
                    }
                } else {
                    // Phones that cannot advertise, and phones below Lollipop, skip the MAC match
                    // and are treated as paired at once.
                    connectCallback.onPaired();
                    connected = true;
                    QNLogUtils.logAndWrite("高于5.0的Android系统但是无法发送广播的手机一对一厨房秤直接连接");
                }
            } else {
                connectCallback.onPaired();
                connected = true;
                QNLogUtils.logAndWrite("低于5.0的Android系统一对一厨房秤直接连接");
            }

            // A frame that names this phone cancels the repeating reset task.
            if (data.getAppMac().equals(macHead)) {
                mainHandler.removeCallbacks(resetRunnable);
            }
        } else {
            connectCallback.onPaired();
            connected = true;
        }
        double weightKg = data.getWeight();
        boolean peel = data.isPeel();
        boolean negative = data.isNegative();
        boolean overload = data.isOverload();
        boolean steady = data.isSteady();

        scaleVersion = data.getScaleVersion();

        // When paired on Lollipop or later, each accepted frame advertises again with the scale's
        // MAC, its model id and the configured unit.
        if (paired && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            BleScaleConfig config = ScaleConfigManager.getInstance().getScaleConfig();
            QNAdvertiseManager.getInstance(this).advertiseFoodiet(context, mScale.getMac(), mScale.getModelId(), config.getScaleUnit());
        }
        if (!connected) {
            return;
        }

        callback.getFoodScaleData(
                peel,
                negative,
                overload,
                weightKg,
                scaleVersion,
                steady,
                scanInfo
        );
    }

    /**
     * Returns the manager's stop result, or false below Lollipop, where this class does no
     * advertising.
     */
    public boolean stopAdvertise() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            boolean stop = QNAdvertiseManager.getInstance(this).stop(context);
            QNLogUtils.log("BroadcastFoodietDoubleDecoderImpl", "stopAdvertise:" + stop);
            return stop;
        }
        return false;
    }

    @Override
    public void onStartSuccess() {

    }

    @Override
    public void onStartFailure() {
        // A failed advertise start is answered by stopping advertising.
        stopAdvertise();
    }


}
