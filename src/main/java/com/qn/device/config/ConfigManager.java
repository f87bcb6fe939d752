/*
 * A single eagerly created instance shares one QNConfig across callers, and getConfig returns null
 * until setConfig has been called.
 */
package com.qn.device.config;

import com.qn.device.out.QNConfig;

/**
 * 持有 SDK 当前的 QNConfig
 */
public class ConfigManager {

    private static final ConfigManager INSTANCE = new ConfigManager();

    /**
     * setConfig replaces it wholesale, and getConfig hands back this same object.
     */
    private QNConfig config;

    public static ConfigManager getInstance() {
        return INSTANCE;
    }

    public QNConfig getConfig() {
        return config;
    }

    public void setConfig(QNConfig config) {
        this.config = config;
    }
}
