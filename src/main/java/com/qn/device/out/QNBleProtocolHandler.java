package com.qn.device.out;

import android.content.Context;

import com.dravanex.scale.model.BleScale;
import com.dravanex.scale.model.BleUser;
import com.qn.device.listener.QNBleProtocolDelegate;

/**
 * The scale protocol for an app that runs the Bluetooth link itself, made by
 * QNBleApi.buildProtocolHandler: it holds the scale and user the SDK built for the device, and the
 * app's delegate.
 */
public class QNBleProtocolHandler {

    private final BleScale scale;
    private final BleUser user;
    private final QNBleDevice device;
    private final QNBleProtocolDelegate delegate;
    private final Context context;

    public QNBleProtocolHandler(BleScale scale, BleUser user, QNBleDevice device, QNBleProtocolDelegate delegate,
                                Context context) {
        this.scale = scale;
        this.user = user;
        this.device = device;
        this.delegate = delegate;
        // Only the application context is kept, so holding the handler does not keep an activity
        // or service from being freed.
        this.context = context.getApplicationContext();
    }
}
