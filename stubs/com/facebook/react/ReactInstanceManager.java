// Stand-in for React Native: the React instance. No JavaScript engine runs: it makes the React
// context and the packages' modules and view managers, and forwards the host activity's lifecycle.
package com.facebook.react;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

/**
 * The React instance: its context, native modules by name and view managers by name.
 */
public class ReactInstanceManager {
    private static final String TAG = "ReactNative";
    private final Context mApplicationContext;
    private final List<ReactPackage> mPackages;
    private final Map<String, NativeModule> mNativeModules = new LinkedHashMap<>();
    private final Map<String, ViewManager> mViewManagers = new LinkedHashMap<>();
    private ReactApplicationContext mCurrentReactContext;
    private Activity mCurrentActivity;

    ReactInstanceManager(Context applicationContext, List<ReactPackage> packages) {
        mApplicationContext = applicationContext;
        mPackages = packages;
    }

    /** Makes the React context and every package's modules and view managers, once. */
    public synchronized void createReactContextInBackground() {
        // This runs on the caller's thread, not in the background as in React Native. A second
        // call does nothing, where React Native's throws.
        if (mCurrentReactContext != null) {
            return;
        }
        ReactApplicationContext reactContext = new ReactApplicationContext(mApplicationContext);
        for (ReactPackage reactPackage : mPackages) {
            for (NativeModule module : reactPackage.createNativeModules(reactContext)) {
                mNativeModules.put(module.getName(), module);
            }
            for (ViewManager viewManager : reactPackage.createViewManagers(reactContext)) {
                mViewManagers.put(viewManager.getName(), viewManager);
            }
        }
        Log.i(TAG, "modules " + mNativeModules.keySet() + ", views " + mViewManagers.keySet());
        mCurrentReactContext = reactContext;
    }

    public @Nullable ReactApplicationContext getCurrentReactContext() {
        return mCurrentReactContext;
    }

    /** The native module JavaScript reaches under that name, or null. */
    public synchronized @Nullable NativeModule getNativeModule(String name) {
        return mNativeModules.get(name);
    }

    /** The view manager of that JavaScript component name, or null. */
    public synchronized @Nullable ViewManager getViewManager(String name) {
        return mViewManagers.get(name);
    }

    public void onHostResume(Activity activity) {
        mCurrentActivity = activity;
        mCurrentReactContext.onHostResume(activity);
    }

    /** Only the current activity's pause and destroy reach the listeners. */
    public void onHostPause(Activity activity) {
        if (activity == mCurrentActivity) {
            mCurrentReactContext.onHostPause();
        }
    }

    public void onHostDestroy(Activity activity) {
        if (activity == mCurrentActivity) {
            mCurrentActivity = null;
            mCurrentReactContext.onHostDestroy();
        }
    }
}
