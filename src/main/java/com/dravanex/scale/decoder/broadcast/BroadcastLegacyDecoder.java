/*
 * Decodes a fixed raw broadcast layout of at least 17 bytes into body measurements. Byte 10
 * carries the device type, unit and steadiness bits, bytes 5 and 6 carry the weight and byte 7 the
 * impedance. Unsteady frames give live weight, and steady frames give a full ScaleMeasuredBean
 * once per measurement code in byte 4.
 */
package com.dravanex.scale.decoder.broadcast;

import android.content.Context;

import com.dravanex.scale.config.RealScaleInfoListener;
import com.dravanex.scale.config.RealScaleInfoManager;
import com.dravanex.scale.decoder.MeasureCallback;
import com.dravanex.scale.decoder.MeasureDecoder;
import com.dravanex.scale.decoder.utils.UnitTransform;
import com.dravanex.scale.model.BleScale;
import com.dravanex.scale.model.BleUser;
import com.dravanex.scale.model.ScaleInfo;
import com.dravanex.scale.model.ScaleMeasuredBean;
import com.dravanex.scale.utils.ConvertUtils;

import java.util.Calendar;
import java.util.UUID;

public class BroadcastLegacyDecoder extends MeasureDecoder {
    private Context context;

    public static final String EMPTY_STRING = "";

    private ScaleInfo scaleInfo;
    /**
     * Measurement code byte of the last steady frame; a stable reading is reported only when byte
     * 4 differs from it.
     */
    private int lastCode;

    public BroadcastLegacyDecoder(Context context, BleScale bleScale, BleUser bleUser, MeasureCallback callback) {
        super(bleScale, bleUser, callback);
        this.context = context;
        scaleInfo = new ScaleInfo();
        scaleInfo.setScaleUnit(0);
        scaleInfo.setScaleCategory(bleScale.getScaleCategory());
    }

    @Override
    public void decodeData(UUID serviceUUid, byte[] broadcastData) {
        if (broadcastData == null) {
            return;
        }
        if (broadcastData.length < 17) {
            return;
        }
        // Byte 7 is scaled by ten, so 0x32 gives an impedance of 500.
        int impedance=(broadcastData[7] & 0xff) * 10;
        int broadcastDeviceType= (broadcastData[10] >> 3) & 0x01;
        scaleInfo.setBroadCastDeviceType(broadcastDeviceType);
        // Bits 1 and 2 of byte 10; a raw 0 is replaced by 1 before conversion. For byte 0x0B the
        // device type is 1, the unit is 1 and the frame is stable.
        int unitType = (broadcastData[10] >> 1) & 0x03;
        if (unitType == 0) {
            unitType = 1;
        }
        RealScaleInfoListener realScaleInfoListener = RealScaleInfoManager.getInstance().getRealScaleInfoListener();
        if (realScaleInfoListener != null) {
            if (scaleInfo != null && (scaleInfo.getScaleUnit() != UnitTransform.broadcastToBle(unitType))) {
                scaleInfo.setScaleUnit(UnitTransform.broadcastToBle(unitType));
                realScaleInfoListener.onScaleInfo(scaleInfo);
            }
        }

        boolean isStable = (broadcastData[10] & 0x01) == 1;
        double weight = decodeWeight(ConvertUtils.bytes2Int(broadcastData[5], broadcastData[6]), 100.0);
        // Any positive impedance sets state 7 before the steady or live-weight state is set below.
        if (impedance > 0) {
            changeMeasureState(7);
        }
        if (isStable) {
            ScaleMeasuredBean scaleData = buildData(weight, Calendar.getInstance().getTime(), impedance, 0, false);
            scaleData = buildBean(scaleData, mUser);
            if (lastCode != broadcastData[4]) {
                mCallback.onGetData(scaleData);
                changeMeasureState(9);
            }
            // Updated on every steady frame, so repeats of a code are suppressed until a different
            // code arrives; unsteady frames leave it unchanged.
            lastCode = broadcastData[4];
        } else {
            mCallback.onGetRealTimeWeight(weight, 0);
            changeMeasureState(6);
        }
    }
}
