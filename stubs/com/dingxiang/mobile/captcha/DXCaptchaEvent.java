// Stand-in for DingXiang's captcha (a verification service no registry serves): the outcomes a
// captcha reports.
package com.dingxiang.mobile.captcha;

/**
 * What a captcha reports to its listener.
 */
public enum DXCaptchaEvent {
    /** Solved; the params carry the verification token. */
    DXCAPTCHA_SUCCESS,
    /** Not solved. */
    DXCAPTCHA_FAIL
}
