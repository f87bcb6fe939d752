/*
 * Converts a kg weight into the text for a scale's display unit; any unit code other than 1, 2 or
 * 8 prints kg.
 */
package com.qn.device.util;

import java.util.Locale;

/**
 * 把 kg 体重按秤的单位码（0 kg，1 lb，2 斤，8 st）格式化，保留一位小数；st 为 "英石:磅"
 */
public class WeightFormatter {

    private static final double LB_PER_KG = 2.2046226;

    public static String format(double weightKg, int scaleUnit) {
        switch (scaleUnit) {
            case 1:
                return String.format(Locale.US, "%.1f", weightKg * LB_PER_KG);
            case 2:
                return String.format(Locale.US, "%.1f", weightKg * 2);
            case 8:
                // Rounding pounds first keeps stone and remainder consistent: 70 kg is 154.3 lb,
                // which is 11 st and 0.3 lb, giving 11:0.3.
                double lb = Math.round(weightKg * LB_PER_KG * 10) / 10.0;
                int stone = (int) (lb / 14);
                return String.format(Locale.US, "%d:%.1f", stone, lb - stone * 14);
            default:
                return String.format(Locale.US, "%.1f", weightKg);
        }
    }
}
