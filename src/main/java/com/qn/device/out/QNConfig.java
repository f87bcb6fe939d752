/*
 * Holds the SDK settings, each with a getter and setter and no checks. These are the display unit,
 * the scan duration in milliseconds, and two flags.
 */
package com.qn.device.out;

import com.qn.device.constant.QNUnit;

/**
 * SDK 的设置：显示单位、扫描时长、是否检查定位、是否发送增强广播
 */
public class QNConfig {

    /**
     * Defaults to kilograms until setUnit is called. setUnit stores any int without checking it
     * against QNUnit's codes.
     */
    private int unit = QNUnit.WEIGHT_UNIT_KG;
    /** 扫描时长，毫秒，0 为一直扫描直到停止 */
    private long duration;
    private boolean notCheckGPS;
    private boolean enhanceBleBroadcast;

    public int getUnit() {
        return unit;
    }

    public void setUnit(int unit) {
        this.unit = unit;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public boolean isNotCheckGPS() {
        return notCheckGPS;
    }

    public void setNotCheckGPS(boolean notCheckGPS) {
        this.notCheckGPS = notCheckGPS;
    }

    public boolean isEnhanceBleBroadcast() {
        return enhanceBleBroadcast;
    }

    public void setEnhanceBleBroadcast(boolean enhanceBleBroadcast) {
        this.enhanceBleBroadcast = enhanceBleBroadcast;
    }
}
