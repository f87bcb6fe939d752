/*
 * Runs broadcast body scales and kitchen scales through AppHost lines that inject advertisements,
 * and checks the local broadcasts the services send and the advertisements the host prints. setUp
 * starts the host and registers one receiver for six actions, which appends every intent to got in
 * arrival order; sent, states and data then filter and read that list. Body-scale tests start a
 * session with a MAC, a model and a category, feed adverts and then stop; kitchen tests pass a
 * boolean on start. own is spliced into adverts and expected output wherever a scale names this
 * phone.
 */
package com.dravanex.scale.measure.broadcast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.os.SystemClock;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dravanex.qnble.blemanage.profile.BleProfileService;
import com.dravanex.scale.measure.ble.ScaleBleServiceManager;
import com.dravanex.scale.model.BleScaleData;
import com.dravanex.scale.utils.MacUtils;
import com.zallelia.AppHost;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The broadcast and kitchen scale services, run through the host's lines (examples/qn-broadcast.txt). */
@RunWith(RobolectricTestRunner.class)
public class BroadcastScalesTest {
    /**
     * Has a leading space so it can be appended after the start JSON, and it carries a userId.
     */
    private static final String USER = " {\"userId\":\"u1\",\"height\":175,\"gender\":1,\"birthday\":\"1990-01-01\"}";
    /**
     * Filled by the receiver registered in setUp; JUnit makes a new instance for each test, so it
     * starts empty.
     */
    private final List<Intent> got = new ArrayList<>();
    /** This phone's MAC as a scale reports its paired phone: the last three octets reversed. */
    private final String own = MacUtils.getMacFromHardware().toLowerCase().replaceAll(".*(..):(..):(..)$", "$3$2$1");
    private AppHost host;

    @Before
    public void setUp() throws Exception {
        host = AppHost.start();
        // The filter is built from the first action and the loop adds the rest; an intent whose
        // action is missing here never reaches got.
        IntentFilter filter = new IntentFilter(ScaleBleServiceManager.BROADCAST_GET_REAL_TIME_WEIGHT);
        for (String action : new String[]{ScaleBleServiceManager.BROADCAST_GET_REAL_TIME_DATA,
                ScaleBleServiceManager.BROADCAST_GET_STORE_DATA, BleProfileService.BROADCAST_CONNECTION_STATE,
                BleProfileService.BROADCAST_ERROR, FoodScanManager.BROADCAST_GET_FOOD_DATA}) {
            filter.addAction(action);
        }
        // Registered on the application's LocalBroadcastManager, so only local broadcasts are
        // collected.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                got.add(intent);
            }
        }, filter);
    }

    /**
     * Feeds lines to the one host from setUp; output accumulates across calls within a test, so
     * contains and indexOf see everything printed so far.
     */
    private void play(String... lines) throws Exception {
        for (String line : lines) {
            host.run(line);
        }
    }

    private List<Intent> sent(String action) {
        List<Intent> intents = new ArrayList<>();
        for (Intent intent : got) {
            if (intent.getAction().equals(action)) {
                intents.add(intent);
            }
        }
        return intents;
    }

    private List<Integer> states() {
        List<Integer> states = new ArrayList<>();
        for (Intent intent : sent(BleProfileService.BROADCAST_CONNECTION_STATE)) {
            // A state intent without the extra counts as 0.
            states.add(intent.getIntExtra(BleProfileService.EXTRA_CONNECTION_STATE, 0));
        }
        return states;
    }

    private BleScaleData data(Intent intent) {
        // The cast throws ClassCastException if the extra holds another type, and the result is
        // null when the extra is absent.
        return (BleScaleData) intent.getSerializableExtra(ScaleBleServiceManager.EXTRA_SCALE_DATA);
    }

    @Test
    public void broadcastScalesGiveMovingWeightsThenOneSteadyReadingPerMeasureCode() throws Exception {
        // The third advert repeats the second and the fourth comes from another MAC; only two
        // real-time readings are expected across both sessions, so neither of them adds one.
        play("qn-broadcast-start {\"mac\":\"C4:11:22:33:44:55\",\"modelId\":\"0334\",\"scaleCategory\":121}" + USER,
                "ble-adv C4:11:22:33:44:55 02010614ffffff790103340013a100010202000000000000",
                "ble-adv C4:11:22:33:44:55 02010614ffffff79010334011b5832010203000000000000",
                "ble-adv C4:11:22:33:44:55 02010614ffffff79010334011b5832010203000000000000",
                "ble-adv C4:11:22:33:44:99 02010614ffffff79010334021b5832010203000000000000",
                "qn-broadcast-stop",
                "qn-broadcast-start {\"mac\":\"C4:11:22:33:44:56\",\"modelId\":\"0334\",\"scaleCategory\":120}" + USER,
                "ble-adv C4:11:22:33:44:56 02010614ffffff78010334051ac230010201000000000000",
                "qn-broadcast-stop");
        // The first moving weight comes from the first advert of the first session.
        assertEquals(50.25, sent(ScaleBleServiceManager.BROADCAST_GET_REAL_TIME_WEIGHT).get(0)
                .getDoubleExtra(ScaleBleServiceManager.EXTRA_WEIGHT, 0), 0.001);
        List<Intent> readings = sent(ScaleBleServiceManager.BROADCAST_GET_REAL_TIME_DATA);
        assertEquals(2, readings.size());
        assertEquals(70.0, data(readings.get(0)).getWeight(), 0.001);
        assertEquals(500, data(readings.get(0)).getResistance50());
        assertTrue(data(readings.get(0)).getBodyFat() > 10);
        // The second reading comes from the category-120 session started after the stop.
        assertEquals(68.5, data(readings.get(1)).getWeight(), 0.001);
        assertEquals(480, data(readings.get(1)).getResistance50());
        // The states from both sessions, in the order they were broadcast.
        assertEquals("[6, 7, 9, 7, 9]", states().toString());
        // The expected advert is 79, which is the start's scaleCategory 121 in hex, then
        // c41122334455, the scale's MAC without colons, then this phone's suffix and the model
        // 0334.
        assertTrue(host.output.contains("advertise 79c41122334455" + own + "010334"));
        // indexOf finds first occurrences, so advertising must be switched off only after the
        // first stop's echoed input line.
        assertTrue(host.output.indexOf("advertise off") > host.output.indexOf("> qn-broadcast-stop"));
    }

    @Test
    public void qs1PairsWithThisPhoneOnlyAndDeliversStoredRecordsAsOneCorrectedBatch() throws Exception {
        // The first advert carries 112233 where this phone's suffix would go, so the service
        // reports one error and neither broadcasts a state nor advertises.
        play("qn-broadcast-start {\"mac\":\"C4:11:22:33:44:57\",\"modelId\":\"0334\",\"scaleCategory\":124}" + USER,
                "ble-adv C4:11:22:33:44:57 02010618ffffff7c0103340017700000010210112233000000000000");
        assertEquals(1, sent(BleProfileService.BROADCAST_ERROR).size());
        assertTrue(states().isEmpty());
        assertFalse(host.output.toString().contains("advertise 7c"));
        // The next adverts carry ffffff and then this phone's suffix; the states below follow from
        // them.
        play("ble-adv C4:11:22:33:44:57 02010618ffffff7c01033400177a0000010210ffffff000000000000",
                "ble-adv C4:11:22:33:44:57 02010618ffffff7c0103340117840208010211" + own + "000000000000",
                "ble-adv C4:11:22:33:44:57 02010618ffffff7c01033400170c01fe010213" + own + "010270dbd880");
        assertEquals("[1, 6, 7, 9]", states().toString());
        assertEquals(520, data(sent(ScaleBleServiceManager.BROADCAST_GET_REAL_TIME_DATA).get(0)).getResistance50());
        // 7c is category 124 in hex, followed by the scale's MAC, this phone's suffix, the model
        // 0334 and 0301.
        assertTrue(host.output.contains("advertise 7cc41122334457" + own + "0103340301"));
        // A measurement on its own sends no stored records.
        assertTrue(sent(ScaleBleServiceManager.BROADCAST_GET_STORE_DATA).isEmpty());

        // Taken before the stored-record advert so the newest record's time can be checked against
        // it.
        long before = System.currentTimeMillis();
        play("ble-adv C4:11:22:33:44:57 02010618ffffff7c01033400173e0203010213" + own + "020170dbdad8");
        @SuppressWarnings("unchecked")
        List<BleScaleData> stored = (List<BleScaleData>) sent(ScaleBleServiceManager.BROADCAST_GET_STORE_DATA).get(0)
                .getSerializableExtra(ScaleBleServiceManager.EXTRA_STORE_DATA);
        assertEquals(2, stored.size());
        assertEquals(59.0, stored.get(0).getWeight(), 0.001);
        long newest = stored.get(1).getMeasureTime().getTime();
        // The newest record is stamped within 5 s of receipt and the older one exactly 600000 ms
        // (ten minutes) earlier, so the stored times are counted back from when the batch arrived.
        assertTrue(Math.abs(newest - before) < 5000);
        assertEquals(600_000, newest - stored.get(0).getMeasureTime().getTime());
        // a later batch in the same run carries only its own record
        play("ble-adv C4:11:22:33:44:57 02010618ffffff7c0103340016260203010213" + own + "010170dbdad8", "qn-broadcast-stop");
        // The second broadcast of this action; the earlier records are not repeated in it.
        List<?> again = (List<?>) sent(ScaleBleServiceManager.BROADCAST_GET_STORE_DATA).get(1)
                .getSerializableExtra(ScaleBleServiceManager.EXTRA_STORE_DATA);
        assertEquals(1, again.size());
        assertEquals(56.7, ((BleScaleData) again.get(0)).getWeight(), 0.001);
        // a stop with another phone's scale ends the keep-alive, due within 3 s while it runs
        play("qn-broadcast-start {\"mac\":\"C4:11:22:33:44:57\",\"modelId\":\"0334\",\"scaleCategory\":124}" + USER,
                "ble-adv C4:11:22:33:44:57 02010618ffffff7c0103340017700000010210112233000000000000", "qn-broadcast-stop");
        // Both sides use the uptime clock; requiring the next task to lie more than 3 s ahead
        // shows that no task due within 3 s is left on the main looper after the stop.
        assertTrue(shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis() > SystemClock.uptimeMillis() + 3000);
    }

    @Test
    public void kitchenScalesGiveWeightWithFlagsWithAndWithoutTheDoubleFunction() throws Exception {
        // The first three adverts come from a plain scale while the double function is off; the
        // same advert from ...61 is then sent with it off and on, and the advert from ...62 names
        // another phone.
        play("qn-food-start false",
                "ble-adv C4:11:22:33:44:60 0201060effffff7b010a010009c903000003",
                "ble-adv C4:11:22:33:44:60 0201060effffff7b010a0100007803000005",
                "ble-adv C4:11:22:33:44:60 0201060effffff7b010a0100ffff03000008",
                "ble-adv C4:11:22:33:44:61 02010611ffffff7d010a010009c903000001" + own,
                "qn-food-start true",
                "ble-adv C4:11:22:33:44:61 02010611ffffff7d010a010009c903000001" + own,
                "ble-adv C4:11:22:33:44:62 02010611ffffff7d010a010009c903000001112233",
                "qn-food-stop");
        List<Intent> food = sent(FoodScanManager.BROADCAST_GET_FOOD_DATA);
        // Four readings are expected: three from ...60 and one from ...61, while the advert from
        // ...62 yields an error instead.
        assertEquals(4, food.size());
        assertEquals(0.2505, food.get(0).getDoubleExtra(ScaleBleServiceManager.EXTRA_WEIGHT, 0), 1e-9);
        assertTrue(food.get(0).getBooleanExtra(FoodScanManager.EXTRA_PEEL, false));
        assertTrue(food.get(0).getBooleanExtra(FoodScanManager.EXTRA_STEADY, false));
        assertTrue(food.get(1).getBooleanExtra(FoodScanManager.EXTRA_NEGATIVE, false));
        assertTrue(food.get(2).getBooleanExtra(FoodScanManager.EXTRA_OVERLOAD, false));
        // The default of true makes this fail unless the extra is present and false; the
        // assertTrue checks use a default of false for the same reason.
        assertFalse(food.get(2).getBooleanExtra(FoodScanManager.EXTRA_STEADY, true));
        assertEquals("C4:11:22:33:44:61", food.get(3).getStringExtra(BleProfileService.EXTRA_DEVICE_ADDRESS));
        // Only one state broadcast is expected across the whole run.
        assertEquals("[1]", states().toString());
        assertEquals("C4:11:22:33:44:62", sent(BleProfileService.BROADCAST_ERROR).get(0)
                .getStringExtra(BleProfileService.EXTRA_DEVICE_ADDRESS));
        // After 7d come the MAC of ...61 without colons, this phone's suffix and three more bytes.
        assertTrue(host.output.contains("advertise 7dc41122334461" + own + "000a01"));
    }

    @Test
    public void plainKitchenScaleStillReadsWithTheDoubleFunctionOn() throws Exception {
        // The advert from ...60 is the shorter form with no phone suffix, and it must still be
        // read with the double function on.
        play("qn-food-start true", "ble-adv C4:11:22:33:44:60 0201060effffff7b010a0100303903000001", "qn-food-stop");
        List<Intent> food = sent(FoodScanManager.BROADCAST_GET_FOOD_DATA);
        assertEquals(1, food.size());
        assertEquals(1.2345, food.get(0).getDoubleExtra(ScaleBleServiceManager.EXTRA_WEIGHT, 0), 1e-9);
    }
}
