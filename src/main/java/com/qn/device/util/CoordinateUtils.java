/*
 * Coordinate string helpers: validation is delegated to WspUtils, and formatting pads to a fixed
 * signed width.
 */
package com.qn.device.util;

import com.dravanex.scale.wsp.utils.WspUtils;

import java.text.DecimalFormat;

public class CoordinateUtils {

    /**
     * 判断经纬度是否合法
     */
    public static boolean isValidLatLong(String latOrLong) {
        return WspUtils.isLatOrLong(latOrLong);
    }

    /**
     * 根据正负,格式化
     */
    public static String formatSignedCoordinate(String latOrLong) {
        Double latOrLongD = Double.valueOf(latOrLong);
        DecimalFormat df = new DecimalFormat("000.0000");

        String coordinateStr = df.format(latOrLongD);
        // Pattern 000.0000 gives three integer and four decimal digits, and non-negative values
        // gain a plus sign: "12.5" gives "+012.5000" and "-7.25" gives "-007.2500".
        return latOrLongD >= 0 ? "+"+coordinateStr : coordinateStr;
    }

}
