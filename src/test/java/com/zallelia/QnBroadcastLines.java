package com.zallelia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.JobSchedulerImpl;
import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.app.job.JobWorkItem;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.AdvertiseData;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import androidx.core.app.JobIntentService;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dravanex.scale.measure.broadcast.FoodScanManager;
import com.dravanex.scale.measure.broadcast.QNAdvertiseManager;
import com.dravanex.scale.measure.broadcast.ScaleBroadcastService;
import com.dravanex.scale.measure.broadcast.ScaleFoodBroadcastService;
import com.dravanex.scale.model.BleScale;
import com.dravanex.scale.model.BleUser;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * The QN SDK's broadcast and kitchen scale services, started as the SDK does once its licence
 * check has passed:
 * <ul>
 * <li>{@code qn-broadcast-start <scale> <user> [needCheckGPS]}: ScaleBroadcastService.start with a
 * BleScale and a BleUser as JSON (birthday as yyyy-MM-dd); {@code qn-broadcast-stop}: its stop;</li>
 * <li>{@code qn-food-start [double]}: ScaleFoodBroadcastService.startFoodScan; {@code qn-food-stop}.</li>
 * </ul>
 * From then on the SDK's local broadcasts print as {@code qn <action> <extras>}, and after each line the
 * phone's answering advertisement as {@code advertise <hex>} when it changes ({@code advertise off}).
 * The host plays the system's part: it runs the services the app starts and the jobs it enqueues.
 */
final class QnBroadcastLines {
    private static final Gson GSON = new GsonBuilder().setDateFormat("yyyy-MM-dd").create();
    private static final String[] ACTIONS = {ScaleBroadcastService.BROADCAST_GET_REAL_TIME_WEIGHT,
            ScaleBroadcastService.BROADCAST_GET_REAL_TIME_DATA, ScaleBroadcastService.BROADCAST_GET_STORE_DATA,
            ScaleBroadcastService.BROADCAST_CONNECTION_STATE, ScaleBroadcastService.BROADCAST_ERROR,
            FoodScanManager.BROADCAST_GET_FOOD_DATA};
    /** The jobs the app enqueued, run by the host as the system's job scheduler would. */
    static final List<Intent> JOBS = new ArrayList<>();
    private static JobScheduler scheduler;

    private static Application listening;
    private static String lastAdvertisement = "off";

    private QnBroadcastLines() {
    }

    static void register(Map<String, AppHost.Line> lines) {
        lines.put("qn-broadcast-start", (host, args) -> {
            List<JsonElement> values = AppHost.jsonValues(args);
            ScaleBroadcastService.start(app(host), GSON.fromJson(values.get(0), BleScale.class),
                    GSON.fromJson(values.get(1), BleUser.class), values.size() > 2 && values.get(2).getAsBoolean());
        });
        lines.put("qn-broadcast-stop", (host, args) -> ScaleBroadcastService.stop(app(host)));
        lines.put("qn-food-start", (host, args) ->
                ScaleFoodBroadcastService.startFoodScan(app(host), Boolean.parseBoolean(args.trim())));
        lines.put("qn-food-stop", (host, args) -> ScaleFoodBroadcastService.stopFoodScan(app(host)));
        for (String word : new String[]{"qn-broadcast-start", "qn-broadcast-stop", "qn-food-start", "qn-food-stop", "ble-adv"}) {
            AppHost.Line line = lines.get(word);
            lines.put(word, (host, args) -> {
                line.run(host, args);
                runSystem();
                printAdvertisement(host);
            });
        }
    }

    /** The application, printing the SDK's local broadcasts and taking the app's jobs. */
    private static Application app(AppHost host) {
        Application app = RuntimeEnvironment.getApplication();
        if (listening != app) {
            listening = app;
            lastAdvertisement = "off";
            useJobScheduler(app);
            IntentFilter filter = new IntentFilter();
            for (String action : ACTIONS) {
                filter.addAction(action);
            }
            LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    host.print("qn " + intent.getAction().replaceAll(".*\\.", "") + " " + AppHost.json(intent.getExtras()));
                }
            }, filter);
        }
        return app;
    }

    /** Has the app's jobs kept for the host to run. */
    static void useJobScheduler(Context context) {
        if (scheduler == null) {
            scheduler = new JobSchedulerImpl(context, null) {
                @Override
                public int enqueue(JobInfo job, JobWorkItem work) {
                    JOBS.add(new Intent(work.getIntent()).setComponent(job.getService()));
                    return RESULT_SUCCESS;
                }
            };
        }
        ((ShadowContextImpl) Shadow.extract(((Application) context.getApplicationContext()).getBaseContext()))
                .setSystemService(Context.JOB_SCHEDULER_SERVICE, scheduler);
    }

    /**
     * Runs what the app asked the system for, until nothing is left: each started service's start
     * command, and each enqueued job in a JobIntentService.
     */
    static void runSystem() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        boolean ran = true;
        while (ran) {
            shadowOf(Looper.getMainLooper()).idle();
            ran = false;
            Intent started;
            while ((started = shadowOf(app).getNextStartedService()) != null) {
                Class<? extends Service> type = Class.forName(started.getComponent().getClassName()).asSubclass(Service.class);
                Robolectric.buildService(type, started).create().startCommand(0, 1);
                ran = true;
            }
            while (!JOBS.isEmpty()) {
                Intent work = JOBS.remove(0);
                ServiceController<? extends Service> service = Robolectric.buildService(
                        Class.forName(work.getComponent().getClassName()).asSubclass(Service.class)).create();
                Method handle = JobIntentService.class.getDeclaredMethod("onHandleWork", Intent.class);
                handle.setAccessible(true);
                handle.invoke(service.get(), work);
                service.destroy();
                ran = true;
            }
        }
    }

    private static void printAdvertisement(AppHost host) throws Exception {
        host.settle();
        AdvertiseData data = shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeAdvertiser()).getLastAdvertisingData();
        boolean on = shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeAdvertiser()).getAdvertisementRequestCount() > 0;
        String text = on && data != null
                ? BleLines.hex(data.getManufacturerSpecificData().get(QNAdvertiseManager.MANUFACTURER_ID)) : "off";
        if (!text.equals(lastAdvertisement)) {
            host.print("advertise " + text);
            lastAdvertisement = text;
        }
    }
}
