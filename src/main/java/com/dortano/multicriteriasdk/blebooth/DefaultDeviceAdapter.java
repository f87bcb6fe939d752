package com.dortano.multicriteriasdk.blebooth;

import com.dortano.multicriteriasdk.bean.DeviceDetectionData;

import java.util.UUID;

/**
 * Knows a BLE device's services and characteristics and decodes its notifications, for the
 * {@link BleCenterManager} that holds the link.
 */
public abstract class DefaultDeviceAdapter {

    /**
     * Set once, from SNDevice.createDeviceAdapter, and never replaced. decodeNotification can
     * collect bytes across several notifications and return null until decodeFrame has a full
     * frame.
     */
    protected final BleCenterManager centerManager;

    public DefaultDeviceAdapter(BleCenterManager centerManager) {
        this.centerManager = centerManager;
    }

    /** The services that hold the device's characteristics. */
    public abstract UUID[] getServiceUuids();

    /** The characteristics whose notifications carry the readings. */
    public abstract UUID[] getNotifyUuids();

    /** The characteristics the app writes commands to, null when the device takes none. */
    public abstract UUID[] getWriteUuids();

    /** Decodes a notification; a {@link DeviceDetectionData} result is a reading, null is none yet. */
    public abstract Object decodeNotification(UUID charUuid, byte[] resp);

    /** Decodes one full frame of the device's protocol; null for a frame that is no reading. */
    public abstract DeviceDetectionData decodeFrame(byte[] fullProtocol);

    /** A command from the app for the device. */
    public abstract void sendCommand(Object obj);
}
