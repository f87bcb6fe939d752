// Stand-in for DingXiang's captcha view (a verification service no registry serves): shows a plain
// page and reports one outcome per load. No one solves it here, so it fails, as an unsolved captcha
// does; only a test's own call to solve() makes the next load succeed, with a token it issues for
// the app id.
package com.dingxiang.mobile.captcha;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.webkit.WebView;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The captcha, a web view: init with the app id, then startToLoad shows it and reports its outcome.
 */
public class DXCaptchaView extends WebView {
    private String mAppId;
    private boolean mSolved;

    public DXCaptchaView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Sets the app id the captcha verifies for. */
    public void init(String appId) {
        mAppId = appId;
    }

    /** For tests: the user solves the captcha of the next load. */
    public void solve() {
        mSolved = true;
    }

    /** Loads the captcha's page, then reports its outcome to the listener on the main thread. */
    public void startToLoad(final DXCaptchaListener listener) {
        loadDataWithBaseURL(null, "<html><body>captcha</body></html>", "text/html", "utf-8", null);
        final boolean solved = mSolved;
        final String appId = mAppId;
        mSolved = false;
        Log.d("DXCaptcha", "load " + appId + (solved ? ", solved" : ", unsolved"));
        new Handler(Looper.getMainLooper()).post(() -> {
            Map<String, String> params = new HashMap<>();
            if (solved) {
                params.put("token", appId + ":" + UUID.randomUUID());
            }
            listener.handleEvent(this, solved ? DXCaptchaEvent.DXCAPTCHA_SUCCESS : DXCaptchaEvent.DXCAPTCHA_FAIL, params);
        });
    }
}
