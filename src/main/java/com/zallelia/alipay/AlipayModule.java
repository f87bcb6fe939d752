/*
 * React Native module "Alipay" whose pay method runs an Alipay PayTask for the given order string
 * on a new thread and resolves the JavaScript promise with the payment result.
 */
package com.zallelia.alipay;

import com.alipay.sdk.app.PayTask;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;

import java.util.Map;

public class AlipayModule extends ReactContextBaseJavaModule {

  public AlipayModule(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @ReactMethod
  public void pay(final String orderInfo,final Promise promise) {
    Runnable payRunnable = new Runnable() {

      @Override
      public void run() {
        PayTask alipay = new PayTask(getCurrentActivity());
        Map<String,String> result = alipay.payV2(orderInfo,true);
        WritableMap map = Arguments.createMap();
        // Every entry of the result map is copied as a string, so JavaScript sees the keys and
        // values that payV2 returned.
        for (Map.Entry<String, String> entry : result.entrySet()) {
            map.putString(entry.getKey(), entry.getValue());
        }
        promise.resolve(map);
      }
    };

    // The bridge method returns as soon as the thread starts, and the promise settles later from
    // that thread.
    Thread payThread = new Thread(payRunnable);
    payThread.start();
  }

  @Override
  public String getName() {
    return "Alipay";
  }
}
