/*
 * Exercises BleScanService through its static helpers. Each helper asks for a service start, which
 * runStartedService carries out under Robolectric before idling the main looper. Every step is
 * checked through the local broadcasts the service sends and through the callbacks registered on
 * the scanner. With ids a and b both started it keeps one scan, and it drops the scan only once
 * both are stopped. With Bluetooth off a start is answered by a failure broadcast carrying the
 * closed-Bluetooth code, and the package's own ScanRecord parser is checked on a well-formed and a
 * truncated advertisement.
 */
package com.dravanex.qnble.scanner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.qn.device.constant.CheckStatus;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BleScanServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    /**
     * Every local broadcast with one of the four actions, in arrival order; the tests read it by
     * index.
     */
    private final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void setUp() {
        // Clears earlier starts, so getNextStartedService returns the start a helper has just
        // asked for.
        shadowOf(app).clearStartedServices();
        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{"action_start_scan", "action_device_appear", "action_stop_scan", "action_scan_fail"}) {
            filter.addAction(action);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    /** Runs the service start that a BleScanService helper has just asked for. */
    private void runStartedService() {
        // Builds a fresh service from that intent and delivers onStartCommand with start id 1. The
        // idle then runs what the service posted to the main looper, which is where local
        // broadcasts are delivered.
        Robolectric.buildService(BleScanService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void scanBroadcastsStartEachAdvertisementAndStopAfterLastId() {
        shadowOf(adapter).setEnabled(true);
        BleScanService.startScan(app, "a");
        runStartedService();
        // The three-argument form; its start broadcast is at index 1, after the one for a at index
        // 0.
        BleScanService.startScan(app, "b", true);
        runStartedService();
        assertEquals("action_start_scan", broadcasts.get(1).getAction());
        assertEquals("b", broadcasts.get(1).getStringExtra("extra_scan_id"));
        // Two started ids share one scanner callback.
        assertEquals(1, shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().size());

        // Two advertising structures. The first is length 3, type 0x09 (complete local name) "QN".
        // The second is length 4, type 0xFF (manufacturer data) 1, 2, 3: its first two bytes,
        // little-endian, make company id 0x0201 and 3 is the data.
        byte[] record = {3, 0x09, 'Q', 'N', 4, (byte) 0xFF, 1, 2, 3};
        BluetoothDevice device = adapter.getRemoteDevice("C4:11:22:33:44:55");
        ScanCallback callback = shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().iterator().next();
        // Delivered straight to the registered callback with an RSSI of -50.
        callback.onScanResult(1, new android.bluetooth.le.ScanResult(device,
                android.bluetooth.le.ScanRecord.parseFromBytes(record), -50, 0));
        shadowOf(Looper.getMainLooper()).idle();
        Intent appear = broadcasts.get(2);
        assertEquals("action_device_appear", appear.getAction());
        assertEquals(device, appear.getParcelableExtra("extra_device"));
        assertEquals(-50, appear.getIntExtra("extra_rssi", 0));
        assertArrayEquals(record, appear.getByteArrayExtra("extra_scan_record"));
        // The package's own ScanRecord, not the platform class, must read the same bytes to the
        // same name and manufacturer data.
        assertEquals("QN", ScanRecord.parseFromBytes(record).getDeviceName());
        assertArrayEquals(new byte[]{3}, ScanRecord.parseFromBytes(record).getManufacturerSpecificData().get(0x0201));

        // Stopping a still sends a stop broadcast, but the scan keeps running for b.
        BleScanService.stopScan(app, "a");
        runStartedService();
        assertEquals("action_stop_scan", broadcasts.get(3).getAction());
        assertEquals(1, shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().size());
        BleScanService.stopScan(app, "b");
        runStartedService();
        assertEquals("b", broadcasts.get(4).getStringExtra("extra_scan_id"));
        assertEquals(0, shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().size());
    }

    @Test
    public void scanFailsWhileBluetoothIsOffAndMalformedRecordIsRefused() {
        // setEnabled is never called in this test, so the adapter is off when the start runs.
        BleScanService.startScan(app, "a");
        runStartedService();
        assertEquals("action_scan_fail", broadcasts.get(0).getAction());
        assertEquals(CheckStatus.ERROR_BLUETOOTH_CLOSED.getCode(), broadcasts.get(0).getIntExtra("extra_scan_fail_code", 0));
        // The first structure claims 9 bytes but only 2 follow, so the parser returns null.
        assertNull(ScanRecord.parseFromBytes(new byte[]{9, 0x09, 'Q'}));
    }
}
