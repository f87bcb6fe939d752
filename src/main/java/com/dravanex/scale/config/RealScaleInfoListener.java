/*
 * A callback that receives a ScaleInfo when the scale reports a change of unit or version.
 */
package com.dravanex.scale.config;

import com.dravanex.scale.model.ScaleInfo;

/**
 * 秤上报的单位或版本变化
 */
public interface RealScaleInfoListener {
    void onScaleInfo(ScaleInfo scaleInfo);
}
