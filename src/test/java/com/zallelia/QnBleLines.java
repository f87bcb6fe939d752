package com.zallelia;

import android.content.Context;

import com.dravanex.heightscale.ble.HeightScaleBleService;
import com.dravanex.qnble.blemanage.profile.BleProfileService;
import com.dravanex.scale.measure.ble.ScaleBleService;
import com.dravanex.scale.measure.ble.ScaleBleServiceManager;
import com.dravanex.scale.model.BleScale;
import com.dravanex.scale.model.BleUser;
import com.dravanex.scale.other.lefu.ble.ScaleLefuBleService;
import com.google.gson.Gson;
import com.google.gson.JsonElement;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.RuntimeEnvironment;

/**
 * The QN SDK's connected scales, started from inside as the SDK does once its licence check has
 * passed (the GATT lines then play the scale):
 * <ul>
 * <li>{@code qn-ble-start <service> <scale JSON> <user JSON>}: the service ({@code ScaleBleService},
 * {@code HeightScaleBleService}, {@code ScaleLefuBleService}) connects that scale (a BleScale) for
 * that user (a BleUser);</li>
 * <li>{@code qn-ble-stop <service>}: the service drops the link.</li>
 * </ul>
 * Their connection and measurement broadcasts print as QnLines' {@code qn-broadcast} lines.
 */
final class QnBleLines {

    /** The profile services by name; each part adds its own. */
    static final Map<String, Class<?>> SERVICES = new HashMap<>();
    /**
     * Plain Gson, so any Date field in BleScale or BleUser takes Gson's default format, not the
     * yyyy-MM-dd that QnBroadcastLines uses.
     */
    private static final Gson GSON = new Gson();

    static {
        // These actions must be in QnLines.ACTIONS before the first QnLines.listen, which builds
        // its filter once per host. Touching this class, as register or SERVICES does, runs this
        // block first.
        QnLines.ACTIONS.addAll(Arrays.asList(BleProfileService.BROADCAST_CONNECTION_STATE,
                BleProfileService.BROADCAST_SERVICES_DISCOVERED, BleProfileService.BROADCAST_DEVICE_READY,
                BleProfileService.BROADCAST_ERROR, BleProfileService.BROADCAST_CONNECT_OUTTIME,
                ScaleBleServiceManager.BROADCAST_GET_REAL_TIME_WEIGHT, ScaleBleServiceManager.BROADCAST_GET_REAL_TIME_DATA,
                ScaleBleServiceManager.BROADCAST_GET_STORE_DATA, ScaleBleServiceManager.BROADCAST_GET_BATTERY_DATA));
        SERVICES.put("ScaleBleService", ScaleBleService.class);
        SERVICES.put("HeightScaleBleService", HeightScaleBleService.class);
        SERVICES.put("ScaleLefuBleService", ScaleLefuBleService.class);
    }

    private QnBleLines() {
    }

    static void register(Map<String, AppHost.Line> lines) {
        lines.put("qn-ble-start", (host, args) -> {
            // Values in order: service name, scale JSON, user JSON. Fewer than three throws
            // IndexOutOfBoundsException.
            List<JsonElement> values = AppHost.jsonValues(args);
            // Listen before start, so broadcasts sent while the service starts are printed too.
            QnLines.listen(host);
            // start and stop are static, hence the null receiver. An unknown name fails in
            // service() first.
            service(values.get(0).getAsString()).getMethod("start", Context.class, BleScale.class, BleUser.class)
                    .invoke(null, RuntimeEnvironment.getApplication(), GSON.fromJson(values.get(1), BleScale.class),
                            GSON.fromJson(values.get(2), BleUser.class));
            // Runs the jobs the start enqueued; without it nothing the service scheduled would
            // happen.
            HostJobScheduler.runQueuedWork();
        });
        lines.put("qn-ble-stop", (host, args) -> {
            QnLines.listen(host);
            service(args.trim()).getMethod("stop", Context.class).invoke(null, RuntimeEnvironment.getApplication());
            HostJobScheduler.runQueuedWork();
        });
    }

    private static Class<?> service(String name) {
        // Checked up front so an unknown name fails with its name rather than a
        // NullPointerException from getMethod.
        if (!SERVICES.containsKey(name)) {
            throw new IllegalArgumentException("no QN profile service " + name);
        }
        return SERVICES.get(name);
    }
}
