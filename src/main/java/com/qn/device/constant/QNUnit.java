/*
 * Codes run from 0 to 3, and UnitConverter maps stone to the scale's code 8.
 */
package com.qn.device.constant;

/**
 * 对外的重量单位（QNConfig.getUnit 的取值）
 */
public interface QNUnit {
    int WEIGHT_UNIT_KG = 0;
    int WEIGHT_UNIT_LB = 1;
    int WEIGHT_UNIT_JIN = 2;
    int WEIGHT_UNIT_ST = 3;
}
