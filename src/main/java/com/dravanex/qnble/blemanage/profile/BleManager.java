/*
 * Manages one GATT link for a profile that names a service, a write characteristic and notifying
 * characteristics. Android's GATT events are posted to the main thread and handled there in the
 * order they arrive. GATT operations pass through a queue that runs one at a time: each descriptor
 * or characteristic write waits for its answer event, and that answer starts the next request.
 * After discovery the queue enables each notification and then reports the device ready. Link loss
 * is told apart from a disconnect the user asked for.
 */
package com.dravanex.qnble.blemanage.profile;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.dravanex.qnble.utils.BleUtils;
import com.dravanex.qnble.utils.QNLogUtils;

import java.util.LinkedList;
import java.util.UUID;

/**
 * The GATT link to one device: connects, discovers the services, switches on the notifications of
 * the profile's characteristics, writes to its write characteristic one request at a time, and
 * reports each step to its BleManagerCallbacks on the main thread. The profile that uses it names
 * its service, write characteristic and notifying characteristics.
 */
public class BleManager {

    private static final String TAG = "BleManager";
    /** Client characteristic configuration descriptor: switches a characteristic's notifications. */
    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    protected final Context mContext;
    /**
     * Every GATT event is posted to this main-thread handler, so event handling does not run on
     * the thread that delivers the callbacks.
     */
    protected final Handler mHandler = new Handler(Looper.getMainLooper());
    protected BleManagerCallbacks mCallbacks;
    protected BluetoothGatt mBluetoothGatt;
    private final UUID serviceUuid;
    private final UUID writeUuid;
    private final UUID[] notifyUuids;
    /** GATT requests in order; each starts when the one before has been answered. */
    private final LinkedList<Runnable> requests = new LinkedList<>();
    /**
     * True while a queued request is waiting for its answer; enqueue starts a request at once only
     * when this is false.
     */
    private boolean busy;
    private boolean connected;
    /**
     * Set by disconnect and cleared by connect, so a drop after disconnect is not reported as link
     * loss.
     */
    private boolean userDisconnected;

    public BleManager(Context context, UUID serviceUuid, UUID writeUuid, UUID... notifyUuids) {
        this.mContext = context.getApplicationContext();
        this.serviceUuid = serviceUuid;
        this.writeUuid = writeUuid;
        this.notifyUuids = notifyUuids;
    }

    public void setGattCallbacks(BleManagerCallbacks callbacks) {
        mCallbacks = callbacks;
    }

    /** Connects to the device at that address; a link held before is closed first. */
    public void connect(String address) {
        BluetoothAdapter adapter = BleUtils.getBluetoothAdapter(mContext);
        if (adapter == null || !BluetoothAdapter.checkBluetoothAddress(address)) {
            QNLogUtils.logAndWrite(TAG, "connect: no adapter or bad address " + address);
            return;
        }
        // Closing first clears the queue and the old gatt, so events from the old link fail the
        // gatt == mBluetoothGatt checks and are closed or dropped.
        close();
        userDisconnected = false;
        QNLogUtils.logAndWrite(TAG, "connect " + address);
        mBluetoothGatt = adapter.getRemoteDevice(address).connectGatt(mContext, false, gattCallback);
    }

    /**
     * Drops the link: a connected device is disconnected and reported when it answers; a link still
     * connecting is closed and reported at once.
     */
    public void disconnect() {
        userDisconnected = true;
        if (mBluetoothGatt == null) {
            return;
        }
        if (connected) {
            mBluetoothGatt.disconnect();
        } else {
            close();
            if (mCallbacks != null) {
                mCallbacks.onDeviceDisconnected();
            }
        }
    }

    /**
     * Drops the queued requests and stops reporting; a link not connected is closed now, a
     * connected one once it has been disconnected.
     */
    public void release() {
        mCallbacks = null;
        // Callbacks are nulled first, so events still coming, such as the disconnect of a
        // connected link, are handled but not reported.
        requests.clear();
        if (!connected) {
            close();
        }
    }

    /** Queues a write of the bytes to the profile's write characteristic; false when not connected. */
    public boolean writeCharacteristic(final byte[] value) {
        final BluetoothGattService service = mBluetoothGatt == null ? null : mBluetoothGatt.getService(serviceUuid);
        final BluetoothGattCharacteristic characteristic = service == null ? null : service.getCharacteristic(writeUuid);
        // The characteristic is looked up when the write is queued, not when it runs.
        if (!connected || characteristic == null) {
            QNLogUtils.logAndWrite(TAG, "write dropped, not connected: " + QNLogUtils.byte2hex(value));
            return false;
        }
        enqueue(new Runnable() {
            @Override
            public void run() {
                QNLogUtils.logAndWrite(TAG, "write " + QNLogUtils.byte2hex(value));
                characteristic.setValue(value);
                // A write Android refuses brings no answer event, so the queue moves on at once
                // instead of staying busy.
                if (!mBluetoothGatt.writeCharacteristic(characteristic)) {
                    next();
                }
            }
        });
        return true;
    }

    private void close() {
        requests.clear();
        busy = false;
        connected = false;
        if (mBluetoothGatt != null) {
            mBluetoothGatt.close();
            mBluetoothGatt = null;
        }
    }

    private void enqueue(Runnable request) {
        requests.add(request);
        if (!busy) {
            next();
        }
    }

    private void next() {
        Runnable request = requests.poll();
        // An empty queue clears busy, so the next enqueue starts its request directly; for
        // example, after the ready step the queue is empty and busy goes false.
        busy = request != null;
        if (request != null) {
            request.run();
        }
    }

    private void enableNotifications(BluetoothGattCharacteristic characteristic) {
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CONFIG);
        // A characteristic that cannot notify locally, or that has no configuration descriptor, is
        // skipped by moving on, because no descriptor write answer would come for it.
        if (!mBluetoothGatt.setCharacteristicNotification(characteristic, true) || descriptor == null) {
            next();
            return;
        }
        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        if (!mBluetoothGatt.writeDescriptor(descriptor)) {
            next();
        }
    }

    /** Switches on each notifying characteristic the service has, then reports the device ready. */
    private void onServicesDiscovered(BluetoothGattService service) {
        if (mCallbacks != null) {
            mCallbacks.onServicesDiscovered();
        }
        // With two notifying characteristics A and B, the queue holds enable A, enable B, ready. A
        // runs at once, its descriptor write answer starts B, and B's answer starts the ready
        // step. The ready step calls next itself because it does no GATT operation.
        // Characteristics the service lacks are left out without error.
        for (UUID uuid : notifyUuids) {
            final BluetoothGattCharacteristic characteristic = service.getCharacteristic(uuid);
            if (characteristic != null) {
                enqueue(new Runnable() {
                    @Override
                    public void run() {
                        enableNotifications(characteristic);
                    }
                });
            }
        }
        enqueue(new Runnable() {
            @Override
            public void run() {
                if (mCallbacks != null) {
                    mCallbacks.onDeviceReady();
                }
                next();
            }
        });
    }

    /** Hands a notification on to the callbacks; a profile with more to say about it overrides this. */
    protected void onCharacteristicNotified(BluetoothGattCharacteristic characteristic, byte[] value) {
        // The posted notification task calls this only after checking that callbacks are set and
        // the link is connected.
        mCallbacks.onDataReceived(characteristic, value);
    }

    private void onDisconnected(BluetoothGatt gatt) {
        if (gatt != mBluetoothGatt) {
            gatt.close();
            return;
        }
        // Read before close, which clears connected: only a connected link that drops without
        // disconnect being called counts as link loss.
        boolean linkLoss = connected && !userDisconnected;
        close();
        if (mCallbacks != null) {
            if (linkLoss) {
                mCallbacks.onLinklossOccur();
            }
            mCallbacks.onDeviceDisconnected();
        }
    }

    /** Android's GATT events, handed to the main thread in the order they came. */
    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(final BluetoothGatt gatt, final int status, final int newState) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    QNLogUtils.logAndWrite(TAG, "connection state " + newState + ", status " + status);
                    if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
                        // A connection that comes up on a gatt already replaced or closed is
                        // ignored.
                        if (gatt != mBluetoothGatt) {
                            return;
                        }
                        connected = true;
                        if (mCallbacks != null) {
                            mCallbacks.onDeviceConnected();
                        }
                        gatt.discoverServices();
                    } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                        // A drop with a failing status is also reported through onError before
                        // onDisconnected closes and reports it.
                        if (status != BluetoothGatt.GATT_SUCCESS && mCallbacks != null) {
                            mCallbacks.onError("connection failed", status);
                        }
                        onDisconnected(gatt);
                    }
                }
            });
        }

        @Override
        public void onServicesDiscovered(final BluetoothGatt gatt, final int status) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    BluetoothGattService service = gatt == mBluetoothGatt ? gatt.getService(serviceUuid) : null;
                    if (status == BluetoothGatt.GATT_SUCCESS && service != null) {
                        BleManager.this.onServicesDiscovered(service);
                    } else if (gatt == mBluetoothGatt) {
                        if (mCallbacks != null) {
                            mCallbacks.onError("service " + serviceUuid + " not found",
                                    status == BluetoothGatt.GATT_SUCCESS ? BluetoothGatt.GATT_FAILURE : status);
                        }
                        // disconnect sets userDisconnected, so this drop is reported as a plain
                        // disconnect, not as link loss.
                        disconnect();
                    }
                }
            });
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            // Descriptor and characteristic write answers, whether they succeed or not, start the
            // next queued request on the main thread.
            postNext();
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            postNext();
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {
            // The value is copied here, before posting, so the posted task keeps this
            // notification's bytes even if the characteristic's value changes before it runs. A
            // null value becomes an empty array.
            final byte[] value = characteristic.getValue() == null ? new byte[0] : characteristic.getValue().clone();
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Notifications that arrive after release, or after the link has closed, are
                    // dropped.
                    if (mCallbacks != null && connected) {
                        onCharacteristicNotified(characteristic, value);
                    }
                }
            });
        }

        private void postNext() {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    next();
                }
            });
        }
    };
}
