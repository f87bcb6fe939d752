/*
 * The base of the body-scale decoders. Subclasses decode each packet in decodeData, call buildData
 * to turn a reading into a ScaleMeasuredBean tied to the scale's MAC and algorithm, call buildBean
 * to add the user and compute results, and report progress through changeMeasureState.
 */
package com.dravanex.scale.decoder;

import com.dravanex.scale.model.BleScale;
import com.dravanex.scale.model.BleScaleData;
import com.dravanex.scale.model.BleUser;
import com.dravanex.scale.model.ScaleMeasuredBean;

import java.util.Date;
import java.util.UUID;

/**
 * 体重秤解码器的基类：持有秤、用户与回调，把一次读数组装成测量数据
 */
public abstract class BaseDecoder {

    protected BleScale mScale;
    protected BleUser mUser;
    protected MeasureCallback mCallback;
    /**
     * These version fields are not set here; subclasses fill them in.
     */
    protected int bleVersion;
    protected int scaleVersion;

    public BaseDecoder(BleScale scale, BleUser user, MeasureCallback callback) {
        this.mScale = scale;
        this.mUser = user;
        this.mCallback = callback;
    }

    /**
     * 解码秤发来的一包数据（广播或通知）
     */
    public abstract void decodeData(UUID serviceUUid, byte[] data);

    /**
     * 一次读数：两个阻抗原样作为真实阻抗，计算方法取秤的算法
     */
    protected ScaleMeasuredBean buildData(double weight, Date measureTime, int resistance50, int resistance500, boolean hasMeasured) {
        ScaleMeasuredBean bean = new ScaleMeasuredBean();
        // The measurement time is passed in rather than read from the clock, so a decoder can set
        // it from the packet it is decoding.
        bean.setData(BleScaleData.create(mScale.getMac(), weight, measureTime, resistance50, resistance500,
                hasMeasured, mScale.getAlgorithm()));
        return bean;
    }

    /**
     * 给测量数据配上用户并算出身体成分
     */
    protected ScaleMeasuredBean buildBean(ScaleMeasuredBean bean, BleUser user) {
        // The user is set before generate runs.
        bean.setUser(user);
        return bean.generate();
    }

    protected void changeMeasureState(int state) {
        // Passed straight to the callback, so the callback must be non-null.
        mCallback.onMeasureStateChange(state);
    }
}
