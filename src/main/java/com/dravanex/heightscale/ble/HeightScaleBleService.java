/*
 * Turns start and stop requests for a height-and-weight machine's BLE link into work intents. Each
 * intent is handed to one shared ScaleBleServiceManager.
 */
package com.dravanex.heightscale.ble;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;

import com.dravanex.qnble.blemanage.profile.BleProfileService;
import com.dravanex.qnble.utils.QNLogUtils;
import com.dravanex.scale.measure.ble.ScaleBleServiceManager;
import com.dravanex.scale.model.BleScale;
import com.dravanex.scale.model.BleUser;

/**
 * Queues height-and-weight machine connect and disconnect requests as jobs under id 10011; the
 * machine speaks the connected scales' protocol (ScaleBleDecoder), its readings carry the height.
 */
public class HeightScaleBleService extends BleProfileService {

    private static final String TAG = "HeightScaleBleService";
    /**
     * Static and created on the first job, so every later job, start or stop, reaches the same
     * manager while the process lives.
     */
    private static ScaleBleServiceManager manager;

    public static void start(Context context, BleScale scale, BleUser user) {
        Intent intent = new Intent("ACTION_SCALE_BLE_START_CONNECT");
        // The scale and the user travel as extras under these keys, along with the connect action.
        intent.putExtra("com.dravanex.scale.constant.EXTRA_SCALE", scale);
        intent.putExtra("com.dravanex.scale.constant.EXTRA_USER", user);
        enqueueWork(context, HeightScaleBleService.class, 10011, intent);
    }

    public static void stop(Context context) {
        // Stop carries no extras, only the disconnect action, under the same job id as start.
        enqueueWork(context, HeightScaleBleService.class, 10011, new Intent("ACTION_SCALE_BLE_DISCONNECT"));
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        QNLogUtils.logAndWrite(TAG, "onHandleWork:" + intent.getAction());
        if (manager == null) {
            manager = new ScaleBleServiceManager(getApplicationContext());
        }
        manager.handleWork(intent);
    }
}
