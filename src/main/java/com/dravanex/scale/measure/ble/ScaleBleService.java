/*
 * Background entry point for connected body-fat scales. start, stop and setWiFi each put an action
 * intent on the work queue, and onHandleWork hands every intent to one shared
 * ScaleBleServiceManager, which runs the link and decodes the scale's notifications.
 */
package com.dravanex.scale.measure.ble;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;

import com.dravanex.qnble.blemanage.profile.BleProfileService;
import com.dravanex.qnble.utils.QNLogUtils;
import com.dravanex.scale.model.BleScale;
import com.dravanex.scale.model.BleUser;

/**
 * Queues body-fat scale connect and disconnect requests as jobs under id 10010; its one session
 * (ScaleBleServiceManager) keeps the link.
 */
public class ScaleBleService extends BleProfileService {

    private static final String TAG = "ScaleBleService";
    /**
     * Static, so the same session, with its scale, user and link, outlives each work item for as
     * long as the process lives.
     */
    private static ScaleBleServiceManager manager;

    public static void start(Context context, BleScale scale, BleUser user) {
        // The action string and extra keys must match what ScaleBleServiceManager.handleWork
        // reads.
        Intent intent = new Intent("ACTION_SCALE_BLE_START_CONNECT");
        intent.putExtra("com.dravanex.scale.constant.EXTRA_SCALE", scale);
        intent.putExtra("com.dravanex.scale.constant.EXTRA_USER", user);
        enqueueWork(context, ScaleBleService.class, 10010, intent);
    }

    public static void stop(Context context) {
        enqueueWork(context, ScaleBleService.class, 10010, new Intent("ACTION_SCALE_BLE_DISCONNECT"));
    }

    /** Sends the Wi-Fi network to the connected Wi-Fi scale (QNBleApi.connectDeviceSetWiFi). */
    public static void setWiFi(Context context, String ssid, String pwd) {
        // The manager writes the network only while the scale is connected; otherwise the request
        // is dropped.
        enqueueWork(context, ScaleBleService.class, 10010, new Intent("ACTION_SCALE_BLE_SET_WIFI")
                .putExtra("EXTRA_WIFI_SSID", ssid).putExtra("EXTRA_WIFI_PWD", pwd));
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        QNLogUtils.logAndWrite(TAG, "onHandleWork:" + intent.getAction());
        if (manager == null) {
            // Built lazily with the application context on the first work item.
            manager = new ScaleBleServiceManager(getApplicationContext());
        }
        manager.handleWork(intent);
    }
}
