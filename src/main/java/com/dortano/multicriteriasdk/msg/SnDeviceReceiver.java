package com.dortano.multicriteriasdk.msg;

import android.content.Context;
import android.os.Handler;

import com.dortano.multicriteriasdk.SnCallBack;
import com.dortano.multicriteriasdk.bean.DeviceDetectionData;
import com.dortano.multicriteriasdk.entity.BoothDeviceConnectState;
import com.dortano.multicriteriasdk.entity.SNDevice;

/**
 * Hands the readings and link states of the message tools and adapters to the SDK's
 * {@link SnCallBack}, on the main thread.
 */
public class SnDeviceReceiver {

    /**
     * Set from any thread, read in the posted tasks on the main thread.
     */
    private static volatile SnCallBack callBack;

    public static void setCallBack(SnCallBack snCallBack) {
        callBack = snCallBack;
    }

    /** Hands on a reading of the device. */
    public static void sendData(Context context, SNDevice device, DeviceDetectionData data) {
        // Every post goes to the one main looper queue, so states and readings sent from one
        // thread reach the callback in the order they were sent.
        new Handler(context.getMainLooper()).post(() -> {
            // Read when the post runs, not when it was sent. A reading posted while no callback is
            // set is dropped.
            SnCallBack target = callBack;
            if (target != null) {
                target.onDataComing(device, data);
            }
        });
    }

    /** Hands on a new state of the link to the device. */
    public static void sendState(Context context, SNDevice device, int state) {
        new Handler(context.getMainLooper()).post(() -> {
            SnCallBack target = callBack;
            if (target != null) {
                target.onDeviceStateChange(device, new BoothDeviceConnectState(state));
            }
        });
    }
}
