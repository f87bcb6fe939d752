/*
 * Starts the app process and gives React Native its host. On create it makes a new trace id,
 * initializes MMKV and starts the analytics service, in that order. The host returns a single
 * package. Each time React Native asks that package, it builds new native modules and view
 * managers for the context it is given. The static traceId is shared with the analytics code, and
 * getReactNativeHost always hands back the one host made with the application object.
 */
package com.zallelia;

import android.app.Application;
import android.content.Intent;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;
import com.tencent.mmkv.MMKV;
import com.zallelia.AVSound.AVPlaySoundModule;
import com.zallelia.alipay.AlipayModule;
import com.zallelia.analytics.JuseAnalyticsModule;
import com.zallelia.analytics.JuseAnalyticsService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * The app: holds the React Native host, whose one package lists every native module and view
 * manager JavaScript reaches.
 */
public class MainApplication extends Application implements ReactApplication {

    /**
     * The id every analytics upload carries, made once per app start.
     */
    public static String traceId;

    /**
     * Built once with the application object; React Native calls getPackages on it when it sets up
     * its instance.
     */
    private final ReactNativeHost mReactNativeHost = new ReactNativeHost(this) {
        @Override
        protected List<ReactPackage> getPackages() {
            // singletonList is immutable and holds exactly one package, so any further package
            // means replacing it with a longer list.
            return Collections.<ReactPackage>singletonList(new AppPackage());
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // A random UUID, assigned before the analytics service is started below, so the value is
        // in place by the time that service runs.
        traceId = UUID.randomUUID().toString();
        // MMKV must be initialized before any defaultMMKV call, which MMKVTools makes on every
        // access.
        MMKV.initialize(this);
        startService(new Intent(this, JuseAnalyticsService.class));
    }

    @Override
    public ReactNativeHost getReactNativeHost() {
        return mReactNativeHost;
    }

    /**
     * The app's native modules and view managers.
     */
    static class AppPackage implements ReactPackage {
        @Override
        public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
            List<NativeModule> modules = new ArrayList<>();
            // Every module gets the same context; JavaScript reaches them by the names they
            // report, not by their place in this list.
            modules.add(new AVPlaySoundModule(reactContext));
            modules.add(new AlipayModule(reactContext));
            modules.add(new JuseAnalyticsModule(reactContext));

            modules.add(new com.zallelia.MengYi.MengYiModule(reactContext));
            modules.add(new com.zallelia.BodyFat.BodyFatModule(reactContext));

            modules.add(new com.pelmetix.health.RNHealthManageModule(reactContext));

            return modules;
        }

        @Override
        public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
            // Built per call like the module list, so each React context gets its own view
            // managers.
            List<ViewManager> viewManagers = new ArrayList<>();
            viewManagers.add(new com.zallelia.live.LivePlayViewManager(reactContext));

            viewManagers.add(new com.zallelia.captcha.DXCaptchaViewManager(reactContext));

            return viewManagers;
        }
    }
}
