/*
 * Lazily created process-wide wrapper around the private preferences file qn_sdk_config; the first
 * caller's application context opens it, and contexts passed on later calls are ignored.
 */
package com.qn.device.util;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedConfig {

    private static SharedConfig instance;

    private SharedPreferences preferences;

    private SharedConfig(Context context) {
        preferences = context.getSharedPreferences("qn_sdk_config", Context.MODE_PRIVATE);
    }

    public static SharedConfig getInstance(Context context) {
        if (instance == null) instance = new SharedConfig(context.getApplicationContext());
        return instance;
    }

    public long getLong(String key, long defValue) {
        return preferences.getLong(key, defValue);
    }

    public SharedPreferences.Editor getEditor() {
        return preferences.edit();
    }

    public boolean putLong(String key, long value) {
        SharedPreferences.Editor editor = getEditor();
        editor.putLong(key, value);

        // commit writes synchronously and returns whether the write succeeded.
        return editor.commit();
    }

}
