/*
 * Builds QNBleBroadcastDevice objects from raw advertisement hex, then checks which give scale
 * data and which accept a unit change. A completed measurement yields QNScaleData for a fixed
 * user, and syncUnit answers through the adapter's LE advertiser, whose last advertising data the
 * shadow keeps for inspection. All callback codes land in one list, checked in order at the end of
 * each test.
 */
package com.qn.device.out;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;

import com.dravanex.qnble.scanner.ScanRecord;
import com.dravanex.qnble.scanner.ScanResult;
import com.dravanex.scale.measure.broadcast.QNAdvertiseManager;
import com.dravanex.scale.model.BaseBroadcastData;
import com.qn.device.constant.CheckStatus;
import com.qn.device.constant.UserGoal;
import com.qn.device.constant.UserShape;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class QNBleBroadcastDeviceTest {
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    private final List<Integer> codes = new ArrayList<>();

    /**
     * Turns the hex pairs into bytes by hand, then lets buildData parse them from a scan result
     * with a fixed MAC and RSSI -50.
     */
    private QNBleBroadcastDevice device(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        QNBleBroadcastDevice device = new QNBleBroadcastDevice();
        device.buildData(RuntimeEnvironment.getApplication(), new ScanResult(adapter.getRemoteDevice("C4:11:22:33:44:55"),
                ScanRecord.parseFromBytes(bytes), -50));
        return device;
    }

    private QNScaleData generate(QNBleBroadcastDevice device) {
        QNUser user = new QNUser().init("u1", 175, "male", new Date(631152000000L), 0, UserShape.SHAPE_NONE,
                UserGoal.GOAL_NONE, 0, 0, 0, null);
        // The callback code goes into the shared list; a refused request gives null, as the
        // incomplete case below shows.
        return device.generateScaleData(user, (code, msg) -> codes.add(code));
    }

    @Test
    public void steadyAdvertisementGivesScaleDataAndUnitsZeroToThreeAreSent() {
        // Switches the shadow adapter on before syncUnit uses its LE advertiser.
        shadowOf(adapter).setEnabled(true);
        QNBleBroadcastDevice device = device("02010614ffffff79010334011b5832010203000000000000");
        assertTrue(device.isComplete());
        assertEquals("0334", device.getModeId());
        assertEquals(1, device.getMeasureCode());
        QNScaleData data = generate(device);
        // Item 1 carries the advertised weight of 70; item 3, the body fat, only has to exceed 10.
        assertEquals(70.0, data.getItem(1).getValue(), 0.001);
        assertTrue(data.getItem(3).getValue() > 10);

        // Units 0 to 3 are expected as bytes 1, 2, 3 and 2 at index 10 of the manufacturer data,
        // so units 1 and 3 send the same byte.
        int[] sent = {1, 2, 3, 2};
        for (int unit = 0; unit <= 3; unit++) {
            device.syncUnit(unit, (code, msg) -> codes.add(code));
            byte[] answer = shadowOf(adapter.getBluetoothLeAdvertiser()).getLastAdvertisingData()
                    .getManufacturerSpecificData().get(QNAdvertiseManager.MANUFACTURER_ID);
            assertEquals(sent[unit], answer[10]);
        }
        // Five zero codes: one from generate and one for each of the four units.
        assertEquals("[0, 0, 0, 0, 0]", codes.toString());
    }

    @Test
    public void incompleteMeasurementUnitOutOfRangeAndForeignPacketsAreRefused() {
        // Four refusals in order: an incomplete measurement, unit 4 out of range, and two
        // advertisements whose devices cannot change units.
        assertNull(generate(device("02010614ffffff790103340013a100010202000000000000")));
        device("02010614ffffff79010334011b5832010203000000000000").syncUnit(4, (code, msg) -> codes.add(code));
        device("02010614ffffff78010334051ac230010201000000000000").syncUnit(1, (code, msg) -> codes.add(code));
        device("02010618ffffff7c0103340017700000010210112233000000000000").syncUnit(1, (code, msg) -> codes.add(code));
        assertEquals("[" + CheckStatus.ERROR_NOCOMPLETE_MEASURE.getCode() + ", " + CheckStatus.ERROR_ILLEGAL_ARGUMENT.getCode()
                + ", " + CheckStatus.ERROR_NOSUPPORT_MODIFY.getCode() + ", " + CheckStatus.ERROR_NOSUPPORT_MODIFY.getCode() + "]",
                codes.toString());
        // buildData gives null when the packet's first byte (123) differs from the requested type
        // (121), and for this five-byte packet even though its type matches.
        assertNull(BaseBroadcastData.buildData(new byte[]{123, 1, 10, 1, 0, 9, -55, 3, 0, 0, 3}, 121));
        assertNull(BaseBroadcastData.buildData(new byte[]{124, 1, 3, 52, 1}, 124));
    }
}
