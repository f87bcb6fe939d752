// Stand-in for React Native's bridge: makes the maps and arrays handed to JavaScript.
package com.facebook.react.bridge;

import java.util.List;

/**
 * Makes the maps and arrays that native code hands to JavaScript.
 */
public class Arguments {
    public static WritableMap createMap() {
        // React Native makes a native-backed WritableNativeMap here.
        return new JavaOnlyMap();
    }

    /** An array of the list's values, in order. */
    public static JavaOnlyArray makeNativeArray(List objects) {
        return new JavaOnlyArray(objects);
    }
}
