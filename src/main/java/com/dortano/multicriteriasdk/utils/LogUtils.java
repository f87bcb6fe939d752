/*
 * Writes each SDK log message at Android's debug level under its tag.
 */
package com.dortano.multicriteriasdk.utils;

import android.util.Log;

/**
 * The SDK's logging.
 */
public class LogUtils {

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }
}
