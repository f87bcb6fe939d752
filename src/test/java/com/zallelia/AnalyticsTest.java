/*
 * Covers the app's analytics path under Robolectric: JS calls made through AppHost store one
 * record each in the MMKV store, and an AnalyticsServer stands in for the upload endpoint,
 * printing and listing what it receives. The tests cover the upload at the tenth record, the
 * upload on the service's alarm, and the refused and failed cases. Uploads complete in real time
 * apart from the script, so the tests poll the store or the host's output with await. Only
 * AppHost.start begins the app; the server, when a test starts one, is kept in the field so that
 * stopServer can end it after the test.
 */
package com.zallelia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.os.SystemClock;

import com.zallelia.analytics.JuseAnalyticsService;
import com.zallelia.utils.MMKVTools;

import example.analytics.AnalyticsServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {

    /**
     * Set by startWithServer or directly by a test; it stays null in tests that run without a
     * server, which is why stopServer checks for null.
     */
    private AnalyticsServer server;

    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    /**
     * The app starts first, and the server then prints into the host, so its lines, such as
     * analytics-refused, end up in host.output next to the app's own lines.
     */
    private AppHost startWithServer() throws Exception {
        AppHost host = AppHost.start();
        server = AnalyticsServer.start(host::print);
        return host;
    }

    /** Stores records one JS call at a time, a moment apart (a record's key is its millisecond). */
    private static void record(AppHost host, int count) throws Exception {
        // Each record's key is the millisecond it was stored in, so two calls in the same
        // millisecond would share a key. The 5 ms wait after each call gives every record its own
        // key, and ten calls give ten keys.
        for (int i = 0; i < count; i++) {
            host.run("call JuseAnalyticsModule.onEvent tap" + i + " button");
            host.run("wait 5");
        }
    }

    private static void await(BooleanSupplier done) throws Exception {
        // Polls at most 500 times, 20 ms apart, which is about 10 s of real time. The final assert
        // turns a timeout into a test failure rather than a silent pass.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }

    /** Waits until an upload got its reply (or none) and returns what is still stored. */
    private static int storedAfterReply(AppHost host) throws Exception {
        // The reply log line only prints once a test has enabled its tag with a log line, as the
        // callers do. host.output is filled from other threads, so the lambda streams over a copy.
        await(() -> new ArrayList<>(host.output).stream().anyMatch(l -> l.startsWith("log I/获取到数据result: ")));
        return MMKVTools.getInstance().getAllKey().length;
    }

    @Test
    public void pageStartAndEventEachStoreOneRecordOfTheirType() throws Exception {
        AppHost host = AppHost.start();
        host.run("call JuseAnalyticsModule.onPageStart home \"{\\\"from\\\":\\\"tab\\\"}\"");
        host.run("wait 5");
        host.run("call JuseAnalyticsModule.onEvent buy sku-7");

        // Relies on getAllKey returning the keys in the order they were stored, so keys[0] is the
        // page start and keys[1] is the later event.
        String[] keys = MMKVTools.getInstance().getAllKey();
        assertEquals(2, keys.length);
        JSONObject page = new JSONObject(MMKVTools.getInstance().getString(keys[0], ""));
        JSONObject event = new JSONObject(MMKVTools.getInstance().getString(keys[1], ""));
        // onPageStart stores type router with the JSON as content, onEvent stores type event with
        // its second word as content, and each record's createTime equals its own key.
        assertEquals("home router {\"from\":\"tab\"} " + keys[0], page.getString("eventId") + " "
                + page.getString("type") + " " + page.getString("content") + " " + page.getLong("createTime"));
        assertEquals("buy event sku-7 " + keys[1], event.getString("eventId") + " " + event.getString("type")
                + " " + event.getString("content") + " " + event.getLong("createTime"));
    }

    @Test
    public void tenthRecordUploadsWithTheIdsAndCode200ClearsTheStore() throws Exception {
        AppHost host = startWithServer();
        host.run("call JuseAnalyticsModule.setUserId u1");
        host.run("call JuseAnalyticsModule.setStaffId s1");
        // Nine records stay below the upload point, so the server has nothing yet.
        record(host, 9);
        assertEquals(0, server.uploads().size());

        // The tenth record sends all ten at once, and a code 200 reply leaves the store empty.
        record(host, 1);
        await(() -> MMKVTools.getInstance().getAllKey().length == 0);
        assertEquals(1, server.uploads().size());
        JSONObject upload = server.uploads().get(0);
        // traceId comes from MainApplication, and userId and staffId come from the two set calls
        // made before the records.
        assertEquals(MainApplication.traceId + " GYTJK u1 s1", upload.getString("traceId") + " "
                + upload.getString("platform") + " " + upload.getString("userId") + " " + upload.getString("staffId"));
        JSONArray events = upload.getJSONArray("eventInfoList");
        assertEquals(10, events.length());
        assertEquals("tap0", events.getJSONObject(0).getString("eventId"));
    }

    @Test
    public void recordStoredWhileAnUploadIsInFlightOutlivesItsCode200() throws Exception {
        AppHost host = AppHost.start();
        // Stores a record named late the moment the server sees the upload, while the upload is
        // still in flight. A code 200 reply must then delete only the ten keys it sent.
        server = AnalyticsServer.start(line -> {
            if (line.startsWith("analytics-upload ")) {
                MMKVTools.getInstance().setString("late", "{}");
            }
        });
        record(host, 10);
        // Waits for at most one key, not zero, because late must remain.
        await(() -> MMKVTools.getInstance().getAllKey().length <= 1);
        assertEquals("[late]", Arrays.toString(MMKVTools.getInstance().getAllKey()));
    }

    @Test
    public void uploadTheServerRefusesKeepsTheRecords() throws Exception {
        AppHost host = startWithServer();
        host.run("log 获取到数据result");
        // an upload without its traceId is not such JSON as the server takes
        MainApplication.traceId = null;
        record(host, 10);
        assertEquals(10, storedAfterReply(host));
        assertTrue(new ArrayList<>(host.output).stream().anyMatch(l -> l.startsWith("analytics-refused ")));
        assertEquals(0, server.uploads().size());
    }

    @Test
    public void failedUploadKeepsTheRecords() throws Exception {
        // No server is started here, so the upload fails, and all ten records must stay stored.
        AppHost host = AppHost.start();
        host.run("log 获取到数据result");
        record(host, 10);
        assertEquals(10, storedAfterReply(host));
        assertTrue(host.output.contains("log I/获取到数据result: 2"));
    }

    @Test
    public void serviceStartedWithTheAppUploadsOnItsAlarmEvery15sUntilStopped() throws Exception {
        AppHost host = startWithServer();
        // settle started the service the app asked for at launch, so it is the first entry in
        // host.services.
        assertTrue(host.services.get(0).get() instanceof JuseAnalyticsService);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.ALARM_SERVICE));
        // the first alarm fired at the start, on an empty store: nothing was sent
        long next = alarms.peekNextScheduledAlarm().triggerAtTime;
        // Auto-schedule fires alarms as their time comes, so the next alarm falls 15000 ms after
        // the current clock.
        assertEquals(SystemClock.elapsedRealtime() + 15000, next);

        record(host, 2);
        // Moves the clock onto the next alarm, which uploads the two stored records even though
        // they are below ten.
        host.run("wait 15000");
        await(() -> MMKVTools.getInstance().getAllKey().length == 0);
        List<JSONObject> uploads = server.uploads();
        assertEquals(1, uploads.size());
        assertEquals(2, uploads.get(0).getJSONArray("eventInfoList").length());
        // Each firing schedules the next alarm 15000 ms after the one before it.
        assertEquals(next + 15000, alarms.peekNextScheduledAlarm().triggerAtTime);

        // Destroying the service cancels its alarm, so none is left scheduled.
        host.services.get(0).destroy();
        assertNull(alarms.peekNextScheduledAlarm());
    }
}
