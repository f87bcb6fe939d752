// Stand-in for React Native: the application that holds the React Native host.
package com.facebook.react;

/**
 * An application that runs React Native.
 */
public interface ReactApplication {
    ReactNativeHost getReactNativeHost();
}
