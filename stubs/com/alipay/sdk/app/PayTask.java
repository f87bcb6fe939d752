// Stand-in for Alipay's payment client (a billing service): no payment is made. It answers
// unpaid, as a user who closed the payment would.
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Pays an order through Alipay's payment screen.
 */
public class PayTask {
    public PayTask(Activity activity) {
    }

    /** Pays the order; the result holds the status, the memo and the result text. Here: unpaid. */
    public Map<String, String> payV2(String orderInfo, boolean showPayLoading) {
        // Ignores both arguments and shows nothing, unlike Alipay's payV2.
        Map<String, String> result = new LinkedHashMap<>();
        result.put("resultStatus", "6001");
        result.put("memo", "用户取消了支付");
        result.put("result", "");
        return result;
    }
}
