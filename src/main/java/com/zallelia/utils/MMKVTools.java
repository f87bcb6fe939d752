package com.zallelia.utils;

import com.tencent.mmkv.MMKV;

/**
 * Process-wide access to the app's key-value store, MMKV's default store (opened by
 * MMKV.initialize when the app starts).
 */
public class MMKVTools {
    public static MMKVTools getInstance() {
        // The holder class is loaded on the first getInstance call, which gives one lazily made
        // instance without locking.
        return MMKVToolsHolder.instance;
    }

    private static class MMKVToolsHolder {
        private final static MMKVTools instance = new MMKVTools();
    }

    /** Stores the value under the key. */
    public void setString(String key, String value) {
        // Each call fetches the default store, so MMKV.initialize must already have run. This
        // class keeps no state of its own.
        MMKV.defaultMMKV().encode(key, value);
    }

    /** The value stored under the key, or defaultValue when there is none. */
    public String getString(String key, String defaultValue) {
        return MMKV.defaultMMKV().decodeString(key, defaultValue);
    }

    /** Every key in the store. */
    public String[] getAllKey() {
        return MMKV.defaultMMKV().allKeys();
    }

    /** Removes those keys and their values from the store. */
    public void removeKeys(String[] keys) {
        // Works on the same default store as every other method here.
        MMKV.defaultMMKV().removeValuesForKeys(keys);
    }

    /** Removes everything from the store. */
    public void clearAllMmkv() {
        MMKV.defaultMMKV().clearAll();
    }
}
