// Stand-in for DingXiang's captcha (a verification service no registry serves): the listener of a
// captcha's outcome.
package com.dingxiang.mobile.captcha;

import android.webkit.WebView;

import java.util.Map;

/**
 * Receives a captcha's outcome and its params.
 */
public interface DXCaptchaListener {
    void handleEvent(WebView view, DXCaptchaEvent type, Map<String, String> params);
}
