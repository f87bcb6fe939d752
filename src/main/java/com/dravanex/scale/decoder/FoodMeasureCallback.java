/*
 * Callback through which kitchen-scale decoders report a reading: its flags, weight in kg, scale
 * version and source scan.
 */
package com.dravanex.scale.decoder;

import com.dravanex.qnble.scanner.ScanResult;

/**
 * 厨房秤的读数
 */
public interface FoodMeasureCallback {
    void getFoodScaleData(boolean peel, boolean negative, boolean overload, double weightKg,
                          int scaleVersion, boolean steady, ScanResult scanResult);
}
