/*
 * Turns food-scale scan start and stop requests into action intents queued on one JobIntentService
 * job ID; the worker thread then forwards each request to the FoodScanManager singleton.
 */
package com.dravanex.scale.measure.broadcast;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.core.app.JobIntentService;

import com.dravanex.qnble.utils.QNLogUtils;

public class ScaleFoodBroadcastService extends JobIntentService {

    private static final String TAG = "ScaleFoodBroadcastService";

    public static void startFoodScan(Context context, Boolean useDoubleFunction) {
        Intent intent = new Intent("ACTION_FOOD_BROADCAST_START_CONNECT");
        intent.putExtra("EXTRA_USE_DOUBLE_FUNTION", useDoubleFunction);
        // Start and stop share job ID 10005, so both requests go through the same job queue in the
        // order they are enqueued.
        enqueueWork(context, ScaleFoodBroadcastService.class, 10005, intent);

    }

    public static void stopFoodScan(Context context) {
        enqueueWork(context, ScaleFoodBroadcastService.class, 10005, new Intent("ACTION_FOOD_BROADCAST_DISCONNECT"));
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        QNLogUtils.logAndWrite(TAG, "onHandleWork:" + intent.getAction());

        // Intents without an action are ignored, and unknown actions fall to the empty default.
        if (intent.getAction() == null) return;
        switch (intent.getAction()) {
            case "ACTION_FOOD_BROADCAST_START_CONNECT":
                // If the extra is absent, the scan starts with the double function off.
                boolean useDoubleFunction = intent.getBooleanExtra("EXTRA_USE_DOUBLE_FUNTION", false);
                FoodScanManager.getInstance(getApplicationContext())
                        .startScan(useDoubleFunction);
                break;
            case "ACTION_FOOD_BROADCAST_DISCONNECT":
                FoodScanManager.getInstance(getApplicationContext())
                        .stopScan();
                break;

            default:
                break;
        }
    }
}
