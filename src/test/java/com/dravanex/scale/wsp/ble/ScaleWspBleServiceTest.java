/*
 * Plays a WSP scale over AppHost lines: the service is started with scale and user JSON, connected
 * with ffb1 as the notify characteristic and ffb2 as the write characteristic, and fed hex
 * notifications, while its writes and broadcasts are read from the printed output. run returns
 * only the lines a call printed, and writes reduces those to the hex written on ffb2. tearDown
 * stops and disconnects after every test so that no session carries over. The tests cover the
 * connect-time write order for known, new, visitor, Wi-Fi and bow users, commands given while
 * linked or not, moving-weight coalescing, and refused input.
 */
package com.dravanex.scale.wsp.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import com.qn.device.util.CoordinateUtils;
import com.zallelia.AppHost;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HexFormat;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A WSP scale's session, started as the unlocked SDK starts it, with the scale played by the runner's lines. */
@RunWith(RobolectricTestRunner.class)
public class ScaleWspBleServiceTest {

    private static final String MAC = "C4:11:22:33:44:66";
    /**
     * Left without its closing brace so callers can append fields; connect adds the brace, and
     * tests that build the start line by hand close it themselves.
     */
    private static final String USER = "{\"userId\":\"u1\",\"height\":175,\"gender\":1,\"birthday\":\"1990-05-01\"";
    /**
     * A user with index 1 and key 1234, which is 04d2 in hex.
     */
    private static final String KNOWN = USER + ",\"userIndex\":1,\"userKey\":1234";
    /**
     * The visit write for KNOWN: after 3206 come the index 01 and the key 04d2 (1234).
     */
    private static final String VISIT = "32060104d20f";
    private AppHost host;

    @Before
    public void setUp() throws Exception {
        host = AppHost.start();
    }

    @After
    public void tearDown() throws Exception {
        // Ends the session and the link after each test, including a failed one.
        run("qn-ble-stop ScaleWspBleService", "gatt-disconnect " + MAC);
    }

    /** Runs the lines and returns what they printed. */
    private String run(String... lines) throws Exception {
        // Output size before the lines run; only what they printed is returned.
        int from = host.output.size();
        for (String line : lines) {
            host.run(line);
        }
        return String.join("\n", host.output.subList(from, host.output.size()));
    }

    private String connect(String scale, String user) throws Exception {
        // scale is spliced inside the scale object, so it must be empty or start with a comma; the
        // user object is closed here with a brace.
        return run("qn-ble-start ScaleWspBleService {\"mac\":\"" + MAC + "\"" + scale + "} " + user + "}",
                "gatt-connect " + MAC + " ffb0:ffb1,ffb2");
    }

    private String notify(String hex) throws Exception {
        return run("gatt-notify " + MAC + " ffb1 " + hex);
    }

    /** The packets the app wrote to the scale; the time packet as its command alone. */
    private static List<String> writes(String output) {
        List<String> writes = new ArrayList<>();
        for (String line : output.split("\n")) {
            if (line.startsWith("gatt-write " + MAC + " ffb2 ")) {
                String hex = line.substring(line.lastIndexOf(' ') + 1);
                // The payload of the 3007 packet is not pinned, so it is kept as just 30; every
                // other packet stays whole.
                writes.add(hex.startsWith("3007") ? "30" : hex);
            }
        }
        return writes;
    }

    @Test
    public void knownUserIsVisitedAndWeighedAndRecordsLeftAtLinkLossComeAsStored() throws Exception {
        // Right after connecting, the writes are the time packet, the visit, 3b033e and 42040046,
        // in that order.
        assertEquals(Arrays.asList("30", VISIT, "3b033e", "42040046"), writes(connect("", KNOWN)));
        String result = notify("810e011b6201f401c2693cac8096");
        assertTrue(result, result.contains("BROADCAST_GET_REAL_TIME_DATA") && result.contains("\"weight\":70.1")
                && result.contains("\"bodyFat\":18.2") && result.contains("EXTRA_CONNECTION_STATE\":9"));
        // A record notified during the session is not broadcast until the link drops, and it then
        // arrives as stored data.
        notify("82100201011bd001fe01cc693b5b004c");
        String lost = run("gatt-disconnect " + MAC);
        assertTrue(lost, lost.contains("BROADCAST_GET_STORE_DATA") && lost.contains("\"weight\":71.2"));
    }

    @Test
    public void newUserRegistersAfterPendingDeletesVisitorIsWeighedAndChangedUserIsWritten() throws Exception {
        // With userIndex -1 no visit is written; the delete queued by qn-wsp-delete follows the
        // time packet.
        assertEquals(Arrays.asList("30", "340501023c", "42040046"),
                writes(run("qn-wsp-delete [2]", "qn-ble-start ScaleWspBleService {\"mac\":\"" + MAC + "\"} " + USER
                        + ",\"userIndex\":-1,\"userKey\":4321}", "gatt-connect " + MAC + " ffb0:ffb1,ffb2")));
        // The delete's acknowledgement triggers the register write, in which 10e1 is the key 4321
        // in hex.
        String deleted = notify("8604008a");
        assertEquals(Arrays.asList("310510e127"), writes(deleted));
        assertTrue(deleted, deleted.contains("USER_DEFINED_DELETE_DATA {\"com.dravanex.scale.constant.EXTRA_WSP_SUCCESS\":true"));
        String registered = notify("830500038b");
        assertTrue(registered, registered.contains("USER_REGISTER_DATA") && registered.contains("EXTRA_WSP_USER_INDEX\":3"));
        run("qn-ble-stop ScaleWspBleService", "gatt-disconnect " + MAC);

        // In visitor mode with a user sync, the write after the time packet starts with
        // 360aaa270f01 instead of a visit.
        assertTrue(writes(connect("", USER + ",\"visitorMode\":true,\"needSyncUserInfo\":true")).get(1).startsWith("360aaa270f01"));
        String visitor = notify("810eaa191400000000693cac8037");
        // A visitor's weight is broadcast without EXTRA_USER.
        assertTrue(visitor, visitor.contains("\"weight\":64.2") && !visitor.contains("EXTRA_USER"));
        run("qn-ble-stop ScaleWspBleService", "gatt-disconnect " + MAC);

        // The sync write for KNOWN carries the index 01 and the key 04d2.
        assertTrue(writes(connect("", KNOWN + ",\"needSyncUserInfo\":true")).get(1).startsWith("360a0104d201"));
    }

    @Test
    public void withWifiInfoTheUserSyncWaitsForTheScalesWifiReady() throws Exception {
        // With Wi-Fi details given, only the time packet is written at connect and the other
        // writes wait.
        assertEquals(Arrays.asList("30"), writes(connect(",\"wspWiFIInfo\":{\"wifiName\":\"home\",\"wifiPassword\":\"secret123\"}", KNOWN)));
        List<String> wifi = writes(run("wait 2000"));
        assertEquals(5, wifi.size());
        // The 686f6d65 inside it is the ASCII of the wifiName home.
        assertEquals("430801686f6d65f5", wifi.get(0));
        // The 8a notification releases the held visit and the two writes after it.
        assertEquals(Arrays.asList(VISIT, "3b033e", "42040046"), writes(notify("8a038d")));
        // a new user after the delayed Wi-Fi task's delete registers once
        run("qn-ble-stop ScaleWspBleService", "gatt-disconnect " + MAC, "qn-wsp-delete [5]");
        connect(",\"wspWiFIInfo\":{\"wifiName\":\"home\",\"wifiPassword\":\"secret123\"}", USER + ",\"userIndex\":-1,\"userKey\":5150");
        // 2100 ms lets the delayed Wi-Fi task run before the acknowledgement and the Wi-Fi
        // notification arrive; 141e is the key 5150 in hex.
        List<String> sent = writes(run("wait 2100", "gatt-notify " + MAC + " ffb1 8604008a", "gatt-notify " + MAC + " ffb1 8a038d"));
        // frequency counts repeats, so a second register write would fail this check.
        assertEquals(1, Collections.frequency(sent, "3105141e68"));
    }

    @Test
    public void bowScaleSendsLocationAndReportsSerialNumber() throws Exception {
        String bow = ",\"supportBow\":true,\"readSN\":true,\"latitude\":\"+031.2304\",\"longitude\":\"+121.4737\"";
        // The bow order is time, 3c033f, the location, the visit, 3e0701027531ee, then 3b033e and
        // 42040046. In the location write, 128911 is 1214737 and 04c3f0 is 312304, which are the
        // longitude and latitude times 10000.
        assertEquals(Arrays.asList("30", "3c033f", "3d607a5a7f9f08dca07dda", VISIT, "3e0701027531ee", "3b033e", "42040046"),
                writes(connect(bow, KNOWN)));
        // The bytes after 8b0f are the ASCII of QN2412SN0001 followed by one more byte.
        assertTrue(notify("8b0f514e32343132534e3030303164").contains("BOW_SN {\"com.dravanex.ble.EXTRA_DEVICE_ADDRESS\":\"" + MAC
                + "\",\"com.dravanex.scale.constant.EXTRA_WSP_SN\":\"QN2412SN0001\"}"));
        assertTrue(notify("8c040090").contains("BOW_LOCATION {\"com.dravanex.scale.constant.EXTRA_WSP_SUCCESS\":true"));
    }

    @Test
    public void commandBroadcastsReachTheScaleOnlyWhileConnected() throws Exception {
        connect("", KNOWN);
        assertEquals(Arrays.asList("3a033d"), writes(run("qn-wsp-cmd 809")));
        // 1b62 is 7010, the weight 70.1 times 100.
        assertEquals(Arrays.asList("3806011b62bc"), writes(run("qn-wsp-cmd 818 70.1")));
        // The key 55 appears as 0037 after the index 02.
        assertEquals(Arrays.asList("320602003771"), writes(run("qn-wsp-cmd 802 {\"userIndex\":2,\"key\":55}")));
        run("qn-wsp-cmd 816 [{\"userIndex\":2,\"key\":55}]");
        // A delete given by command for a connected known user writes nothing after its
        // acknowledgement, unlike the new user's registration.
        assertEquals(0, writes(notify("8604008a")).size());
        run("gatt-disconnect " + MAC);
        // Once the link has dropped, the same commands write nothing.
        assertEquals(0, writes(run("qn-wsp-cmd 809", "qn-wsp-cmd 818 70.1")).size());
    }

    @Test
    public void movingWeightIsSkippedWhenANewerOneWaits() throws Exception {
        connect("", KNOWN);
        // The shadowed GATT lets the test call the callback directly, so both notifications are
        // queued before the looper runs.
        BluetoothGatt gatt = shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MAC)).getBluetoothGatts().get(0);
        BluetoothGattCharacteristic weight = gatt.getService(WspBleManager.SERVICE).getCharacteristic(WspBleManager.NOTIFY);
        for (String hex : new String[]{"8008001b580001fc", "8008001b5d000101"}) {
            byte[] value = HexFormat.of().parseHex(hex);
            weight.setValue(value);
            shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, weight, value);
        }
        // wait 0 runs the queued work; only the newer weight, 1b5d or 7005 over 100, is broadcast,
        // while the 70.0 from 1b58 is dropped.
        String weights = run("wait 0");
        assertFalse(weights, weights.contains("WEIGHT\":70.0}"));
        assertTrue(weights, weights.contains("WEIGHT\":70.05"));
    }

    @Test
    public void refusals() throws Exception {
        assertFalse(CoordinateUtils.isValidLatLong("1234.5"));
        assertFalse(CoordinateUtils.isValidLatLong("181"));
        // The signed format is a sign, three integer digits padded with zeros, and four decimals.
        assertEquals("-003.2500", CoordinateUtils.formatSignedCoordinate("-3.25"));
        // a stop with no session is harmless
        assertEquals("> qn-ble-stop ScaleWspBleService", run("qn-ble-stop ScaleWspBleService"));
        // bad coordinates are not sent to a bow scale
        assertFalse(writes(connect(",\"supportBow\":true,\"latitude\":\"north\",\"longitude\":\"121.4737\"", KNOWN))
                .toString().contains("3d0b"));
        // a wrong key or index: the scale refuses the visit
        assertTrue(notify("840502018c").contains("USER_VISIT_DATA {\"com.dravanex.scale.constant.EXTRA_WSP_SUCCESS\":false"));
        // a packet with a wrong checksum is ignored
        assertFalse(notify("840500018b").contains("qn-broadcast"));
    }
}
