/*
 * Drives three connected-scale services through AppHost command lines, feeds each scale's
 * notifications as hex, and checks the writes and broadcasts the host prints back; a fourth test
 * calls the two packet decoders directly. play starts a host, runs one session's lines in order
 * and returns only the output lines added after its start, so each assertion sees that session
 * alone. A service is started before the gatt-connect and notifications for its MAC, and each
 * session ends with a stop, a disconnect or a simulated wait.
 */
package com.dravanex.scale.measure.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dravanex.scale.decoder.MeasureCallback;
import com.dravanex.scale.decoder.MeasureDecoder;
import com.dravanex.scale.model.BleScale;
import com.dravanex.scale.model.BleUser;
import com.dravanex.scale.model.ScaleMeasuredBean;
import com.dravanex.scale.other.lefu.ble.LefuDecoder;
import com.zallelia.AppHost;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The connected scales' services, started as the unlocked SDK starts them, with the host playing the scale. */
@RunWith(RobolectricTestRunner.class)
public class ConnectedScaleTest {

    /**
     * Starts with a space because it is appended straight after the scale's JSON, so the start
     * line carries two JSON objects.
     */
    private static final String USER = " {\"height\":175,\"gender\":1,\"birthday\":\"1990-01-01\"}";
    /**
     * Prefix of a printed connection-state broadcast; the assertions append the expected state
     * number to it.
     */
    private static final String STATE = "BROADCAST_CONNECTION_STATE {\"com.dravanex.ble.EXTRA_CONNECTION_STATE\":";

    /** Plays the lines and returns what the host printed for them. */
    private static String play(String... lines) throws Exception {
        AppHost host = AppHost.start();
        // Output size before the lines run, so lines printed by the start itself are left out of
        // the result.
        int from = host.output.size();
        for (String line : lines) {
            host.run(line);
        }
        return String.join("\n", host.output.subList(from, host.output.size()));
    }

    @Test
    public void bodyFatScaleGetsTimeUnitUserAndReportsWeighingRecordsBatteryAndStop() throws Exception {
        String out = play("qn-ble-start ScaleBleService {\"mac\":\"C4:11:22:33:44:66\",\"algorithm\":4}" + USER,
                "gatt-connect C4:11:22:33:44:66 ffe0:ffe1,ffe3",
                "gatt-notify C4:11:22:33:44:66 ffe1 100a001b58000000008d",
                "gatt-notify C4:11:22:33:44:66 ffe1 100a011c520000000089",
                "gatt-notify C4:11:22:33:44:66 ffe1 100a021c5201f401c242",
                "gatt-notify C4:11:22:33:44:66 ffe1 100a021c5201f401c242",
                "gatt-notify C4:11:22:33:44:66 ffe1 140f02011b5801f401c25f5e10001e",
                "gatt-notify C4:11:22:33:44:66 ffe1 140f02021b8a01f901c75f5f61802d",
                "gatt-notify C4:11:22:33:44:66 ffe1 1604506a",
                "qn-ble-stop ScaleBleService");
        // \w{10} accepts any ten word characters, so the payload of the 2007 write is not pinned;
        // the 21 and 22 writes must follow it on two consecutive lines, in that order.
        assertTrue(out, out.matches("(?s).*gatt-write C4:11:22:33:44:66 ffe3 2007\\w{10}\n.*"
                + "gatt-write C4:11:22:33:44:66 ffe3 21040025\ngatt-write C4:11:22:33:44:66 ffe3 22060124affc.*"));
        assertTrue(out, out.contains("EXTRA_WEIGHT\":70.0") && out.contains(STATE + "7"));
        // The same packet is notified twice, yet exactly one real-time data broadcast is expected.
        // split drops trailing empty strings, so the count minus one is exact only because the
        // output ends with the state line checked below.
        assertEquals(out, 1, out.split("BROADCAST_GET_REAL_TIME_DATA").length - 1);
        // 23.7 matches 72.5 over the square of the user's 1.75 m height, which is 23.67 rounded.
        assertTrue(out, out.contains("\"weight\":72.5,\"hasMeasured\":true,\"resistance50\":500")
                && out.contains("\"bmi\":23.7,\"bodyFat\":20.0"));
        // [^]]* keeps both weights inside one bracketed list, with 70.0 before 70.5.
        assertTrue(out, out.matches("(?s).*EXTRA_STORE_DATA\":\\[\\{[^]]*\"weight\":70.0[^]]*\"weight\":70.5.*"));
        assertTrue(out, out.contains("EXTRA_BATTERY\":80") && out.endsWith(STATE + "0,\"com.dravanex.ble.EXTRA_DEVICE_ADDRESS\":\"C4:11:22:33:44:66\"}"));
    }

    @Test
    public void heightMachineWeighsWithItsHeightAndReportsADroppedLink() throws Exception {
        String out = play("qn-ble-start HeightScaleBleService {\"mac\":\"C4:11:22:33:44:77\",\"algorithm\":4}" + USER,
                "gatt-connect C4:11:22:33:44:77 ffe0:ffe1,ffe3",
                "gatt-notify C4:11:22:33:44:77 ffe1 120c021a90020801d606b061",
                "gatt-disconnect C4:11:22:33:44:77");
        // A bmi of 23.3 fits 68.0 over 1.71 squared (23.25), using the height the machine
        // reported; the user's 175 cm would give 22.2.
        assertTrue(out, out.contains("height=171") && out.contains("\"weight\":68.0") && out.contains("\"bmi\":23.3"));
        assertTrue(out, out.contains(STATE + "-1") && out.contains(STATE + "0"));
    }

    @Test
    public void lefuScaleGetsItsUserAndWeighsThenTimesOutWhenNotConnecting() throws Exception {
        String out = play("qn-ble-start ScaleLefuBleService {\"mac\":\"C4:11:22:33:44:88\",\"algorithm\":4}" + USER,
                "gatt-connect C4:11:22:33:44:88 fff0:fff4,fff1",
                "gatt-notify C4:11:22:33:44:88 fff4 ce028f43",
                "gatt-notify C4:11:22:33:44:88 fff4 cf029401e0b8",
                "qn-ble-stop ScaleLefuBleService",
                "qn-ble-start ScaleLefuBleService {\"mac\":\"C4:11:22:33:44:99\"}" + USER,
                "wait 10000");
        assertTrue(out, out.contains("gatt-write C4:11:22:33:44:88 fff1 fe0124af0074"));
        assertTrue(out, out.contains("EXTRA_WEIGHT\":65.5") && out.contains("\"weight\":66.0,\"hasMeasured\":true,\"resistance50\":480"));
        assertTrue(out, out.contains(STATE + "0,\"com.dravanex.ble.EXTRA_DEVICE_ADDRESS\":\"C4:11:22:33:44:88\""));
        assertTrue(out, out.contains("BROADCAST_CONNECT_OUTTIME {\"com.dravanex.ble.EXTRA_DEVICE_ADDRESS\":\"C4:11:22:33:44:99\"}"));
    }

    @Test
    public void malformedAndForeignPacketsAreIgnored() {
        List<Object> results = new ArrayList<>();
        // One anonymous callback serves both decoders and records every call, so any packet that
        // got decoded would leave an entry.
        MeasureCallback callback = new ScaleBleDecoder.Callback() {
            public void onGetElectric(int percent) { results.add(percent); }
            public void onGetData(ScaleMeasuredBean scaleData) { results.add(scaleData); }
            public void onGetRealTimeWeight(double weight, double unit) { results.add(weight); }
            public void onGetStoreData(List<ScaleMeasuredBean> scaleDataList) { results.add(scaleDataList); }
            public void onMeasureStateChange(int state) { results.add(state); }
        };
        BleScale scale = new BleScale();
        MeasureDecoder qn = new ScaleBleDecoder(scale, new BleUser(), (ScaleBleDecoder.Callback) callback);
        MeasureDecoder lefu = new LefuDecoder(scale, new BleUser(), callback);
        // These are accepted packets from the first test with the last byte altered, with the
        // second byte altered plus an extra byte, with the first and last bytes altered, and with
        // the third and last bytes altered, followed by the accepted Lefu packet, an empty array
        // and a lone byte; none may throw or reach the callback.
        for (String hex : new String[]{"100a021c5201f401c243", "100b021c5201f401c24200", "1704506b", "100a031c52000000008b",
                "cf029401e0b8", "", "10"}) {
            qn.decodeData(ScaleBleDecoder.SERVICE, hex(hex));
        }
        // The accepted Lefu packet with its last byte changed, the other Lefu packet with a byte
        // appended, and a packet in the other decoder's format.
        for (String hex : new String[]{"cf029401e0b9", "ce028f4300", "100a001b58000000008d"}) {
            lefu.decodeData(LefuDecoder.SERVICE, hex(hex));
        }
        assertEquals(new ArrayList<>(), results);
    }

    /**
     * Two hex digits make one byte, and an odd trailing digit is dropped, so "abc" gives one byte.
     * Values above 7f wrap negative in the cast, so "ff" becomes -1, and a non-hex digit throws
     * NumberFormatException.
     */
    private static byte[] hex(String text) {
        byte[] bytes = new byte[text.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(text.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }
}
