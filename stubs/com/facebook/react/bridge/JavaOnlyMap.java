// Stand-in for React Native's bridge: the map Arguments makes, held in Java.
package com.facebook.react.bridge;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.Nullable;

/**
 * A WritableMap kept in Java, in the order its entries were put.
 */
public class JavaOnlyMap implements WritableMap {
    private final Map<String, Object> mBackingMap = new LinkedHashMap<>();

    @Override
    public void putString(String key, @Nullable String value) {
        mBackingMap.put(key, value);
    }

    @Override
    public void putInt(String key, int value) {
        mBackingMap.put(key, value);
    }

    @Override
    public void putDouble(String key, double value) {
        mBackingMap.put(key, value);
    }

    @Override
    public void putBoolean(String key, boolean value) {
        mBackingMap.put(key, value);
    }

    @Override
    public void putNull(String key) {
        mBackingMap.put(key, null);
    }

    @Override
    public HashMap<String, Object> toHashMap() {
        HashMap<String, Object> map = new LinkedHashMap<>();
        for (Map.Entry<String, Object> entry : mBackingMap.entrySet()) {
            // Nested maps and arrays come back here as plain HashMaps and ArrayLists, unlike React
            // Native's JavaOnlyMap, which copies its values unchanged.
            map.put(entry.getKey(), JavaOnlyArray.toPlain(entry.getValue()));
        }
        return map;
    }

    @Override
    public String toString() {
        return mBackingMap.toString();
    }
}
