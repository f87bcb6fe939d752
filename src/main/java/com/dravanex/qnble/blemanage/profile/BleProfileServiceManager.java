package com.dravanex.qnble.blemanage.profile;

import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dravanex.qnble.utils.QNLogUtils;

/**
 * Runs one device's session for a BLE profile service: starts the profile's BleManager on the
 * device's address and sends each step of the link out as the SDK's connection broadcasts
 * (BleProfileService). Subclasses give the manager and talk to the device once it is ready.
 */
public abstract class BleProfileServiceManager implements BleManagerCallbacks {

    /** How long a device may take to connect before BROADCAST_CONNECT_OUTTIME. */
    public static final long CONNECT_TIMEOUT_MS = 10000;

    protected Context mContext;
    protected String mDeviceAddress;
    protected boolean mConnected;
    protected Handler mHandler;
    private BleManager mBleManager;

    /**
     * Posted by onStart and removed by connect, disconnect and onDestroy. It fires only if none of
     * these came within CONNECT_TIMEOUT_MS.
     */
    private final Runnable connectTimeout = new Runnable() {
        @Override
        public void run() {
            QNLogUtils.logAndWrite("BleProfileServiceManager", "connect timed out: " + mDeviceAddress);
            sendBroadcast(new Intent(BleProfileService.BROADCAST_CONNECT_OUTTIME));
            mBleManager.disconnect();
        }
    };

    /**
     * Leaves mContext and mHandler null. onDestroy checks mHandler for this case.
     */
    protected BleProfileServiceManager() {
    }

    public BleProfileServiceManager(Context context) {
        mContext = context.getApplicationContext();
        mHandler = new Handler(Looper.getMainLooper());
    }

    /** The profile's link to the device, made once and kept. */
    protected abstract BleManager initializeManager();

    /** Connects to the device at that address. */
    protected void onStart(String address) {
        mDeviceAddress = address;
        mBleManager = initializeManager();
        // The callbacks are set before connect so that the first link events reach this manager.
        mBleManager.setGattCallbacks(this);
        sendConnectionState(BleProfileService.STATE_CONNECTING);
        mBleManager.connect(address);
        // Removing first keeps a single timer even if onStart runs again before the last one
        // fired.
        mHandler.removeCallbacks(connectTimeout);
        mHandler.postDelayed(connectTimeout, CONNECT_TIMEOUT_MS);
    }

    /** Ends the session: nothing more is reported. */
    public void onDestroy() {
        if (mHandler != null) {
            mHandler.removeCallbacks(connectTimeout);
        }
    }

    @Override
    public void onDeviceConnected() {
        mConnected = true;
        mHandler.removeCallbacks(connectTimeout);
        sendConnectionState(BleProfileService.STATE_CONNECTED);
    }

    @Override
    public void onServicesDiscovered() {
        sendBroadcast(new Intent(BleProfileService.BROADCAST_SERVICES_DISCOVERED));
    }

    @Override
    public void onDeviceReady() {
        sendBroadcast(new Intent(BleProfileService.BROADCAST_DEVICE_READY));
    }

    /** Profiles whose devices send data read it here. */
    @Override
    public void onDataReceived(BluetoothGattCharacteristic characteristic, byte[] value) {
    }

    @Override
    public void onLinklossOccur() {
        // mConnected is left as it is. onDeviceDisconnected follows and clears it.
        sendConnectionState(BleProfileService.STATE_LINK_LOSS);
    }

    @Override
    public void onDeviceDisconnected() {
        mConnected = false;
        mHandler.removeCallbacks(connectTimeout);
        sendConnectionState(BleProfileService.STATE_DISCONNECTED);
    }

    @Override
    public void onError(String message, int errorCode) {
        QNLogUtils.logAndWrite("BleProfileServiceManager", "error " + errorCode + ": " + message);
        CheckException.sendCheckException(mContext, errorCode);
    }

    /** Sends BROADCAST_CONNECTION_STATE with that state (a link state, or a measuring state). */
    protected void sendConnectionState(int state) {
        Intent intent = new Intent(BleProfileService.BROADCAST_CONNECTION_STATE);
        intent.putExtra(BleProfileService.EXTRA_CONNECTION_STATE, state);
        sendBroadcast(intent);
    }

    /** Sends the intent as a local broadcast, with this device's address. */
    protected void sendBroadcast(Intent intent) {
        // Every broadcast is tagged with the address, which is null before onStart.
        intent.putExtra(BleProfileService.EXTRA_DEVICE_ADDRESS, mDeviceAddress);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }
}
