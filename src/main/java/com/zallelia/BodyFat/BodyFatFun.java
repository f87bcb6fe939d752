/*
 * Abstract base that is both a React Native module and a VT device-manager listener, so a subclass
 * can receive VT SDK callbacks.
 */
package com.zallelia.BodyFat;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.quanolin.vtble.VTDeviceManager;

abstract class BodyFatFun extends ReactContextBaseJavaModule implements VTDeviceManager.VTDeviceManagerListener {
  public BodyFatFun(ReactApplicationContext reactContext){
    super(reactContext);
  }
}
