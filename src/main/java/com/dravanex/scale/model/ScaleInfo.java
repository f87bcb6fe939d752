/*
 * Mutable holder for what a scale reports about itself in real time: display unit code, category,
 * broadcast device type and the two version numbers. Every value stays 0 until set, and no setter
 * checks its range.
 */
package com.dravanex.scale.model;

/**
 * 秤实时上报的信息（单位、类别、版本），交给 RealScaleInfoListener
 */
public class ScaleInfo {

    private int scaleUnit;
    private int scaleCategory;
    /**
     * Broadcast packets carry this type as a single status bit: bit 3 for body scales and bit 4
     * for kitchen scales.
     */
    private int broadCastDeviceType;
    private int bleVersion;
    private int scaleVersion;

    public int getScaleUnit() {
        return scaleUnit;
    }

    public void setScaleUnit(int scaleUnit) {
        this.scaleUnit = scaleUnit;
    }

    public int getScaleCategory() {
        return scaleCategory;
    }

    public void setScaleCategory(int scaleCategory) {
        this.scaleCategory = scaleCategory;
    }

    public int getBroadCastDeviceType() {
        return broadCastDeviceType;
    }

    public void setBroadCastDeviceType(int broadCastDeviceType) {
        this.broadCastDeviceType = broadCastDeviceType;
    }

    public int getBleVersion() {
        return bleVersion;
    }

    public void setBleVersion(int bleVersion) {
        this.bleVersion = bleVersion;
    }

    public int getScaleVersion() {
        return scaleVersion;
    }

    public void setScaleVersion(int scaleVersion) {
        this.scaleVersion = scaleVersion;
    }
}
