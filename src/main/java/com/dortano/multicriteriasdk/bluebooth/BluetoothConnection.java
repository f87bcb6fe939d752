/*
 * Opens an RFCOMM socket to the serial port profile on a thread of its own and sends CONNECTED. It
 * then lets the message tool start through onConnected and passes every read to the tool's
 * onReceive. Reading stops when the stream ends, a read fails or close is called, and the thread
 * finishes with DISCONNECTED. write sends bytes on the same socket from the caller's thread.
 */
package com.dortano.multicriteriasdk.bluebooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.dortano.multicriteriasdk.entity.BoothDeviceConnectState;
import com.dortano.multicriteriasdk.msg.SnDeviceReceiver;
import com.dortano.multicriteriasdk.utils.LogUtils;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.UUID;

/**
 * A classic Bluetooth (RFCOMM, serial port profile) link to a device: connects on its own thread,
 * hands each read to the device's message tool until the link drops.
 */
public class BluetoothConnection implements Closeable {

    private static final String TAG = "BluetoothConnection";
    private static final UUID SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private final BluetoothDevice device;
    private final BaseBoothMsgTool tool;
    private final Thread thread = new Thread(this::run, TAG);
    /**
     * volatile because it is set on the reading thread and read by write and close on other
     * threads.
     */
    private volatile BluetoothSocket socket;
    private volatile boolean closed;

    public BluetoothConnection(BluetoothDevice device, BaseBoothMsgTool tool) {
        this.device = device;
        this.tool = tool;
    }

    public void connect() {
        state(BoothDeviceConnectState.CONNECTING);
        thread.start();
    }

    private void run() {
        InputStream in;
        try {
            socket = device.createRfcommSocketToServiceRecord(SERIAL_PORT);
            socket.connect();
            in = socket.getInputStream();
        } catch (IOException e) {
            LogUtils.d(TAG, "connect " + device.getAddress() + ": " + e);
            state(BoothDeviceConnectState.CONNECT_FAILED);
            return;
        }
        state(BoothDeviceConnectState.CONNECTED);
        tool.onConnected(this);
        byte[] buffer = new byte[1024];
        try {
            // read returns -1 at end of stream, which ends the loop. Each read is copied to its
            // own array because the next read reuses the buffer; for example, 7 bytes read give a
            // 7-byte array.
            for (int n; !closed && (n = in.read(buffer)) > 0; ) {
                tool.onReceive(Arrays.copyOf(buffer, n));
            }
        } catch (IOException e) {
            LogUtils.d(TAG, "read " + device.getAddress() + ": " + e);
        }
        // Reached after any end of reading. This includes close called from another thread, whose
        // socket close makes the blocked read throw.
        close();
        state(BoothDeviceConnectState.DISCONNECTED);
    }

    /** Writes bytes to the device. */
    public void write(byte[] bytes) {
        try {
            socket.getOutputStream().write(bytes);
            socket.getOutputStream().flush();
        } catch (IOException e) {
            LogUtils.d(TAG, "write " + device.getAddress() + ": " + e);
            state(BoothDeviceConnectState.SEND_FAILED);
        }
    }

    /** Closes the link; the reading thread ends with a disconnect state. */
    @Override
    public void close() {
        closed = true;
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (IOException e) {
            LogUtils.d(TAG, "close " + device.getAddress() + ": " + e);
        }
        // The reading thread calls close itself when it finishes, and it is not interrupted then.
        if (Thread.currentThread() != thread) {
            thread.interrupt();
        }
    }

    private void state(int state) {
        SnDeviceReceiver.sendState(tool.context, tool.device, state);
    }
}
