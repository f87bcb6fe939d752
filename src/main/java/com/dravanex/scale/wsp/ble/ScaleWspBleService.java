/*
 * Lets callers start or end a WSP scale connection by queuing an intent as background work under
 * job id 10013. onHandleWork later reads the action and either hands the scale and user to the
 * ScaleWspBleServiceManager singleton's connect or calls its disconnect. Both actions go through
 * the same job id.
 */
package com.dravanex.scale.wsp.ble;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;

import com.dravanex.qnble.blemanage.profile.BleProfileService;
import com.dravanex.qnble.utils.QNLogUtils;
import com.dravanex.scale.model.BleScale;
import com.dravanex.scale.model.BleUser;

/**
 * Queues WSP (dual-mode) scale connect and disconnect requests as jobs under id 10013; its one
 * session (ScaleWspBleServiceManager) keeps the link.
 */
public class ScaleWspBleService extends BleProfileService {

    private static final String TAG = "ScaleWspBleService";

    public static void start(Context context, BleScale scale, BleUser user) {
        Intent intent = new Intent("ACTION_SCALE_BLE_START_CONNECT");
        // These extra keys must match the ones read back in onHandleWork; scale and user travel as
        // parcelables.
        intent.putExtra("com.dravanex.scale.constant.EXTRA_SCALE", scale);
        intent.putExtra("com.dravanex.scale.constant.EXTRA_USER", user);
        enqueueWork(context, ScaleWspBleService.class, 10013, intent);
    }

    public static void stop(Context context) {
        enqueueWork(context, ScaleWspBleService.class, 10013, new Intent("ACTION_SCALE_BLE_DISCONNECT"));
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        QNLogUtils.logAndWrite(TAG, "onHandleWork:" + intent.getAction());
        // An action other than connect or disconnect is only logged.
        if ("ACTION_SCALE_BLE_START_CONNECT".equals(intent.getAction())) {
            BleScale scale = intent.getParcelableExtra("com.dravanex.scale.constant.EXTRA_SCALE");
            BleUser user = intent.getParcelableExtra("com.dravanex.scale.constant.EXTRA_USER");
            ScaleWspBleServiceManager.getInstance(getApplicationContext()).connect(getApplicationContext(), scale, user);
        } else if ("ACTION_SCALE_BLE_DISCONNECT".equals(intent.getAction())) {
            ScaleWspBleServiceManager.getInstance(getApplicationContext()).disconnect();
        }
    }
}
