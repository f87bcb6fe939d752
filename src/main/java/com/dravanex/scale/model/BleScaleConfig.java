/*
 * Mutable holder for a single setting, the unit code the scale should display.
 */
package com.dravanex.scale.model;

/**
 * 秤端设置：显示单位（秤的单位码，见 UnitConverter.toScaleUnit）
 */
public class BleScaleConfig {

    /**
     * Defaults to 0 until set. No range check is done here.
     */
    private int scaleUnit;

    public int getScaleUnit() {
        return scaleUnit;
    }

    public void setScaleUnit(int scaleUnit) {
        this.scaleUnit = scaleUnit;
    }
}
