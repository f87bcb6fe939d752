/*
 * Turns kitchen-scale manufacturer advertisement frames into food weight readings. Each frame is
 * parsed by BaseBroadcastData.buildData with the value 123, a unit change is pushed to any
 * registered RealScaleInfoListener, and the weight and its flags go to the FoodMeasureCallback.
 * decodeData does nothing, so only decodeManufacturerData produces results.
 */
package com.dravanex.scale.decoder.broadcast;

import android.content.Context;

import com.dravanex.qnble.scanner.ScanResult;
import com.dravanex.scale.config.RealScaleInfoListener;
import com.dravanex.scale.config.RealScaleInfoManager;
import com.dravanex.scale.decoder.FoodDecoder;
import com.dravanex.scale.decoder.FoodMeasureCallback;
import com.dravanex.scale.model.BaseBroadcastData;
import com.dravanex.scale.model.BleScale;
import com.dravanex.scale.model.BleUser;
import com.dravanex.scale.model.ScaleInfo;

import java.util.UUID;

public class BroadcastFoodDecoder extends FoodDecoder {
    public static final String EMPTY_STRING = "";

    private Context context;

    private ScaleInfo scaleInfo;
    private FoodMeasureCallback callback;

    public BroadcastFoodDecoder(Context context, BleScale bleScale, BleUser bleUser, FoodMeasureCallback foodCallback) {
        super(bleScale, bleUser, foodCallback);
        this.context = context;
        // ScaleInfo is kept across frames so that decodeManufacturerData can tell when the unit
        // actually changes.
        scaleInfo = new ScaleInfo();
        scaleInfo.setScaleCategory(bleScale.getScaleCategory());
        this.callback = foodCallback;

    }

    @Override
    public void decodeData(UUID serviceUUid, byte[] broadcastData) {
    }

    @Override
    public void decodeManufacturerData(byte[] manufacturerData, ScanResult scanInfo) {
        BaseBroadcastData data = BaseBroadcastData.buildData(manufacturerData, 123);
        // Frames that buildData rejects are dropped and no callback is made.
        if (data == null) {
            return;
        }
        // Bit 4 of byte 10 gives the device type; for example 0x10 yields 1 and 0x20 yields 0.
        int broadcastDeviceType = (manufacturerData[10] >> 4) & 0x01;
        scaleInfo.setBroadCastDeviceType(broadcastDeviceType);
        int unit = data.getUnitType();
        RealScaleInfoListener realScaleInfoListener = RealScaleInfoManager.getInstance().getRealScaleInfoListener();
        // With no listener the stored unit is not updated, so a listener registered later is
        // notified on the first frame whose unit differs from the last stored one.
        if (realScaleInfoListener != null) {
            if (scaleInfo != null && (scaleInfo.getScaleUnit() != unit)) {
                scaleInfo.setScaleUnit(unit);
                realScaleInfoListener.onScaleInfo(scaleInfo);
            }
        }
        scaleVersion = data.getScaleVersion();

        double weightKg = data.getWeight();
        boolean peel = data.isPeel();
        boolean negative = data.isNegative();
        boolean overload = data.isOverload();
        boolean steady = data.isSteady();
        // Every frame that parses is reported, steady or not; steadiness is passed through for the
        // caller to judge.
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
}
