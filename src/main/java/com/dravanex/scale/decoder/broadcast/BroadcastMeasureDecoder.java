/*
 * Decodes body-scale broadcast frames and answers each one by advertising the app's configured
 * unit back to the scale. Frames are parsed with the value 121, and the scale and BLE versions are
 * stored on a ScaleInfo kept across frames. Unit changes go to any RealScaleInfoListener in BLE
 * units. Unsteady frames give live weight with state 6, and a steady frame gives one
 * ScaleMeasuredBean per new measurement code with state 9.
 */
package com.dravanex.scale.decoder.broadcast;

import android.content.Context;
import android.os.Build;

import com.dravanex.scale.config.RealScaleInfoListener;
import com.dravanex.scale.config.RealScaleInfoManager;
import com.dravanex.scale.config.ScaleConfigManager;
import com.dravanex.scale.decoder.AdvertiseStatusCallback;
import com.dravanex.scale.decoder.MeasureCallback;
import com.dravanex.scale.decoder.MeasureDecoder;
import com.dravanex.scale.decoder.utils.UnitTransform;
import com.dravanex.scale.measure.broadcast.QNAdvertiseManager;
import com.dravanex.scale.model.BaseBroadcastData;
import com.dravanex.scale.model.BleScale;
import com.dravanex.scale.model.BleScaleConfig;
import com.dravanex.scale.model.BleUser;
import com.dravanex.scale.model.ScaleInfo;
import com.dravanex.scale.model.ScaleMeasuredBean;

import java.util.Calendar;
import java.util.UUID;

public class BroadcastMeasureDecoder extends MeasureDecoder implements AdvertiseStatusCallback {
    private Context context;
    private ScaleInfo scaleInfo;
    private int lastMeasureCode;

    public BroadcastMeasureDecoder(Context context, BleScale bleScale, BleUser bleUser, MeasureCallback callback) {
        super(bleScale, bleUser, callback);
        this.context = context;
        scaleInfo = new ScaleInfo();
        scaleInfo.setScaleCategory(bleScale.getScaleCategory());
    }

    @Override
    public void decodeData(UUID serviceUUid, byte[] broadcastData) {
        BaseBroadcastData data = BaseBroadcastData.buildData(broadcastData, 121);
        if (data == null) {
            return;
        }
        boolean isStable = data.isSteady();
        int unit = data.getUnitType();
        bleVersion = data.getBleVersion();
        scaleInfo.setBleVersion(bleVersion);
        scaleVersion = data.getScaleVersion();
        scaleInfo.setScaleVersion(scaleVersion);
        RealScaleInfoListener realScaleInfoListener = RealScaleInfoManager.getInstance().getRealScaleInfoListener();
        if (realScaleInfoListener != null) {
            // The parsed unit is in broadcast form and is converted before the comparison, because
            // ScaleInfo holds BLE units.
            if (scaleInfo != null && (scaleInfo.getScaleUnit() != UnitTransform.broadcastToBle(unit))) {
                scaleInfo.setScaleUnit(UnitTransform.broadcastToBle(unit));
                realScaleInfoListener.onScaleInfo(scaleInfo);
            }
        }

        // Advertising happens before the steady check, so it also runs for frames that are then
        // dropped as repeats. The configured unit is converted the other way, from BLE to
        // broadcast form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            BleScaleConfig config = ScaleConfigManager.getInstance().getScaleConfig();
            QNAdvertiseManager.getInstance(this).advertise(context, mScale.getMac(), mScale.getModelId(),
                    UnitTransform.bleToBroadcast(config.getScaleUnit()));
        }
        double weight = data.getWeight();
        int measureState;
        if (isStable) {
            int measureCode = data.getMeasureCode();
            // A repeated code on a steady frame returns before any callback or state change; a new
            // code is stored before the bean is built.
            if (lastMeasureCode == measureCode) {
                return;
            } else {
                lastMeasureCode = measureCode;
            }
            int impedanceValue = data.getResistanceValue();
            // A positive impedance sets state 7 first, and state 9 follows at the end.
            if (impedanceValue > 0) {
                changeMeasureState(7);
            }
            ScaleMeasuredBean scaleData = buildData(weight, Calendar.getInstance().getTime(), impedanceValue, 0, false);
            scaleData = buildBean(scaleData, mUser);
            mCallback.onGetData(scaleData);
            measureState = 9;
        } else {
            mCallback.onGetRealTimeWeight(weight, 0);
            measureState = 6;
        }
        changeMeasureState(measureState);
    }

    @Override
    public void onStartSuccess() {

    }

    /**
     * Advertising failures are ignored here, while the food decoder stops advertising on failure.
     */
    @Override
    public void onStartFailure() {

    }
}
