/*
 * Exercises RNHealthManage calls from the app's start through AppHost, with devices played by gatt
 * lines and classic-Bluetooth bt lines. The tests cover binding, init, scanning, reading oximeter,
 * ear-thermometer and cardio records, and disconnect reporting, and they also call two decoders
 * directly. Each test starts a fresh host, drives it through run and counts the printed output
 * lines with printed; GATT links are checked through Robolectric's shadow of the remote device.
 * finish closes every link after each test.
 */
package com.pelmetix.health;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;

import com.dortano.multicriteriasdk.MulticriteriaSDKManager;
import com.dortano.multicriteriasdk.entity.SNDevice;
import com.dortano.multicriteriasdk.msg.SN_ReceiveLib;
import com.dortano.multicriteriasdk.msg.sxl.SlxDeviceAdapter;
import com.zallelia.AppHost;

import java.util.Calendar;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The jobs of RNHealthManage from the app's start, its devices played by the host's Bluetooth lines. */
@RunWith(RobolectricTestRunner.class)
public class RNHealthManageTest {

    private static final String MAC = "00:11:22:33:44:55";
    /**
     * Binds MAC as device type 26 and is reused by several tests.
     */
    private static final String BIND = "call RNHealthManage.startConnect 26 \"" + MAC + "\"";
    /** A cardio analyser frame in two notifications: glucose above range, cholesterol 5.20, LDL not measured. */
    private static final String CARDIO = "25000004000101010101030000014d1000000040 000300020820000000c00006000000000000000000";
    private AppHost host;

    @Before
    public void start() throws Exception {
        host = AppHost.start();
    }

    /** Closes the links; their threads end before the next test. */
    @After
    public void finish() throws InterruptedException {
        MulticriteriaSDKManager.finishAll();
        Thread.sleep(200);
    }

    private void run(String... lines) throws Exception {
        for (String line : lines) {
            host.run(line);
        }
    }

    private long printed(String text) {
        // Locked on host.output because device threads may append while this reads; lines starting
        // with > are echoed inputs and are not counted.
        synchronized (host.output) {
            return host.output.stream().filter(line -> !line.startsWith(">") && line.contains(text)).count();
        }
    }

    private List<BluetoothGatt> gatts() {
        // The GATTs opened to MAC in the order they were opened, so get(0) is the first link and
        // get(1) a later one.
        return shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MAC)).getBluetoothGatts();
    }

    /** A record time, yy MM dd HH mm ss in hex, the given minutes ago. */
    private static String time(int minutesAgo) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.MINUTE, -minutesAgo);
        // Each field is printed as two hex digits: the year minus 2000, the month plus one because
        // Calendar counts months from 0, then day, hour, minute and second. An hour of 14 gives
        // 0e, so the string is twelve characters long.
        return String.format(Locale.US, "%02x%02x%02x%02x%02x%02x", c.get(Calendar.YEAR) - 2000,
                c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.HOUR_OF_DAY),
                c.get(Calendar.MINUTE), c.get(Calendar.SECOND));
    }

    @Test
    public void initLogsTheRefusalAndConnectsEveryBoundDeviceUntilFinishAll() throws Exception {
        // Binding first gives init a device to connect, and the logged refusal does not stop that
        // connect.
        run(BIND, "log RNHealthManageModule", "call RNHealthManage.init");
        assertEquals(1, printed("鉴权状态 code = -1"));
        assertFalse(shadowOf(gatts().get(0)).isClosed());
        run("call RNHealthManage.finishAll");
        assertTrue(shadowOf(gatts().get(0)).isClosed());
    }

    @Test
    public void disconnectClosesADeviceConnectedAfterInit() throws Exception {
        // Here the bind and connect come after init, and disConectDevice still closes that link.
        run("call RNHealthManage.init", BIND, "gatt-connect " + MAC + " ffb0:ffb2", "call RNHealthManage.disConectDevice");
        assertTrue(shadowOf(gatts().get(0)).isClosed());
    }

    @Test
    public void scanReportsTtmDevicesWithTheirTypeThenCompletes() throws Exception {
        // A complete-local-name record: length 0f, AD type 09, then fourteen name bytes.
        String ttm = "0f09" + "4244455f57454958494e5f54544d";
        run("call RNHealthManage.scanDevice", "ble-adv 00:11:22:33:44:66 " + ttm, "ble-adv 00:11:22:33:44:77 060948656c6c6f",
                "call RNHealthManage.scanDeviceWithType 30", "ble-adv 00:11:22:33:44:66 " + ttm, "wait 100000",
                "call RNHealthManage.scanDevice", "call RNHealthManage.stopScan");
        // Only the adverts from ...66 match, once per scan, each reported with that scan's type;
        // the name from ...77 is never listed.
        assertEquals(2, printed("ON_SCAN_DEVICE_RESULT"));
        assertEquals(1, printed("\"type\":26"));
        assertEquals(1, printed("\"type\":30"));
        assertEquals(0, printed("44:77"));
        // Three scans are started and three completions are counted; the 100000 ms wait lies
        // between the second scan and the third.
        assertEquals(3, printed("ON_SCAN_DEVICE_COMPLETE"));
    }

    @Test
    public void bindingIsSeenByGetBindDevicesAndGetBleUntilRemoved() throws Exception {
        run(BIND, "call RNHealthManage.getBindDevices", "call RNHealthManage.getBle",
                "call RNHealthManage.removeBoundDevicesWithMac \"" + MAC + "\"", "call RNHealthManage.getBle");
        assertEquals(1, printed("\"address\":\"" + MAC + "\""));
        // getBle maps the MAC to its bound type 26, and after removal the map is empty.
        assertEquals(1, printed("getBle [{\"" + MAC + "\":26}]"));
        assertEquals(1, printed("getBle [{}]"));
    }

    @Test
    public void oximeterCommandChainGivesTheLastSpo2() throws Exception {
        String bt = "bt-send " + MAC + " ";
        run("call RNHealthManage.init", "call RNHealthManage.startConnect 1 \"" + MAC + "\"", "bt-accept " + MAC,
                bt + "7e011234", bt + "7e0200", bt + "7e0302" + time(9) + "5f46" + time(1) + "6148", "bt-drop " + MAC);
        // Each device reply draws the next command, so 7d01 through 7d04 are each written once.
        assertEquals(1, printed("bt-write " + MAC + " 7d01"));
        assertEquals(1, printed("bt-write " + MAC + " 7d02"));
        assertEquals(1, printed("bt-write " + MAC + " 7d03"));
        assertEquals(1, printed("bt-write " + MAC + " 7d04"));
        assertEquals(1, printed("DEVICE_STATE_DISCONNECTED"));
        // The newer record, at time(1), holds 61, which is 97 in decimal, while the older record's
        // 5f would be 95; only the newer value reaches the result.
        assertEquals(1, printed("\"data\":\"{\\\"snDataSpo\\\":{\\\"spo2Result\\\":\\\"97\\\"}}\""));
    }

    @Test
    public void earThermometerReportsTheNewestRecentRecordAndDeletesEitherWay() throws Exception {
        String bt = "bt-send " + MAC + " ";
        run("call RNHealthManage.init", "call RNHealthManage.startConnect 2 \"" + MAC + "\"", "bt-accept " + MAC,
                bt + "a50100", bt + "a50200", bt + "a50302", bt + "a50401" + time(3) + "016e",
                bt + "a50402" + time(0) + "016d" + time(1) + "016b");
        // Both record packets are answered with 5a05, yet only one data event is sent.
        assertEquals(1, printed("bt-write " + MAC + " 5a04"));
        assertEquals(2, printed("bt-write " + MAC + " 5a05"));
        assertEquals(1, printed("ON_DATA_COMING"));
        // 36.5 comes from 016d, which is 365 tenths, in the record at time(0); the 016e and 016b
        // records from 3 and 1 minutes ago are not reported.
        assertEquals(1, printed("\\\"temperature\\\":\\\"36.5\\\""));
    }

    @Test
    public void cardioFrameSplitAcrossNotificationsGivesGlucoseAndLipids() throws Exception {
        String[] parts = CARDIO.split(" ");
        run("call RNHealthManage.init", BIND, "gatt-connect " + MAC + " ffb0:ffb2",
                "gatt-notify " + MAC + " ffb2 " + parts[0], "gatt-notify " + MAC + " ffb2 " + parts[1]);
        // The result is printed only after the second notification completes the frame.
        assertEquals(1, printed("\\\"glucose\\\":\\\"H\\\",\\\"valueChol\\\":\\\"5.20\\\",\\\"valueCalcLdl\\\":\\\"----\\\""));
    }

    @Test
    public void framesFollowEachOtherAndValuesKeepTheirDecimals() {
        SlxDeviceAdapter adapter = new SlxDeviceAdapter(null, new SNDevice(SNDevice.TYPE_CARDIO, MAC));
        // Given a null context, a single frame on its own returns null.
        assertNull(adapter.decodePacket(null, HexFormat.of().parseHex("11000001000101010101010000003210000000c0")));
        // The next packet begins with an extra 00 byte and yields a result whose glucose is L.
        assertTrue(adapter.decodePacket(null, HexFormat.of().parseHex("00" + "1100000e000101010101010000000b100000008000"))
                .toString().contains("\"glucose\":\"L\""));
        // With 0, 7 and 2, the value 7 is shown with two decimals as 0.07.
        assertEquals("0.07", SN_ReceiveLib.formatValue(0, 7, 2));
        // With 1, 44 and 0 the result is 300 rather than 44, so the first argument changes the
        // value itself.
        assertEquals("300", SN_ReceiveLib.formatValue(1, 44, 0));
    }

    @Test
    public void disconnectIsSentOncePerChangeAndOtherStatesAsNoData() throws Exception {
        // A type-99 start on another MAC is mixed into the lines, and the first link to MAC
        // exposes ffb3 instead of ffb2.
        run(BIND, "call RNHealthManage.init", "call RNHealthManage.startConnect 99 \"00:11:22:33:44:99\"",
                "gatt-connect " + MAC + " ffb0:ffb3", "gatt-disconnect " + MAC, "call RNHealthManage.init",
                "gatt-connect " + MAC + " ffb0:ffb2", "call RNHealthManage.disConectDevice");
        // Two disconnected events are expected, one for each dropped or closed link, and three
        // no-data events for the other state changes.
        assertEquals(2, printed("DEVICE_STATE_DISCONNECTED"));
        assertEquals(3, printed("DEVICE_STATE_NO_DATA"));
        // get(1) is the link opened after the second init and closed by disConectDevice.
        assertTrue(shadowOf(gatts().get(1)).isClosed());
    }
}
