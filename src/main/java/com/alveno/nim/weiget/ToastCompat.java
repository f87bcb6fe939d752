/*
 * Hands its arguments to Toast.makeText and returns that toast without showing it.
 */
package com.alveno.nim.weiget;

import android.content.Context;
import android.widget.Toast;

/**
 * Makes the call module's toasts.
 */
public class ToastCompat {

    public static Toast makeText(Context context, CharSequence text, int duration) {
        return Toast.makeText(context, text, duration);
    }
}
