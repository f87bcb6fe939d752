package com.dortano.multicriteriasdk.bluebooth;

import android.content.Context;

import com.dortano.multicriteriasdk.entity.SNDevice;

/**
 * Talks a classic Bluetooth device's protocol over a {@link BluetoothConnection}, and hands its
 * readings on with {@code SnDeviceReceiver.sendData(context, device, data)}.
 */
public abstract class BaseBoothMsgTool {

    /** The context the readings are handed on in. */
    protected final Context context;
    /** The device this tool talks to. */
    protected final SNDevice device;

    /**
     * Neither value is checked. BluetoothConnection reads both to report its link states, so the
     * tool must be fully built before its connection connects.
     */
    public BaseBoothMsgTool(Context context, SNDevice device) {
        this.context = context;
        this.device = device;
    }

    /** A command from the app for the device; the tools here take none. */
    protected abstract void sendCommand(Object obj);

    /** The link is open: the tool keeps it and sends its first command. */
    protected abstract void onConnected(BluetoothConnection connection);

    /** Bytes the device sent, as one read from the link. */
    protected abstract void onReceive(byte[] data);
}
