package com.zallelia.utils;

import android.os.Bundle;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;

/**
 * Helpers the app's native views share.
 */
public class JuseUtils {

    /**
     * Copies a Bundle's entries into a map JavaScript receives: booleans, numbers and null as they
     * are, anything else as its text. A null bundle gives an empty map.
     */
    public static WritableMap bundleToWritableMap(Bundle bundle) {
        WritableMap map = Arguments.createMap();
        if (bundle == null) {
            return map;
        }
        for (String key : bundle.keySet()) {
            Object value = bundle.get(key);
            if (value == null) {
                map.putNull(key);
            } else if (value instanceof Boolean) {
                map.putBoolean(key, (Boolean) value);
            } else if (value instanceof Integer) {
                // Integers stay ints. Long, Float and other Numbers become doubles, so a long
                // above 2^53 loses precision.
                map.putInt(key, (Integer) value);
            } else if (value instanceof Number) {
                map.putDouble(key, ((Number) value).doubleValue());
            } else {
                // Strings, arrays, nested Bundles and any other type all arrive as their toString
                // text.
                map.putString(key, value.toString());
            }
        }
        return map;
    }
}
