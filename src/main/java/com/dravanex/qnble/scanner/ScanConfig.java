/*
 * Immutable scan settings made by Builder, which holds only the scan mode and defaults it to
 * SCAN_MODE_LOW_LATENCY; BleScanService passes that mode to ScanSettings.
 */
package com.dravanex.qnble.scanner;

import android.bluetooth.le.ScanSettings;

/**
 * 扫描设置，由 builder 创建
 */
public class ScanConfig {

    private final int scanMode;

    private ScanConfig(Builder builder) {
        this.scanMode = builder.scanMode;
    }

    public static Builder builder() {
        return new Builder();
    }

    /** 系统扫描模式（ScanSettings.SCAN_MODE_*） */
    public int getScanMode() {
        return scanMode;
    }

    public static class Builder {
        /**
         * The default mode used when nothing else is set.
         */
        private int scanMode = ScanSettings.SCAN_MODE_LOW_LATENCY;

        public ScanConfig build() {
            return new ScanConfig(this);
        }
    }
}
