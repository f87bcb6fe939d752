/*
 * Drives the QNBleApi singleton under Robolectric while its licence check always refuses, then
 * reaches the receivers and services behind that check directly. setUp makes AsyncTask work run
 * inline, starts an AppHost whose run commands simulate service starts, GATT connects,
 * notifications and advertisements, and clears the singleton holder so each test starts from a
 * fresh QNBleApi. Callback codes and recorder-proxy call strings share one list in arrival order,
 * so each test compares that list against one expected sequence that shows how callbacks and
 * listener calls interleave.
 */
package com.qn.device.out;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;

import com.dravanex.qnble.scanner.ScanRecord;
import com.dravanex.qnble.scanner.ScanResult;
import com.qn.device.constant.QNBLEState;
import com.qn.device.constant.QNUnit;
import com.qn.device.constant.UserGoal;
import com.qn.device.constant.UserShape;
import com.qn.device.listener.QNBleConnectionChangeListener;
import com.qn.device.listener.QNBleDeviceDiscoveryListener;
import com.qn.device.listener.QNResultCallback;
import com.qn.device.listener.QNScaleDataListener;
import com.qn.device.model.FileData;
import com.qn.device.receiver.ConnectionReceiver;
import com.qn.device.util.RequestClient;
import com.qn.device.util.ScaleModelTable;
import com.zallelia.AppHost;

import example.qn.ScaleCloud;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.net.URI;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HexFormat;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** QNBleApi as an app calls it: its licence check refuses, and what lies behind it is driven directly. */
@RunWith(RobolectricTestRunner.class)
public class QNBleApiTest {

    /**
     * Connecting devices use this MAC; the discovery part uses other addresses so each advertised
     * device can be told apart in the results.
     */
    private static final String MAC = "C4:11:22:33:44:66";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Holds integer codes from the callback and strings from recorder proxies in arrival order; it
     * is only emptied where a test calls clear, so counts include everything since setUp.
     */
    private final List<Object> results = new ArrayList<>();
    /**
     * Keeps only the result code; the message is dropped.
     */
    private final QNResultCallback callback = (code, msg) -> results.add(code);
    private AppHost host;
    private QNBleApi api;

    @Before
    public void setUp() throws Exception {
        // AsyncTask work runs on the calling thread, so results reach the list before the
        // assertions without waiting on a background executor.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        host = AppHost.start();
        // The instance lives in a static holder; nulling it by reflection lets getInstance below
        // build a new one, so listeners and receivers from an earlier test do not carry over.
        Field instance = Class.forName("com.qn.device.out.QNBleApi$InstanceHolder").getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        api = QNBleApi.getInstance(app);
    }

    /** A listener of that type that records each call as "method arg...". */
    private <T> T recorder(Class<T> type) {
        // Each interface call becomes one string: the method name, then each argument reduced to
        // one comparable value, namely a device's MAC, a scale data's item 3 value, a broadcast or
        // kitchen device's weight, a list's size, or anything else as itself. A null args array,
        // as for methods without parameters, gives just the name.
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            StringBuilder call = new StringBuilder(method.getName());
            for (Object arg : args == null ? new Object[0] : args) {
                call.append(' ').append(arg instanceof QNBleDevice ? ((QNBleDevice) arg).getMac()
                        : arg instanceof QNScaleData ? ((QNScaleData) arg).getItem(3).getValue()
                        : arg instanceof QNBleBroadcastDevice ? ((QNBleBroadcastDevice) arg).getWeight()
                        : arg instanceof QNBleKitchenDevice ? ((QNBleKitchenDevice) arg).getWeight()
                        : arg instanceof List ? ((List<?>) arg).size() : arg);
            }
            // Strings go into the same list as the numeric codes, so a single expected list checks
            // the order of callbacks and listener calls together.
            results.add(call.toString());
            return null;
        }));
    }

    /**
     * Parses the hex advertisement into a ScanRecord and wraps it with the adapter's remote device
     * for that MAC and a fixed RSSI of -50 before getBleDevice reads it.
     */
    private static QNBleDevice device(String mac, String advertisement) {
        return new QNBleDevice().getBleDevice(new ScanResult(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac),
                ScanRecord.parseFromBytes(HexFormat.of().parseHex(advertisement)), -50));
    }

    /**
     * Reads a private field of the current instance, which lets tests reach the receivers that
     * initSdk creates.
     */
    private Object field(String name) throws Exception {
        Field field = QNBleApi.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(api);
    }

    @Test
    public void initSdkRefusesEveryLicenceWithItsCodeAndRegistersTheReceivers() throws Exception {
        // Two local config files that exist but cannot pass: one empty, one holding a single
        // base64 line.
        File empty = File.createTempFile("qn-sdk", ".cfg");
        File junk = File.createTempFile("qn-sdk", ".cfg");
        Files.write(junk.toPath(), "bm90IGEgbGljZW5jZQ==\n".getBytes());
        // Nine calls in a fixed order: a missing app id, a null or empty licence, a licence string
        // that is not one, a null URI, a remote URI, a missing path, the empty file, and the junk
        // file by URI; each adds one code.
        api.initSdk(null, "x", callback);
        api.initSdk("app-1", (String) null, callback);
        api.initSdk("app-1", "", false, callback);
        api.initSdk("app-1", "bm90IGEgbGljZW5jZQ==", false, callback);
        api.initSdk("app-1", (URI) null, callback);
        api.initSdk("app-1", URI.create("http://example.invalid/qn.cfg"), callback);
        api.initSdk("app-1", "/no/such/qn.cfg", callback);
        api.initSdk("app-1", empty.getPath(), callback);
        api.initSdk("app-1", junk.toURI(), callback);
        // Drains the main looper so any callback posted there has run before the list is compared.
        shadowOf(Looper.getMainLooper()).idle();
        // Expected: 1002 for the null app id, 1006 for a null or empty licence and for a null or
        // remote URI, 1004 for content that is not a licence, 1005 for a missing or empty file.
        assertEquals(Arrays.asList(1002, 1006, 1006, 1004, 1006, 1006, 1005, 1005, 1004), results);
        // Every refusal leaves the static packageVerified flag false, yet the connection receiver
        // exists and a Bluetooth state-change receiver is registered with the application.
        assertFalse(QNBleApi.packageVerified);
        assertTrue(field("connectionReceiver") instanceof ConnectionReceiver);
        assertTrue(shadowOf(app).hasReceiverForIntent(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)));
    }

    @Test
    public void lockedDeviceCallsRefuseOrReturnQuietly() throws Exception {
        // A missing config file leaves the API locked, giving the 1005 that opens the expected
        // list.
        api.initSdk("app-1", "/no/such/qn.cfg", callback);
        QNBleDevice device = device(MAC, "0909514e2d5363616c6507ffffff82010334");
        byte[] record = HexFormat.of().parseHex("0909514e2d5363616c6507ffffff82010334");
        android.bluetooth.BluetoothDevice remote = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MAC);
        // Each call from here hits the licence check: the builders return null and every call, the
        // discovery start included, reports 1001, so eleven 1001 codes follow the 1005.
        api.startBleDeviceDiscovery(callback);
        assertNull(api.buildDevice(remote, -50, record, callback));
        assertNull(api.buildBroadcastDevice(remote, -50, record, callback));
        assertNull(api.buildKitchenDevice(remote, -50, record, callback));
        assertNull(api.buildProtocolHandler(device, new QNUser(), null, callback));
        assertNull(api.buildUser("u1", 175, "male", new Date(0), callback));
        api.connectDevice(device, null, callback);
        api.connectWspDevice(device, null, callback);
        api.disconnectDevice(device, callback);
        api.disconnectDevice(MAC, callback);
        api.setNotificationInfo("title", "content", callback);
        assertEquals(Arrays.asList(1005, 1001, 1001, 1001, 1001, 1001, 1001, 1001, 1001, 1001, 1001, 1001), results);
        // Without a callback the argument checks return at once; a connection listener is not taken.
        assertNull(api.buildUser("u1", 175, "male", new Date(0), null));
        api.connectWspDevice(device, null, null);
        api.setBleConnectionChangeListener(recorder(QNBleConnectionChangeListener.class));
        // A scale service started through the host would reach a registered connection listener;
        // the size staying at twelve shows no recorder call arrived.
        host.run("qn-ble-start ScaleBleService {\"mac\":\"" + MAC + "\"} {\"height\":175,\"gender\":1,\"birthday\":\"1990-01-01\"}");
        assertEquals(12, results.size());
    }

    @Test
    public void receiversTurnTheServicesBroadcastsIntoTheAppsListenerCalls() throws Exception {
        // Collects the text the SDK passes to the log listener, checked against expected
        // measurement lines below.
        List<String> logs = new ArrayList<>();
        api.setLogListener(logs::add);
        api.initSdk("app-1", "/no/such/qn.cfg", callback);
        api.setDataListener(recorder(QNScaleDataListener.class));
        api.setDataListener(recorder(QNScaleDataListener.class)); // replaces the first
        api.setBleDeviceDiscoveryListener(recorder(QNBleDeviceDiscoveryListener.class));
        // As connectDevice sets them once the licence has passed.
        QNBleDevice device = api.buildFlutterDevice(MAC, "0334");
        QNUser user = new QNUser().init("u1", 175, "male", new Date(631152000000L), 0, UserShape.SHAPE_NONE,
                UserGoal.GOAL_NONE, 0, 0, 0, null);
        ((ConnectionReceiver) field("connectionReceiver")).setListener(recorder(QNBleConnectionChangeListener.class));
        ((ConnectionReceiver) field("connectionReceiver")).setDevice(device);
        // The scale is expected to receive this SSID after connecting, which the gatt-write
        // assertion below checks.
        QNWiFiConfig wifi = new QNWiFiConfig();
        wifi.setSsid("home");
        ((ConnectionReceiver) field("connectionReceiver")).setWiFiConfig(wifi);
        // dataReceiver and scaleReceiver get their device and user through reflection on their
        // runtime class, so the test needs no access to their declared types.
        for (String name : new String[]{"dataReceiver", "scaleReceiver"}) {
            field(name).getClass().getMethod("setDevice", QNBleDevice.class).invoke(field(name), device);
            field(name).getClass().getMethod("setUser", QNUser.class).invoke(field(name), user);
        }
        // Drops the setup codes so the list holds only this session's listener calls.
        results.clear();
        host.run("qn-ble-start ScaleBleService {\"mac\":\"" + MAC + "\"} {\"height\":175,\"gender\":1,\"birthday\":\"1990-01-01\"}");
        // The connect offers service ffe0 with characteristics ffe1 and ffe3; the packets below
        // arrive as notifications on ffe1, and the Wi-Fi write is expected on ffe3.
        host.run("gatt-connect " + MAC + " ffe0:ffe1,ffe3");
        // Five notification packets, sent in order; their listener effects appear in the expected
        // list below.
        for (String packet : new String[]{"100a001b58000000008d", "100a021c5201f401c242",
                "140f02011b5801f401c25f5e10001e", "140f02021b8a01f901c75f5f61802d", "1604506a"}) {
            host.run("gatt-notify " + MAC + " ffe1 " + packet);
        }
        // Stopping the service gives onDisconnected and then state 0.
        host.run("qn-ble-stop ScaleBleService");
        // Each entry is a method name, the MAC, then the reduced argument: a scale state as its
        // number, the weight for an unsteady weight, item 3 (body fat) for scale data, and the
        // list size for stored scales.
        assertEquals(Arrays.asList("onConnecting " + MAC, "onScaleStateChange " + MAC + " 2", "onConnected " + MAC,
                "onScaleStateChange " + MAC + " 1", "onServiceSearchComplete " + MAC, "onStartInteracting " + MAC,
                "onScaleStateChange " + MAC + " 6", "onGetUnsteadyWeight " + MAC + " 70.0",
                "onScaleStateChange " + MAC + " 9", "onGetScaleData " + MAC + " 20.0", "onGetStoredScale " + MAC + " 2",
                "onGetElectric " + MAC + " 80", "onDisconnected " + MAC, "onScaleStateChange " + MAC + " 0"), results);
        // onGetScaleData shows item 3 rather than the weight, so this log line is what checks that
        // the final weight is 72.5.
        assertTrue(logs.contains("DataReceiver:测量完成:72.5"));
        // The SSID set above must reach the scale as a write on ffe3.
        assertTrue(host.output.contains("gatt-write " + MAC + " ffe3 2308686f6d6500d4"));

        // A WSP scale registers the user: slot 3.
        host.run("qn-ble-start ScaleWspBleService {\"mac\":\"" + MAC + "\"} {\"userId\":\"u1\",\"height\":175,\"gender\":1,"
                + "\"birthday\":\"1990-01-01\",\"userIndex\":-1,\"userKey\":4321}");
        // The WSP session uses service ffb0, with notifications on ffb1 and writes on ffb2.
        host.run("gatt-connect " + MAC + " ffb0:ffb1,ffb2");
        host.run("gatt-notify " + MAC + " ffb1 830500038b");
        // The whole list is the failure message, so a failed check shows what did arrive.
        assertTrue(results.toString(), results.contains("onScaleEventChange " + MAC + " 1"));
        // The log must report user u1, slot 3 and the userKey 4321 passed in the start arguments,
        // showing that the key reaches the WSP side.
        assertTrue(logs.toString(), logs.stream().anyMatch(log -> log.contains("wsp事件:1,用户:u1,序号:3,密钥:4321")));
        // The scale drops the link, then the stop: one onDisconnected for the drop.
        host.run("gatt-disconnect " + MAC);
        host.run("qn-ble-stop ScaleWspBleService");
        // Two in all: one from the first session's stop and one from this drop; the later stop
        // adds none.
        assertEquals(2, Collections.frequency(results, "onDisconnected " + MAC));
        // A scale without the profile's service: a failure code.
        host.run("qn-ble-start ScaleBleService {\"mac\":\"" + MAC + "\"} {\"height\":175,\"gender\":1,\"birthday\":\"1990-01-01\"}");
        host.run("gatt-connect " + MAC + " ffb0:ffb1");
        host.run("qn-ble-stop ScaleBleService");
        // With only ffb0 offered, the ScaleBleService session is expected to report onConnectError
        // with code 257.
        assertTrue(results.toString(), results.contains("onConnectError " + MAC + " 257"));

        // Discovery: the SDK's scan (as startBleDeviceDiscovery starts it) gives devices by scale type.
        FileData table = new FileData();
        // connectOther set to 1 lets the model table accept devices it does not list; after the
        // scan, a default FileData resets the table so later tests start with no models.
        table.setConnectOther(1);
        ScaleModelTable.update(table);
        results.clear();
        // Starts the scan under the SDK's own scan id, the one startBleDeviceDiscovery uses.
        host.run("qn-scan " + QNBleApi.SCAN_ID);
        host.run("ble-adv C4:11:22:33:44:55 0909514e2d5363616c6507ffffff82010334 -58");
        host.run("ble-adv C4:11:22:33:44:56 02010614ffffff79010334011b5832010203000000000000");
        host.run("ble-adv C4:11:22:33:44:60 0201060effffff7b010a010009c903000003");
        host.run("ble-adv C4:11:22:33:44:61 02010611ffffff7d010a0100303903000001ccbbaa");
        host.run("qn-stop-scan " + QNBleApi.SCAN_ID);
        ScaleModelTable.update(new FileData());
        // The four advertisements give a plain device, a broadcast device weighing 70.0 and two
        // kitchen devices, between the scan's start and stop calls.
        assertEquals(Arrays.asList("onStartScan", "onDeviceDiscover C4:11:22:33:44:55", "onBroadcastDeviceDiscover 70.0",
                "onKitchenDeviceDiscover 0.2505", "onKitchenDeviceDiscover 1.2345", "onStopScan"), results);
    }

    @Test
    public void callsOutsideTheCheckWork() throws Exception {
        // 70 kg is 154.3 lb, which is 11 stone and 0.3 lb, returned as stones and pounds joined by
        // a colon.
        assertEquals("11:0.3", api.convertWeightWithTargetUnit(70, QNUnit.WEIGHT_UNIT_ST));
        assertEquals(QNUnit.WEIGHT_UNIT_KG, api.getConfig().getUnit());
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // getCurSystemBleState returns a QNBLEState ordinal; the shadow adapter starts enabled,
        // and disabling it changes the answer without any initSdk.
        assertEquals(QNBLEState.PoweredOn.ordinal(), api.getCurSystemBleState());
        shadowOf(adapter).setEnabled(false);
        assertEquals(QNBLEState.PoweredOff.ordinal(), api.getCurSystemBleState());
        assertFalse(adapter.isEnabled());

        api.initSdk("app-1", "/no/such/qn.cfg", callback);
        // Setting, clearing and setting again leaves one recorder registered, so the STATE_ON
        // broadcast yields exactly one onBleSystemState.
        api.setBleStateListener(recorder(com.qn.device.listener.QNBleStateListener.class));
        api.setBleStateListener(null);
        api.setBleStateListener(recorder(com.qn.device.listener.QNBleStateListener.class));
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        shadowOf(Looper.getMainLooper()).idle();

        // buildFlutterDevice works while locked, keeping the given MAC and model id.
        QNBleDevice flutter = api.buildFlutterDevice(MAC, "0334");
        assertEquals(MAC + " 0334", flutter.getMac() + " " + flutter.getModeId());
        assertNull(api.generateScaleData(new QNUser(), "0334", 70, 500, 450, 0, "hmac", new Date()));

        // The ScaleCloud URL goes into the RequestClient system property; the finally block clears
        // the property and stops the cloud so later tests do not reach it.
        ScaleCloud cloud = ScaleCloud.start();
        System.setProperty(RequestClient.CLOUD_URL_SETTING, cloud.url());
        try {
            // Expected: the devices at 44:70 and from buildFlutterDevice give 1203, and the one at
            // 44:55 gives 0 twice, while the cloud records only one registration and one request,
            // so the second success comes without a request.
            api.registerWiFiBleDevice(device("C4:11:22:33:44:70", "0909514e2d5363616c6507ffffff83010334"), callback);
            api.registerWiFiBleDevice(flutter, callback);
            QNBleDevice wifi = device("C4:11:22:33:44:55", "0909514e2d5363616c6507ffffff82010334");
            api.registerWiFiBleDevice(wifi, callback);
            // Idling between the two calls lets the first registration finish before the second.
            shadowOf(Looper.getMainLooper()).idle();
            api.registerWiFiBleDevice(wifi, callback);
        } finally {
            System.clearProperty(RequestClient.CLOUD_URL_SETTING);
            cloud.stop();
        }
        assertEquals(Arrays.asList(1005, "onBleSystemState PoweredOn", 1203, 1203, 0, 0), results);
        assertEquals(Arrays.asList("C4:11:22:33:44:55"), cloud.registered());
        assertEquals(1, cloud.requests().size());
    }
}
