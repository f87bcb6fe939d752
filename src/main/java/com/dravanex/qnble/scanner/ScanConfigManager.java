/*
 * A process-wide holder for the ScanConfig that BleScanService reads each time it opens a system
 * scan; it starts with a default-built config.
 */
package com.dravanex.qnble.scanner;

/**
 * 当前的扫描设置，未设置时为默认设置
 */
public class ScanConfigManager {

    private static final ScanConfigManager INSTANCE = new ScanConfigManager();

    private ScanConfig config = ScanConfig.builder().build();

    public static ScanConfigManager getInstance() {
        return INSTANCE;
    }

    public ScanConfig getConfig() {
        return config;
    }

    /**
     * Takes effect when the next system scan opens, not on one already running.
     */
    public void setConfig(ScanConfig config) {
        this.config = config;
    }
}
