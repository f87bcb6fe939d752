/*
 * Drives the BodyFat module through a Robolectric-started AppHost fed scripted host lines
 * (adverts, GATT connects and disconnects, waits, calls), and checks the event, callback and log
 * lines the app answers with. Each test starts its host lazily in run(), which first calls
 * BodyFat.GetInstance with 30 0 175. answers() then filters the host output, and weight() unwraps
 * the JSON of a reading event.
 */
package com.zallelia.BodyFat;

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
public class BodyFatModuleTest {
    // The SDKs' managers are process-wide singletons: each test has its own scale addresses.
    private AppHost host;

    /** Runs the lines on the started app after BodyFat.GetInstance 30 0 175; returns its answers. */
    private List<String> run(String... lines) throws Exception {
        // JUnit builds a new instance for each test, so the host starts once per test. The output
        // is cleared after the log line so that only GetInstance's answers remain, and a call with
        // no lines returns just those.
        if (host == null) {
            host = AppHost.start();
            host.run("log startBleDeviceDiscovery");
            host.output.clear();
            host.run("call BodyFat.GetInstance 30 0 175");
            if (lines.length == 0) {
                return answers();
            }
        }
        // Later calls, and a first call with lines, drop GetInstance's answers so that only the
        // given lines' answers come back.
        host.output.clear();
        for (String line : lines) {
            host.run(line);
        }
        return answers();
    }

    private List<String> answers() {
        List<String> answers = new ArrayList<>();
        for (String line : host.output) {
            // Only event, callback and log lines count; other host output, such as GATT writes, is
            // dropped.
            if (line.startsWith("event ") || line.startsWith("callback ") || line.startsWith("log ")) {
                answers.add(line);
            }
        }
        return answers;
    }

    /** The JSON of a BodyFatWeight event. */
    private static JSONObject weight(String event) throws Exception {
        assertTrue(event, event.startsWith("event BodyFatWeight \""));
        // "event BodyFatWeight " is 20 characters, so the substring starts at the quoted payload.
        // Wrapping it as the value of v lets JSONObject unescape that JSON string before its text
        // is parsed again.
        return new JSONObject(new JSONObject("{\"v\":" + event.substring(20) + "}").getString("v"));
    }

    @Test
    public void getInstanceStartsTheVtbleAndLefuScansWhileTheQnLicenceRefusesItsScan() throws Exception {
        assertEquals(List.of("callback BodyFat.GetInstance [\"初始化开始\"]",
                "log E/startBleDeviceDiscovery: 结果1001,msg:SDK未初始化或初始化失败"), run());
        // The two active LE scans are the VTBLE and Lefu ones, while the other SDK logged error
        // 1001 instead of scanning.
        assertEquals(2, shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getActiveScans().size());
        // Only the VTBLE model 0303060f is taken.
        assertEquals(List.of(), run("ble-adv C0:11:22:33:45:66 0aff0303060e011b5801f4"));
    }

    @Test
    public void vtbleScaleGivesItsStatusWeightAndBodyComposition() throws Exception {
        List<String> events = run("ble-adv C0:11:22:33:45:55 0aff0303060f011b5801f4");
        assertEquals("event BodyFatCurrentWeight 70.0", events.get(0));
        JSONObject composition = weight(events.get(1));
        assertEquals(0, composition.getInt("code"));
        // 70 / 1.75² = 22.86, which rounds to 22.9, from the 70.0 kg weight and the 175 cm height
        // given to GetInstance.
        assertEquals(22.9, composition.getJSONObject("details").getDouble("bmi"), 0);
        assertEquals(2, events.size());

        String scale = "C0:11:22:33:45:77";
        assertEquals(List.of("event BodyFatStatus \"已连接\"", "event BodyFatStatus \"已断开\""),
                run("ble-adv " + scale + " 0aff0303060f0200000000", "gatt-connect " + scale + " fff0:fff1",
                        "gatt-disconnect " + scale));
        // The scan stops by itself once the host waits 30000 ms.
        assertEquals(List.of("event BodyFatStatus \"已停止扫描\""), run("wait 30000"));
    }

    @Test
    public void lefuScaleGivesMovingWeightsAndItsLockedReadingOnce() throws Exception {
        String scale = "ble-adv D0:11:22:33:45:55 08ff4c46";
        assertEquals(List.of("event BodyFatStatus \"乐福专用\"", "event BodyFatCurrentWeight 67.0"),
                run(scale + "001a2c0000"));
        // The same locked frame sent twice yields only one reading.
        List<String> locked = run(scale + "011b5801f4", scale + "011b5801f4");
        assertEquals(1, locked.size());
        JSONObject reading = weight(locked.get(0));
        assertEquals("lefu", reading.getString("balanceType"));
        assertEquals(0, reading.getInt("code"));
        // The details echo GetInstance's 30 0 175 as age 30, sex Male and height 175 cm, next to
        // the frame's weight and impedance.
        assertEquals("{\"lfWeightKg\":70,\"lfZTwoLegs\":500,\"lfHeightCm\":175,\"lfAge\":30,\"lfSex\":\"Male\"}",
                reading.getJSONObject("details").toString());

        List<String> noImpedance = run(scale + "001b580000", scale + "011b580000");
        // The third answer is the locked reading of these frames; its code is 999, where a frame
        // with impedance gives 0.
        assertEquals(999, weight(noImpedance.get(2)).getInt("code"));
    }

    @Test
    public void bluescanRestartsTheVtbleScanAndDropsItsConnections() throws Exception {
        String scale = "C0:11:22:33:45:88";
        run("ble-adv " + scale + " 0aff0303060f0200000000", "gatt-connect " + scale + " fff0:fff1", "wait 20000");
        // Bluescan drops the connected scale before it answers.
        assertEquals(List.of("event BodyFatStatus \"已断开\"", "callback BodyFat.Bluescan [\"开始扫描\"]"),
                run("call BodyFat.Bluescan", "wait 20000"));
        // The 20000 ms after Bluescan plus these 10000 ms make 30000 ms since the restart,
        // although 40000 ms have passed since the first scan began, so the stop shows the scan
        // timer started again.
        assertEquals(List.of("event BodyFatStatus \"已停止扫描\""), run("wait 10000"));
    }
}
