/*
 * A process-wide holder for the one RealScaleInfoListener that decoders notify when the scale's
 * unit changes.
 */
package com.dravanex.scale.config;

/**
 * 持有秤信息监听，解码器在秤的单位变化时通知它
 */
public class RealScaleInfoManager {

    private static final RealScaleInfoManager INSTANCE = new RealScaleInfoManager();

    /**
     * Null until one is set; callers must check for null before notifying it.
     */
    private RealScaleInfoListener realScaleInfoListener;

    public static RealScaleInfoManager getInstance() {
        return INSTANCE;
    }

    public RealScaleInfoListener getRealScaleInfoListener() {
        return realScaleInfoListener;
    }

    public void setRealScaleInfoListener(RealScaleInfoListener realScaleInfoListener) {
        this.realScaleInfoListener = realScaleInfoListener;
    }
}
