// Stand-in for React Native: holds the one React instance of the application.
package com.facebook.react;

import android.app.Application;

import java.util.List;

/**
 * Holds the application's React instance, made once from its packages.
 */
public abstract class ReactNativeHost {
    private final Application mApplication;
    private ReactInstanceManager mReactInstanceManager;

    protected ReactNativeHost(Application application) {
        mApplication = application;
    }

    public synchronized ReactInstanceManager getReactInstanceManager() {
        if (mReactInstanceManager == null) {
            mReactInstanceManager = new ReactInstanceManager(mApplication, getPackages());
        }
        return mReactInstanceManager;
    }

    /** The packages whose modules and view managers JavaScript reaches. */
    protected abstract List<ReactPackage> getPackages();
}
