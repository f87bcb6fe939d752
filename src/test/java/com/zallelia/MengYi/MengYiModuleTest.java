/*
 * Drives the MengYi module through a Robolectric-started AppHost and checks the D/MengYi log lines
 * its SDK callbacks print for scripted adverts, GATT connections, notifications and waits. run()
 * starts one host per test, turns on the MengYi log and calls MengYi.GetInstance. It then clears
 * the output each time, so only the given lines' logs return, stripped of their tag. reading()
 * parses the JSON of an onDataAvailable line.
 */
package com.zallelia.MengYi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;

import com.zallelia.AppHost;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MengYiModuleTest {
    // The SDK's manager is a process-wide singleton: each test has its own scale addresses.
    private static final String SCALE = "C0:11:22:33:44:55";

    /**
     * Stays null until a test's first run(), because JUnit builds a fresh instance for each test.
     */
    private AppHost host;

    /** Runs the lines on the started app (MengYi.GetInstance called) and returns MengYi's log lines. */
    private List<String> run(String... lines) throws Exception {
        if (host == null) {
            host = AppHost.start();
            host.run("log MengYi");
            host.run("call MengYi.GetInstance");
        }
        host.output.clear();
        for (String line : lines) {
            host.run(line);
        }
        List<String> logs = new ArrayList<>();
        for (String line : host.output) {
            // Only debug lines with the MengYi tag count, and the tag prefix is cut off.
            if (line.startsWith("log D/MengYi: ")) {
                logs.add(line.substring("log D/MengYi: ".length()));
            }
        }
        return logs;
    }

    /** The reading of an onDataAvailable log line. */
    private static JSONObject reading(String log) throws Exception {
        assertTrue(log, log.startsWith("onDataAvailable: "));
        // The JSON follows the callback name directly.
        return new JSONObject(log.substring("onDataAvailable: ".length()));
    }

    @Test
    public void getInstanceStartsBluetoothAndAnAdvertisingScaleBecomesTheDevice() throws Exception {
        List<String> logs = run("ble-adv " + SCALE + " 0aff0303060f001a2c0000 -58");

        // One advert gives its discovery, its signal strength and a weight reading with code 200.
        assertEquals(List.of("onDeviceAdvDiscovered: ", "onRssiReceived: -58",
                "onDataAvailable: {\"code\":200,\"details\":{\"weight\":67}}"), logs);
    }

    @Test
    public void weightThenBodyCompositionOnlyForTheScannedModelUntilTheScanStops() throws Exception {
        String scale = "C0:11:22:33:44:56";
        List<String> logs = run("ble-adv " + scale + " 0aff0303060f011b5801f4 -57",
                "ble-adv " + scale + " 0aff0303060f011b5801f4 -59", "ble-adv C0:11:22:33:44:66 0aff0303060e011b5801f4");

        // The second, identical advert adds only its RSSI at index 4, and the other model's advert
        // from another address adds nothing.
        assertEquals("onRssiReceived: -59", logs.get(4));
        assertEquals(5, logs.size());
        assertEquals(70.0, reading(logs.get(2)).getJSONObject("details").getDouble("weight"), 0);
        JSONObject composition = reading(logs.get(3));
        assertEquals(0, composition.getInt("code"));
        assertEquals(53.5, composition.getJSONObject("details").getDouble("muscleMass"), 0);
        assertEquals("VT_BODY_SHAPE_FIT", composition.getJSONObject("details").getString("bodyShape"));

        // 5000 ms without adverts make the scale disappear. 25000 ms more, 30000 ms in all, stop
        // the scan and remove its scan callbacks, after which adverts are ignored.
        assertEquals(List.of("onDeviceAdvDisappeared: "), run("wait 5000"));
        assertEquals(List.of("onScanStop: ", "已停止扫描"), run("wait 25000"));
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks().isEmpty());
        assertEquals(List.of(), run("ble-adv " + scale + " 0aff0303060f011b5801f4"));
    }

    @Test
    public void connectableScaleIsConnectedAndNotifiesItsReadings() throws Exception {
        String scale = "C0:11:22:33:44:57";
        // This advert is reported as a discovered device rather than an advert-only one.
        assertEquals(List.of("onDeviceDiscovered: "), run("ble-adv " + scale + " 0aff0303060f0200000000"));

        List<String> logs = run("gatt-connect " + scale + " fff0:fff1", "gatt-notify " + scale + " fff1 011c2001c2");

        // The app turned on notifications by writing 0100 to the client configuration descriptor
        // 2902 of fff1.
        assertTrue(host.output.contains("gatt-write " + scale + " fff1/2902 0100"));
        assertEquals(List.of("onDeviceConnected: ", "已连接", "onDeviceServiceDiscovered: "), logs.subList(0, 3));
        // The notified frame yields the weight at index 3 and the impedance at index 4.
        assertEquals(72.0, reading(logs.get(3)).getJSONObject("details").getDouble("weight"), 0);
        assertEquals(450, reading(logs.get(4)).getJSONObject("details").getInt("impedance"));
        assertEquals(List.of("onDeviceDisconnected: ", "已断开"), run("gatt-disconnect " + scale));
        // Found again after the drop; a new GetInstance drops every connection.
        run("ble-adv " + scale + " 0aff0303060f0200000000", "gatt-connect " + scale + " fff0:fff1");
        // A second GetInstance disconnects the scale that was just reconnected.
        assertTrue(run("call MengYi.GetInstance").contains("onDeviceDisconnected: "));
    }
}
