/*
 * The base of the kitchen-scale decoders, holding the scale, the user and a FoodMeasureCallback.
 * Readings arrive either as a packet through decodeData or as an advertisement's manufacturer data
 * through decodeManufacturerData.
 */
package com.dravanex.scale.decoder;

import com.dravanex.qnble.scanner.ScanResult;
import com.dravanex.scale.model.BleScale;
import com.dravanex.scale.model.BleUser;

import java.util.UUID;

/**
 * 厨房秤解码器的基类：读数在广播的厂商数据里
 */
public abstract class FoodDecoder {

    protected BleScale mScale;
    protected BleUser mUser;
    protected FoodMeasureCallback mCallback;
    /**
     * Not set here; subclasses fill it in.
     */
    protected int scaleVersion;

    public FoodDecoder(BleScale scale, BleUser user, FoodMeasureCallback callback) {
        this.mScale = scale;
        this.mUser = user;
        this.mCallback = callback;
    }

    /**
     * Decodes one packet that the scale sends on a service.
     */
    public abstract void decodeData(UUID serviceUUid, byte[] data);

    /**
     * 解码一条广播的厂商数据
     */
    public abstract void decodeManufacturerData(byte[] manufacturerData, ScanResult scanResult);
}
