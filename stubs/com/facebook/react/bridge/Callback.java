// Stand-in for React Native's bridge: a JavaScript callback handed to a native method.
package com.facebook.react.bridge;

/**
 * A JavaScript function a native method calls back once with its results.
 */
public interface Callback {
    void invoke(Object... args);
}
