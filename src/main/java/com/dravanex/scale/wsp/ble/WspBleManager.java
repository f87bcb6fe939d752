package com.dravanex.scale.wsp.ble;

import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;

import com.dravanex.qnble.blemanage.profile.BleManager;
import com.dravanex.qnble.blemanage.profile.BleManagerCallbacks;
import com.dravanex.scale.measure.ble.ScaleBleDecoder;

import java.util.LinkedList;
import java.util.UUID;

/**
 * The GATT link to a WSP (dual-mode) scale: service FFB0, the scale notifies on FFB1, the app
 * writes to FFB2 (packets: WspCommandSender, WspDecoderAdapter). Notifications are handed to its
 * WspBleCallback one at a time, each with the number of notifications that came in after it and
 * still wait their turn.
 */
public class WspBleManager extends BleManager {

    public static final UUID SERVICE = ScaleBleDecoder.uuid16(0xFFB0);
    public static final UUID NOTIFY = ScaleBleDecoder.uuid16(0xFFB1);
    public static final UUID WRITE = ScaleBleDecoder.uuid16(0xFFB2);

    /** The link's events, with notifications counted as they wait. */
    public interface WspBleCallback extends BleManagerCallbacks {
        /** A notification; unreadBagCount notifications came in after it and are still waiting. */
        void onDataReceived(BluetoothGattCharacteristic data, int unreadBagCount);
    }

    /** A notification waiting its turn, with the bytes it carried. */
    private static final class Bag {
        final BluetoothGattCharacteristic characteristic;
        final byte[] value;

        Bag(BluetoothGattCharacteristic characteristic, byte[] value) {
            this.characteristic = characteristic;
            this.value = value;
        }
    }

    /**
     * Holds notifications in arrival order. Its size after a poll is the unreadBagCount handed
     * over.
     */
    private final LinkedList<Bag> unread = new LinkedList<>();
    private WspBleCallback wspCallback;

    private final Runnable handOne = new Runnable() {
        @Override
        public void run() {
            // Posts can outnumber the bags after a disconnection drain, so an empty poll returns
            // null and does nothing.
            Bag bag = unread.poll();
            if (bag != null && mCallbacks != null) {
                // Queued notifications may share one characteristic object, so its value is set to
                // this bag's own bytes before it is handed over.
                bag.characteristic.setValue(bag.value);
                wspCallback.onDataReceived(bag.characteristic, unread.size());
            }
        }
    };

    /** Passes the link's events on; notifications wait in line, and all are handed over before a disconnection. */
    private final BleManagerCallbacks relay = new BleManagerCallbacks() {
        @Override
        public void onDeviceConnected() {
            // Drops notifications left from an earlier connection so the new one never sees them.
            unread.clear();
            wspCallback.onDeviceConnected();
        }

        @Override
        public void onServicesDiscovered() {
            wspCallback.onServicesDiscovered();
        }

        @Override
        public void onDeviceReady() {
            wspCallback.onDeviceReady();
        }

        @Override
        public void onDataReceived(BluetoothGattCharacteristic characteristic, byte[] value) {
            unread.add(new Bag(characteristic, value));
            // One post per notification. The handling comes later on mHandler, which is how newer
            // notifications can pile up behind it.
            mHandler.post(handOne);
        }

        @Override
        public void onLinklossOccur() {
            wspCallback.onLinklossOccur();
        }

        @Override
        public void onDeviceDisconnected() {
            // Hands over everything still waiting before the disconnection, so no data is lost.
            // The posts still pending then find the list empty.
            while (!unread.isEmpty()) {
                handOne.run();
            }
            wspCallback.onDeviceDisconnected();
        }

        @Override
        public void onError(String message, int errorCode) {
            wspCallback.onError(message, errorCode);
        }
    };

    public WspBleManager(Context context) {
        super(context, SERVICE, WRITE, NOTIFY);
    }

    /** The callbacks must be a WspBleCallback. */
    @Override
    public void setGattCallbacks(BleManagerCallbacks callbacks) {
        // Any other callback type throws ClassCastException here. Null clears both callbacks.
        wspCallback = (WspBleCallback) callbacks;
        // The base class gets the relay, not the caller, so every event passes through the queue.
        super.setGattCallbacks(callbacks == null ? null : relay);
    }
}
