// Stand-in for React Native's bridge: a native module JavaScript reaches by its name.
package com.facebook.react.bridge;

/**
 * A native module; JavaScript reaches it under {@link #getName()}.
 */
public interface NativeModule {
    String getName();
}
