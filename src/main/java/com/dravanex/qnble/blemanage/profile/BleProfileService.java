package com.dravanex.qnble.blemanage.profile;

import androidx.core.app.JobIntentService;

/**
 * Base of the SDK's BLE profile services: each queues its connect and disconnect requests as jobs
 * ({@code enqueueWork}) and runs them in {@code onHandleWork} on its profile manager, which keeps
 * the link. The connection broadcasts the profile managers send (local broadcasts, read by
 * QNBleApi's connection receiver) and their extras are defined here.
 */
public abstract class BleProfileService extends JobIntentService {

    /** Connection state changed: EXTRA_CONNECTION_STATE, EXTRA_DEVICE_ADDRESS. */
    public static final String BROADCAST_CONNECTION_STATE = "com.dravanex.ble.BROADCAST_CONNECTION_STATE";
    /** The device's services were found: EXTRA_DEVICE_ADDRESS. */
    public static final String BROADCAST_SERVICES_DISCOVERED = "com.dravanex.ble.BROADCAST_SERVICES_DISCOVERED";
    /** Notifications are on, the app may talk to the device: EXTRA_DEVICE_ADDRESS. */
    public static final String BROADCAST_DEVICE_READY = "com.dravanex.ble.DEVICE_READY";
    /** An error: EXTRA_ERROR_CODE, a GATT status or a device's check code (CheckException). */
    public static final String BROADCAST_ERROR = "com.dravanex.ble.BROADCAST_ERROR";
    /** The device did not connect within BleProfileServiceManager.CONNECT_TIMEOUT_MS. */
    public static final String BROADCAST_CONNECT_OUTTIME = "com.dravanex.ble.BROADCAST_CONNECT_OUTTIME";

    /**
     * The address of the device a profile manager's broadcast is about. CheckException's
     * BROADCAST_ERROR is sent without it.
     */
    public static final String EXTRA_DEVICE_ADDRESS = "com.dravanex.ble.EXTRA_DEVICE_ADDRESS";
    /**
     * One of the STATE_ values below, or a measuring state sent through sendConnectionState.
     */
    public static final String EXTRA_CONNECTION_STATE = "com.dravanex.ble.EXTRA_CONNECTION_STATE";
    public static final String EXTRA_ERROR_CODE = "com.dravanex.ble.EXTRA_ERROR_CODE";

    /** The link dropped without being asked to. */
    public static final int STATE_LINK_LOSS = -1;
    /**
     * A link loss arrives as STATE_LINK_LOSS followed by this one, since onDeviceDisconnected
     * follows onLinklossOccur.
     */
    public static final int STATE_DISCONNECTED = 0;
    public static final int STATE_CONNECTED = 1;
    /**
     * Sent when onStart begins to connect. STATE_CONNECTED or BROADCAST_CONNECT_OUTTIME follows.
     */
    public static final int STATE_CONNECTING = 2;
}
