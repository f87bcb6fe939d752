package com.quanolin.vtble;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Number helpers of the VTBLE SDK.
 */
public class NumberFormatter {
    /**
     * Rounds half up to the given number of decimals, e.g. round(53.46, 1) is 53.5.
     */
    public static double round(double value, int decimals) {
        // valueOf goes through the decimal string, so 2.45 rounds to 2.5. HALF_UP takes halves
        // away from zero, so -2.45 becomes -2.5.
        return BigDecimal.valueOf(value).setScale(decimals, RoundingMode.HALF_UP).doubleValue();
    }
}
