// Stand-in for React Native's UI manager: the context views are made in.
package com.facebook.react.uimanager;

import android.content.Context;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;

/**
 * The context a view manager makes its views in: the activity's, beside the React context.
 */
public class ThemedReactContext extends ReactContext {
    /**
     * The React context is ignored, while React Native's view context takes the current activity
     * from it.
     */
    public ThemedReactContext(ReactApplicationContext reactApplicationContext, Context base) {
        super(base);
    }
}
