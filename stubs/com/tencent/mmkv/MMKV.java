/*
 * Stand-in for Tencent's MMKV (served, but it runs only on its native library): a real key-value
 * store of strings, kept in one file under the app's files folder, with only the members the app
 * calls.
 */
package com.tencent.mmkv;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class MMKV {

    private static String rootDir;
    private static MMKV defaultInstance;

    private final File file;
    private final JSONObject values;

    private MMKV(File file) {
        this.file = file;
        JSONObject stored = new JSONObject();
        if (file.isFile()) {
            try {
                stored = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            } catch (IOException | JSONException e) {
                throw new IllegalStateException("cannot read " + file, e);
            }
        }
        values = stored;
    }

    /**
     * Sets the folder of the stores (mmkv under the app's files folder) and returns it; the app
     * calls it once when it starts.
     */
    public static synchronized String initialize(Context context) {
        rootDir = new File(context.getFilesDir(), "mmkv").getAbsolutePath();
        defaultInstance = null;
        return rootDir;
    }

    /** The default store, read from its file the first time. */
    public static synchronized MMKV defaultMMKV() {
        if (rootDir == null) {
            throw new IllegalStateException("You should Call MMKV.initialize() first.");
        }
        if (defaultInstance == null) {
            defaultInstance = new MMKV(new File(rootDir, "mmkv.default"));
        }
        return defaultInstance;
    }

    /** Stores the value under the key and writes the store to its file. */
    public synchronized boolean encode(String key, String value) {
        try {
            values.put(key, value);
        } catch (JSONException e) {
            return false;
        }
        return save();
    }

    /** The value stored under the key, or defaultValue when there is none. */
    public synchronized String decodeString(String key, String defaultValue) {
        return values.has(key) ? values.optString(key) : defaultValue;
    }

    /** Every key of the store, in the order they were first stored. */
    public synchronized String[] allKeys() {
        List<String> keys = new ArrayList<>();
        for (Iterator<String> it = values.keys(); it.hasNext(); ) {
            keys.add(it.next());
        }
        return keys.toArray(new String[0]);
    }

    /** Removes those keys and their values and writes the store to its file. */
    public synchronized void removeValuesForKeys(String[] arrKeys) {
        for (String key : arrKeys) {
            values.remove(key);
        }
        save();
    }

    /** Removes every key and value. */
    public synchronized void clearAll() {
        for (String key : allKeys()) {
            values.remove(key);
        }
        save();
    }

    private boolean save() {
        try {
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), values.toString().getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
