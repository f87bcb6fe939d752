/*
 * Shows the DingXiang captcha inside a WebView as a React Native view and reports a passed check
 * to JavaScript. Setting the appid prop initialises the view and starts loading it with a
 * listener. On success the listener takes the token from the event params and emits it as a global
 * "DXEvent" through the context stored by the constructor. Failed and other events are only
 * logged.
 */
package com.zallelia.captcha;

import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dingxiang.mobile.captcha.DXCaptchaEvent;
import com.dingxiang.mobile.captcha.DXCaptchaListener;
import com.dingxiang.mobile.captcha.DXCaptchaView;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;
import com.netease.lava.base.util.StringUtils;

import java.util.Map;

public class DXCaptchaViewManager extends SimpleViewManager<WebView> {
    private static final String TAG = "DXCaptchaView";
    /**
     * Kept from the constructor because the listener callbacks only get the view, and they need
     * this context to reach the JS event emitter.
     */
    ReactApplicationContext mRNContext;
    public DXCaptchaViewManager(ReactApplicationContext reactContext){
        mRNContext = reactContext;
    }
    @Override
    protected DXCaptchaView createViewInstance(ThemedReactContext reactContext) {
        DXCaptchaView view = new DXCaptchaView(reactContext, null);
        // Loading the URL in the same view and returning true keeps every link the captcha page
        // follows inside this WebView instead of handing it to another app.
        view.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }
        });

        return view;
    }
    /**
     * The event goes to every JS listener of "DXEvent", not to one view, so several captcha views
     * share one stream; the payload is the bare token string.
     */
    public void sendEventToRN(Object params) {
        mRNContext
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit("DXEvent", params);
    }
    @ReactProp(name = "appid")
    public void init(DXCaptchaView captchaView, String appid){
        Log.e(TAG,"init appid:"+appid);
        // An appid that StringUtils.isEmpty rejects falls back to this fixed id string.
        String appId= StringUtils.isEmpty(appid)?"YOUR_DX_CAPTCHA_APP_ID":appid;
        captchaView.init(appId);
        captchaView.startToLoad(new DXCaptchaListener() {
            @Override
            public void handleEvent(WebView view, DXCaptchaEvent type, Map<String, String> params) {
                switch (type) {
                    case DXCAPTCHA_SUCCESS:
                        String token = params.get("token");
                        Log.i(TAG, "Verify Success. token: " + token);
                        sendEventToRN(token);
                        break;

                    case DXCAPTCHA_FAIL:
                        Log.i(TAG, "Verify Failed.");
                        break;

                    default:
                        Log.i(TAG, "Unknown");
                }
            }
        });
    }
    @Override
    public String getName() {
        // JS uses this name to mount the component.
        return TAG;
    }
}
