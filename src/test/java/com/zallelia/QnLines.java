package com.zallelia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dravanex.qnble.scanner.BleScanService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The QN scale SDK's lines. The SDK is a library whose jobs run behind its licence check, so these
 * lines start its parts from inside, as the SDK does once unlocked:
 * <ul>
 * <li>{@code qn-scan <scan id>}: BleScanService starts scanning under that id;</li>
 * <li>{@code qn-stop-scan <scan id>}: BleScanService stops that id's scan.</li>
 * </ul>
 * From the first of them on, every local broadcast of the SDK prints as
 * {@code qn-broadcast <action> <extras>} (a device as its address, bytes as hex).
 */
final class QnLines {

    /** The SDK's local broadcast actions; each QN part adds the actions its services send. */
    static final List<String> ACTIONS = new ArrayList<>(Arrays.asList(BleScanService.ACTION_START_SCAN,
            BleScanService.ACTION_DEVICE_APPEAR, BleScanService.ACTION_STOP_SCAN, BleScanService.ACTION_SCAN_FAIL));

    /**
     * The host whose receiver is registered; at most one registration per host.
     */
    private static AppHost listening;

    private QnLines() {
    }

    static void register(Map<String, AppHost.Line> lines) {
        lines.put("qn-scan", (host, args) -> {
            listen(host);
            BleScanService.startScan(RuntimeEnvironment.getApplication(), args.trim());
            // startScan only asks Android to start BleScanService, which Robolectric records
            // without running. This runs it.
            runStartedServices();
        });
        lines.put("qn-stop-scan", (host, args) -> {
            listen(host);
            BleScanService.stopScan(RuntimeEnvironment.getApplication(), args.trim());
            runStartedServices();
        });
    }

    /** Prints the SDK's local broadcasts from now on (once per host). */
    static void listen(AppHost host) {
        // Repeat calls for the same host would otherwise print each broadcast once per call.
        if (listening == host) {
            return;
        }
        listening = host;
        // The filter holds ACTIONS as they are now. Actions added after this call never reach this
        // receiver.
        IntentFilter filter = new IntentFilter();
        for (String action : ACTIONS) {
            filter.addAction(action);
        }
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                host.print("qn-broadcast " + intent.getAction() + " " + AppHost.json(extras(intent.getExtras())));
            }
        }, filter);
    }

    /** Runs each service start the app has asked for, as Android would. */
    static void runStartedServices() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent;
        // getNextStartedService removes each intent it returns, so the loop ends once the queue is
        // empty. A service started by one of these starts is run too.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            // Assumes an explicit intent. One without a component throws NullPointerException
            // here.
            Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            // Start flags 0, start id 1, as a first start would get.
            Robolectric.buildService(type, intent).create().startCommand(0, 1);
        }
    }

    private static Map<String, Object> extras(Bundle bundle) {
        // Keeps the order keySet gives, so printed extras follow the bundle's own order.
        Map<String, Object> map = new LinkedHashMap<>();
        if (bundle != null) {
            for (String key : bundle.keySet()) {
                Object value = bundle.get(key);
                if (value instanceof byte[]) {
                    value = BleLines.hex((byte[]) value);
                } else if (value instanceof BluetoothDevice) {
                    value = ((BluetoothDevice) value).getAddress();
                } else if (!(value instanceof java.io.Serializable)) {
                    value = String.valueOf(value);
                }
                map.put(key, value);
            }
        }
        return map;
    }
}
