// Stand-in for React Native's bridge: the array Arguments makes, held in Java.
package com.facebook.react.bridge;

import java.util.ArrayList;
import java.util.List;

/**
 * An array JavaScript receives, kept in Java.
 */
public class JavaOnlyArray {
    private final List<Object> mBackingList = new ArrayList<>();

    JavaOnlyArray(List<?> values) {
        mBackingList.addAll(values);
    }

    /** The values, nested maps and arrays as HashMaps and ArrayLists. */
    public ArrayList<Object> toArrayList() {
        ArrayList<Object> list = new ArrayList<>();
        for (Object value : mBackingList) {
            list.add(toPlain(value));
        }
        return list;
    }

    static Object toPlain(Object value) {
        if (value instanceof WritableMap) {
            return ((WritableMap) value).toHashMap();
        }
        if (value instanceof JavaOnlyArray) {
            return ((JavaOnlyArray) value).toArrayList();
        }
        return value;
    }

    @Override
    public String toString() {
        return mBackingList.toString();
    }
}
