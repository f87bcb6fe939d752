// Stand-in for React Native's core modules: holds the JavaScript device-event emitter.
package com.facebook.react.modules.core;

import com.facebook.react.bridge.JavaScriptModule;

import javax.annotation.Nullable;

/**
 * Device events: native code emits them to JavaScript listeners by name.
 */
public class DeviceEventManagerModule {
    /** JavaScript's device-event emitter. */
    public interface RCTDeviceEventEmitter extends JavaScriptModule {
        void emit(String eventName, @Nullable Object data);
    }
}
