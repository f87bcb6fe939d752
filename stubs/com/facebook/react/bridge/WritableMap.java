// Stand-in for React Native's bridge: a map handed to JavaScript.
package com.facebook.react.bridge;

import java.util.HashMap;

import javax.annotation.Nullable;

/**
 * A map of values JavaScript receives as an object.
 */
public interface WritableMap {
    void putString(String key, @Nullable String value);

    void putInt(String key, int value);

    void putDouble(String key, double value);

    void putBoolean(String key, boolean value);

    void putNull(String key);

    /** The entries, nested maps and arrays as HashMaps and ArrayLists. */
    HashMap<String, Object> toHashMap();
}
