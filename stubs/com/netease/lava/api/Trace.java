// Stand-in for NetEase's NERTC engine (no registry serves it).
package com.netease.lava.api;

import android.util.Log;

/**
 * Stand-in for the NERTC SDK's log (the SDK is not served by any registry): writes to the
 * Android log.
 */
public class Trace {

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }
}
