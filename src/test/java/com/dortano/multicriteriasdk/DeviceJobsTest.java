package com.dortano.multicriteriasdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Looper;

import com.dortano.multicriteriasdk.bean.DeviceDetectionData;
import com.dortano.multicriteriasdk.entity.BoothDeviceConnectState;
import com.dortano.multicriteriasdk.entity.SNDevice;
import com.dortano.multicriteriasdk.msg.SN_ReceiveLib;
import com.dortano.multicriteriasdk.msg.sxl.SlxDeviceAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;

/** The device jobs of the multicriteria SDK, with the devices played through Robolectric's Bluetooth. */
@RunWith(RobolectricTestRunner.class)
public class DeviceJobsTest {

    private static final String MAC = "00:11:22:33:44:55";
    private final List<String> readings = new ArrayList<>();
    private ShadowBluetoothSocket peer;

    @Before
    public void connect() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        MulticriteriaSDKManager.initAndAuthentication(app, status -> { });
    }

    @After
    public void close() {
        MulticriteriaSDKManager.finishAll();
    }

    private void start(int type) throws Exception {
        MulticriteriaSDKManager.startConnect(Collections.singletonList(new SNDevice(type, MAC)), new SnCallBack() {
            @Override
            public void onDataComing(SNDevice snDevice, DeviceDetectionData data) {
                readings.add(data.toString());
            }

            @Override
            public void onDeviceStateChange(SNDevice snDevice, BoothDeviceConnectState state) {
            }
        });
        MulticriteriaSDKManager.onResume();
        if (type != SNDevice.TYPE_CARDIO) {
            peer = shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MAC)
                    .createRfcommSocketToServiceRecord(UUID.randomUUID()));
        }
    }

    /** Sends the device's reply and returns the command the app answers with. */
    private byte[] reply(int... bytes) throws Exception {
        byte[] packet = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            packet[i] = (byte) bytes[i];
        }
        if (packet.length > 0) {
            peer.getInputStreamFeeder().write(packet);
            peer.getInputStreamFeeder().flush();
        }
        byte[] buffer = new byte[64];
        return Arrays.copyOf(buffer, peer.getOutputStreamSink().read(buffer));
    }

    private void awaitReadings(int count) throws InterruptedException {
        for (int i = 0; i < 300 && readings.size() < count; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** A record time: yy MM dd HH mm ss, the given minutes ago. */
    private static int[] time(int minutesAgo) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.MINUTE, -minutesAgo);
        return new int[]{c.get(Calendar.YEAR) - 2000, c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH),
                c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c.get(Calendar.SECOND)};
    }

    private static int[] concat(int[]... parts) {
        return Arrays.stream(parts).flatMapToInt(Arrays::stream).toArray();
    }

    @Test
    public void oximeterCommandChainGivesTheLastSpo2() throws Exception {
        start(SNDevice.TYPE_SPO);
        assertArrayEquals(new byte[]{0x7D, 0x01}, reply());
        assertEquals(0x02, reply(0x7E, 0x01, 0x12, 0x34)[1]);
        assertArrayEquals(new byte[]{0x7D, 0x03}, reply(0x7E, 0x02, 0x00));
        assertArrayEquals(new byte[]{0x7D, 0x04}, reply(concat(new int[]{0x7E, 0x03, 2},
                time(9), new int[]{95, 70}, time(1), new int[]{97, 72})));
        awaitReadings(1);
        assertEquals("{\"snDataSpo\":{\"spo2Result\":\"97\"}}", readings.get(0));
    }

    @Test
    public void earThermometerReportsTheNewestRecentRecordAndDeletesEitherWay() throws Exception {
        start(SNDevice.TYPE_EAR_TEMP);
        assertArrayEquals(new byte[]{0x5A, 0x01}, reply());
        assertEquals(0x02, reply(0xA5, 0x01, 0x00)[1]);
        assertArrayEquals(new byte[]{0x5A, 0x03}, reply(0xA5, 0x02, 0x00));
        assertArrayEquals(new byte[]{0x5A, 0x04}, reply(0xA5, 0x03, 2));
        assertArrayEquals(new byte[]{0x5A, 0x05}, reply(concat(new int[]{0xA5, 0x04, 1}, time(3), new int[]{1, 110})));
        assertArrayEquals(new byte[]{0x5A, 0x05}, reply(concat(new int[]{0xA5, 0x04, 2},
                time(0), new int[]{1, 109}, time(1), new int[]{1, 107})));
        awaitReadings(1);
        assertEquals(1, readings.size());
        assertTrue(readings.get(0), readings.get(0).contains("\"temperature\":\"36.5\""));
    }

    /** A cardio analyser frame: length, two unread bytes, command, 7 head bytes, 10 bytes a group. */
    private static byte[] cardioFrame(int command, int[]... groups) {
        int[] head = {7 + groups.length * 10, 0, 0, command, 0, 1, 1, 1, 1, 1, groups.length};
        int[] frame = concat(head, concat(groups));
        byte[] bytes = new byte[frame.length];
        for (int i = 0; i < frame.length; i++) {
            bytes[i] = (byte) frame[i];
        }
        return bytes;
    }

    /** A result group: item, value bytes, decimals in the high nibble, the form (1 >, 2 <, 3 plain). */
    private static int[] group(int item, int valueH, int valueL, int decimals, int form) {
        return new int[]{item, 0, valueH, valueL, decimals << 4, 0, 0, 0, form << 6, 0};
    }

    @Test
    public void cardioFrameSplitAcrossNotificationsGivesGlucoseAndLipids() throws Exception {
        start(SNDevice.TYPE_CARDIO);
        ShadowBluetoothDevice device = shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MAC));
        BluetoothGatt gatt = device.getBluetoothGatts().get(0);
        BluetoothGattService service = new BluetoothGattService(UUID.fromString("0000ffb0-0000-1000-8000-00805f9b34fb"), 0);
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(
                UUID.fromString("0000ffb2-0000-1000-8000-00805f9b34fb"), BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        characteristic.addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"), 0));
        service.addCharacteristic(characteristic);
        shadowOf(gatt).addDiscoverableService(service);
        shadowOf(gatt).allowCharacteristicNotification(characteristic);
        device.simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        byte[] frame = cardioFrame(0x04, group(0, 1, 77, 1, 1), group(3, 2, 8, 2, 3), group(6, 0, 0, 0, 0));
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, characteristic, Arrays.copyOf(frame, 20));
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, characteristic, Arrays.copyOfRange(frame, 20, frame.length));
        awaitReadings(1);
        assertTrue(readings.get(0), readings.get(0).contains(
                "\"glucose\":\"H\",\"valueChol\":\"5.20\",\"valueCalcLdl\":\"----\""));
    }

    @Test
    public void framesFollowEachOtherAndValuesKeepTheirDecimals() {
        SlxDeviceAdapter adapter = new SlxDeviceAdapter(null, new SNDevice(SNDevice.TYPE_CARDIO, MAC));
        byte[] other = cardioFrame(0x01, group(0, 0, 50, 1, 3));
        byte[] low = cardioFrame(0x0e, group(0, 0, 11, 1, 2));
        assertNull(adapter.decodePacket(null, Arrays.copyOf(other, other.length - 1)));
        byte[] both = new byte[1 + low.length];
        both[0] = other[other.length - 1];
        System.arraycopy(low, 0, both, 1, low.length);
        assertTrue(adapter.decodePacket(null, both).toString().contains("\"glucose\":\"L\""));
        assertEquals("0.07", SN_ReceiveLib.a(0, 7, 2));
        assertEquals("300", SN_ReceiveLib.a(1, 44, 0));
    }
}
