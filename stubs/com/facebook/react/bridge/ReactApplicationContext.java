// Stand-in for React Native's bridge: the application-wide React context modules get.
package com.facebook.react.bridge;

import android.content.Context;

/**
 * The React context over the application, handed to every native module and view manager.
 */
public class ReactApplicationContext extends ReactContext {
    public ReactApplicationContext(Context context) {
        super(context.getApplicationContext());
    }
}
