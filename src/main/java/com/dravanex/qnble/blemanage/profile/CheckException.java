package com.dravanex.qnble.blemanage.profile;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * Reports an error code, of a GATT step or of a device's own checks, to the SDK's connection
 * receiver.
 */
public class CheckException {

    public static void sendCheckException(Context context, int code) {
        // Only the code is put in. Unlike BleProfileServiceManager.sendBroadcast, no device
        // address goes with it.
        Intent intent = new Intent(BleProfileService.BROADCAST_ERROR);
        intent.putExtra(BleProfileService.EXTRA_ERROR_CODE, code);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
