/*
 * A process-wide holder for the current BleScaleConfig. It starts with a new default config, so
 * getScaleConfig is non-null until null is set.
 */
package com.dravanex.scale.config;

import com.dravanex.scale.model.BleScaleConfig;

/**
 * 当前的秤端设置，连接时由 QNBleApi 设置，未设置时为默认（kg）
 */
public class ScaleConfigManager {

    private static final ScaleConfigManager INSTANCE = new ScaleConfigManager();

    /**
     * A default instance, so a reader before the first set still gets a config.
     */
    private BleScaleConfig scaleConfig = new BleScaleConfig();

    public static ScaleConfigManager getInstance() {
        return INSTANCE;
    }

    public BleScaleConfig getScaleConfig() {
        return scaleConfig;
    }

    public void setScaleConfig(BleScaleConfig scaleConfig) {
        this.scaleConfig = scaleConfig;
    }
}
