package com.qn.device.config;

import com.dravanex.scale.decoder.utils.UnitTransform;
import com.qn.device.constant.QNUnit;

/**
 * 对外单位（QNUnit：0 kg，1 lb，2 斤，3 st）与秤的单位码（0 kg，1 lb，2 斤，8 st）、
 * 广播设备的单位码（1 kg，2 lb，3 斤，4 st）之间的转换
 */
public class UnitConverter {

    /**
     * Only st differs: 3 becomes 8. Every other value, unknown ones too, passes through unchanged.
     */
    public static int toScaleUnit(int unit) {
        return unit == QNUnit.WEIGHT_UNIT_ST ? 8 : unit;
    }

    /**
     * 广播秤设置单位时存下的单位：秤的单位码，发送时再换成广播单位码
     */
    public static int toDeviceUnit(int unit) {
        return toScaleUnit(unit);
    }

    public static int fromDeviceUnit(int deviceUnit) {
        int scaleUnit = UnitTransform.broadcastToBle(deviceUnit, true);
        // Example: broadcast code 4 (st) gives scale code 8, which is returned as QNUnit 3.
        return scaleUnit == 8 ? QNUnit.WEIGHT_UNIT_ST : scaleUnit;
    }
}
