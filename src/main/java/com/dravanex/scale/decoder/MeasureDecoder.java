/*
 * Base for weight and body-fat decoders: it passes scale, user and callback on to BaseDecoder.
 */
package com.dravanex.scale.decoder;

import com.dravanex.scale.model.BleScale;
import com.dravanex.scale.model.BleUser;

/**
 * 体重体脂秤解码器的基类
 */
public abstract class MeasureDecoder extends BaseDecoder {

    public MeasureDecoder(BleScale scale, BleUser user, MeasureCallback callback) {
        super(scale, user, callback);
    }

    /**
     * 原始体重值按精度换算为 kg，如 7000 与 100.0 为 70.0
     */
    protected double decodeWeight(int rawWeight, double ratio) {
        // Plain division with no rounding: 7050 with 100.0 gives 70.5.
        return rawWeight / ratio;
    }
}
