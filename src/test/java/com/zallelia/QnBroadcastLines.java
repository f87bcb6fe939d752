package com.zallelia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.os.Looper;

import com.dravanex.scale.measure.broadcast.FoodScanManager;
import com.dravanex.scale.measure.broadcast.QNAdvertiseManager;
import com.dravanex.scale.measure.broadcast.ScaleBroadcastService;
import com.dravanex.scale.measure.broadcast.ScaleFoodBroadcastService;
import com.dravanex.scale.model.BleScale;
import com.dravanex.scale.model.BleUser;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;

import java.util.List;
import java.util.Map;

import org.robolectric.RuntimeEnvironment;

/**
 * The QN SDK's broadcast and kitchen scale services, started as the SDK does once its licence
 * check has passed:
 * <ul>
 * <li>{@code qn-broadcast-start <scale> <user> [needCheckGPS]}: ScaleBroadcastService.start with a
 * BleScale and a BleUser as JSON (birthday as yyyy-MM-dd); {@code qn-broadcast-stop}: its stop;</li>
 * <li>{@code qn-food-start [double]}: ScaleFoodBroadcastService.startFoodScan; {@code qn-food-stop}.</li>
 * </ul>
 * From then on the SDK's local broadcasts print as QnLines prints them, and after these lines and each
 * ble-adv the phone's answering advertisement as {@code advertise <hex>} when it changes
 * ({@code advertise off}).
 * After these lines the host plays the system's part: it runs the services the app started and the jobs
 * it enqueued.
 */
final class QnBroadcastLines {
    /**
     * BleUser's birthday arrives as yyyy-MM-dd, e.g. "1990-05-17".
     */
    private static final Gson GSON = new GsonBuilder().setDateFormat("yyyy-MM-dd").create();
    /**
     * The Application last listened on. A new one, as each test run brings, resets
     * lastAdvertisement, so its first advertisement prints even if it equals the last one seen.
     */
    private static Application listening;
    private static String lastAdvertisement = "off";

    private QnBroadcastLines() {
    }

    static void register(Map<String, AppHost.Line> lines) {
        // Added at register time, before any listen builds its filter; an action added later would
        // not print.
        QnLines.ACTIONS.add(FoodScanManager.BROADCAST_GET_FOOD_DATA);
        lines.put("qn-broadcast-start", (host, args) -> {
            List<JsonElement> values = AppHost.jsonValues(args);
            ScaleBroadcastService.start(app(host), GSON.fromJson(values.get(0), BleScale.class),
                    GSON.fromJson(values.get(1), BleUser.class), values.size() > 2 && values.get(2).getAsBoolean());
        });
        lines.put("qn-broadcast-stop", (host, args) -> ScaleBroadcastService.stop(app(host)));
        lines.put("qn-food-start", (host, args) ->
                ScaleFoodBroadcastService.startFoodScan(app(host), Boolean.parseBoolean(args.trim())));
        lines.put("qn-food-stop", (host, args) -> ScaleFoodBroadcastService.stopFoodScan(app(host)));
        // ble-adv must already be in lines when this runs, or line below is null. Each listed word
        // is wrapped in place.
        for (String word : new String[]{"qn-broadcast-start", "qn-broadcast-stop", "qn-food-start", "qn-food-stop", "ble-adv"}) {
            // Taken before the put replaces it, so the wrapper calls the earlier line, not itself.
            AppHost.Line line = lines.get(word);
            lines.put(word, (host, args) -> {
                line.run(host, args);
                // ble-adv only plays the scale, so it gets the advertisement check but no system
                // run.
                if (word.startsWith("qn-")) {
                    runSystem();
                }
                printAdvertisement(host);
            });
        }
    }

    /** The application, printing the SDK's local broadcasts from now on. */
    private static Application app(AppHost host) {
        Application app = RuntimeEnvironment.getApplication();
        if (listening != app) {
            listening = app;
            lastAdvertisement = "off";
        }
        QnLines.listen(host);
        return app;
    }

    /**
     * Runs what the app asked the system for: the services it started, the jobs it enqueued (with
     * HostJobScheduler), then the services those jobs started.
     */
    static void runSystem() throws Exception {
        // Idle first so work the app posted to the main thread has made its startService calls.
        // The second round runs services that the jobs started.
        shadowOf(Looper.getMainLooper()).idle();
        QnLines.runStartedServices();
        HostJobScheduler.runQueuedWork();
        shadowOf(Looper.getMainLooper()).idle();
        QnLines.runStartedServices();
    }

    private static void printAdvertisement(AppHost host) throws Exception {
        // Settle before reading, so an advertisement the app has just started is seen.
        host.settle();
        BluetoothLeAdvertiser advertiser = BluetoothAdapter.getDefaultAdapter().getBluetoothLeAdvertiser();
        AdvertiseData data = advertiser == null ? null : shadowOf(advertiser).getLastAdvertisingData();
        // Reads "off" when there is no advertiser, no last data, or no advertisement request yet.
        // Only the QN manufacturer entry is printed.
        String text = data != null && shadowOf(advertiser).getAdvertisementRequestCount() > 0
                ? BleLines.hex(data.getManufacturerSpecificData().get(QNAdvertiseManager.MANUFACTURER_ID)) : "off";
        // Printed only on change, so repeated lines print nothing while the advertisement holds.
        if (!text.equals(lastAdvertisement)) {
            host.print("advertise " + text);
            lastAdvertisement = text;
        }
    }
}
