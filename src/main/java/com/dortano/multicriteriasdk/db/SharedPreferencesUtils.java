package com.dortano.multicriteriasdk.db;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;

/**
 * The bound devices, kept in the SDK's preferences as MAC address to device type.
 */
public class SharedPreferencesUtils {

    private static final String NAME = "multicriteria_bound_devices";

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    /** Every bound device: MAC address to its Integer type. */
    public static Map<String, ?> getAll(Context context) {
        // The values come back as Integer because putMap stores them with putInt.
        return preferences(context).getAll();
    }

    /** Binds each MAC address of the map to its Integer type, replacing an earlier type. */
    public static void putMap(Map<String, Object> map, Context context) {
        SharedPreferences.Editor editor = preferences(context).edit();
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            // A value that is no Integer throws ClassCastException and a null one
            // NullPointerException; then apply is never reached and nothing of the map is saved.
            editor.putInt(entry.getKey(), (Integer) entry.getValue());
        }
        // apply updates the in-memory preferences now and writes to disk in the background.
        editor.apply();
    }

    public static void remove(String mac, Context context) {
        preferences(context).edit().remove(mac).apply();
    }
}
