/*
 * Queues connect and disconnect requests for a scale as action intents under job ID 10012. The
 * work handler reads the scale and user back from the intent and passes them to the LefuBleManager
 * singleton, or tells it to disconnect.
 */
package com.dravanex.scale.other.lefu.ble;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;

import com.dravanex.qnble.blemanage.profile.BleProfileService;
import com.dravanex.qnble.utils.QNLogUtils;
import com.dravanex.scale.model.BleScale;
import com.dravanex.scale.model.BleUser;

public class ScaleLefuBleService extends BleProfileService {

    private static final String TAG = "ScaleLefuBleService";

    /**
     * The scale and user travel as Parcelable extras, and onHandleWork reads them back under the
     * same key strings, so both sides must change together.
     */
    public static void start(Context context, BleScale scale, BleUser user) {
        Intent intent = new Intent("ACTION_SCALE_BLE_START_CONNECT");
        intent.putExtra("com.dravanex.scale.constant.EXTRA_SCALE", scale);
        intent.putExtra("com.dravanex.scale.constant.EXTRA_USER", user);
        enqueueWork(context, ScaleLefuBleService.class, 10012, intent);

    }

    public static void stop(Context context) {
        // Disconnect carries no extras; it only needs the action.
        enqueueWork(context, ScaleLefuBleService.class, 10012, new Intent("ACTION_SCALE_BLE_DISCONNECT"));
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        QNLogUtils.logAndWrite(TAG, "onHandleWork:" + intent.getAction());

        // Intents without an action are dropped, as are unknown actions via the default branch.
        if (intent.getAction() == null) return;
        switch (intent.getAction()) {
            case "ACTION_SCALE_BLE_START_CONNECT":
                BleUser user = intent.getParcelableExtra("com.dravanex.scale.constant.EXTRA_USER");
                BleScale scale = intent.getParcelableExtra("com.dravanex.scale.constant.EXTRA_SCALE");
                // The application context is used for both the manager lookup and the connect
                // call, not the service itself.
                LefuBleManager.getInstance(getApplicationContext())
                        .connect(getApplicationContext(), scale, user);
                break;
            case "ACTION_SCALE_BLE_DISCONNECT":
                LefuBleManager.getInstance(getApplicationContext())
                        .disconnect();
                break;

            default:
                break;
        }
    }

}
