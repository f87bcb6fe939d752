/*
 * Feeds QNBleDevice.buildDevice hand-built advertisements and checks how the model table decides
 * which are recognised. setUp fills the table with two models and connectOther off, and tearDown
 * resets it, because the table is static and other tests share it. Recognised devices take their
 * name and model type from the table, and their device type and capability flags from the
 * manufacturer bytes.
 */
package com.qn.device.out;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import com.qn.device.model.FileData;
import com.qn.device.util.ScaleModelTable;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Device recognition from advertisements, with the model table as a verified config file fills it.
 */
@RunWith(RobolectricTestRunner.class)
public class QNBleDeviceRecognitionTest {

    private final BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("C4:11:22:33:44:55");

    /** An advertisement: the local name, then manufacturer data under company id 0xFFFF. */
    static byte[] advertisement(String name, int... data) {
        // One structure is a length byte that counts the type byte, then 0x09 and the name; the
        // next is length data+3, type 0xFF, company id bytes 0xFF 0xFF, then the data. For
        // example, "QN-KS" starts 6, 0x09, then its five bytes. Names must be ASCII, since the
        // length counts characters.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(name.length() + 1);
        out.write(0x09);
        out.write(name.getBytes(), 0, name.length());
        out.write(data.length + 3);
        out.write(0xFF);
        out.write(0xFF);
        out.write(0xFF);
        for (int b : data) {
            out.write(b);
        }
        return out.toByteArray();
    }

    static void fillTable(int connectOther) {
        // Only connectOther varies between tests; the two ModelInfo entries map model ids 0334 and
        // 0101 to names and model types.
        FileData fileData = new FileData();
        fileData.setAppId("app");
        fileData.setConnectOther(connectOther);
        fileData.setModels(Arrays.asList(new FileData.ModelInfo("0334", "CS20A", 2),
                new FileData.ModelInfo("0101", "QS1", 4)));
        ScaleModelTable.update(fileData);
    }

    @Before
    public void setUp() {
        // Tests start with connectOther at 0, so devices the table does not list are refused.
        fillTable(0);
    }

    @After
    public void tearDown() {
        ScaleModelTable.update(new FileData());
    }

    private QNBleDevice build(byte[] record) {
        return new QNBleDevice().buildDevice(device, -60, record);
    }

    @Test
    public void knownModelBecomesDeviceWithTableNameAndTypeFlags() {
        // Model bytes 0x03 0x34 give model id 0334, which the table names CS20A with model type 2;
        // first byte 130 is expected to give device type 100 with Wi-Fi and screen-on flags.
        QNBleDevice wifi = build(advertisement("QN-Scale", 130, 0x01, 0x03, 0x34));
        assertEquals("C4:11:22:33:44:55", wifi.getMac());
        assertEquals("0334", wifi.getModeId());
        assertEquals("CS20A", wifi.getName());
        assertEquals(2, wifi.getModelType());
        assertEquals("QN-Scale", wifi.getBluetoothName());
        assertEquals(-60, wifi.getRssi());
        assertEquals(100, wifi.getDeviceType());
        assertTrue(wifi.isSupportWifi());
        assertTrue(wifi.isScreenOn());

        // First byte 123 is expected to give device type 130 with the screen flag off.
        QNBleDevice kitchen = build(advertisement("QN-KS", 123, 0x00, 0x03, 0x34));
        assertEquals(130, kitchen.getDeviceType());
        assertFalse(kitchen.isScreenOn());
        assertTrue(build(advertisement("QN-Scale", 124, 0, 0x01, 0x01)).isSupportSpecial());
        assertTrue(build(advertisement("QN-Scale", 121, 0, 0x03, 0x34)).isBroadcast());
    }

    @Test
    public void wspCountsAndFlagsComeFromTheAdvertisement() {
        // The WSP advertisement has one byte after the model; the expected counts are 8 users with
        // 3 registered, and a different trailing byte with a zero second byte still gives 8 users.
        QNBleDevice wsp = build(advertisement("QN-Scale", 131, 0x06, 0x03, 0x34, 0x83));
        assertEquals(140, wsp.getDeviceType());
        assertEquals(8, wsp.getMaxUserNum());
        assertEquals(3, wsp.getRegisteredUserNum());
        assertTrue(wsp.isSupportBow());
        assertTrue(wsp.isSupportEightElectrodes());
        assertEquals(8, build(advertisement("QN-Scale", 131, 0, 0x03, 0x34, 0x02)).getMaxUserNum());
    }

    @Test
    public void unknownNameOrModelIsRefusedUnlessTableAllowsOtherDevices() {
        // Refused with connectOther at 0: an unlisted model, a name other than QN-Scale, an
        // unexpected first data byte, and a record whose name length runs past the bytes present.
        assertNull(build(advertisement("QN-Scale", 100, 0, 0x09, 0x99)));
        assertNull(build(advertisement("Other", 100, 0, 0x03, 0x34)));
        assertNull(build(advertisement("QN-Scale", 7, 0, 0x03, 0x34)));
        assertNull(build(new byte[]{5, 0x09, 'Q'}));

        // With connectOther 1, an unknown name and model are accepted, named Scale, with model id
        // 0999 built from bytes 0x09 0x99.
        fillTable(1);
        QNBleDevice other = build(advertisement("Other", 100, 0, 0x09, 0x99));
        assertEquals("Scale", other.getName());
        assertEquals("0999", other.getModeId());
    }

    @Test
    public void heightAndHealthScalesAreRecognisedByName() {
        // For the QN-HS name, the first two data bytes form model id 120A, not the 0x03 0x34 that
        // follow.
        QNBleDevice height = build(advertisement("QN-HS", 0x12, 0x0A, 0x03, 0x34, 0, 0, 0, 0, 0, 0, 0, 0));
        assertEquals(160, height.getDeviceType());
        assertEquals("120A", height.getModeId());
        assertTrue(height.isSupportWifi());

        fillTable(1);
        // Once connectOther is 1, a name with no manufacturer data still becomes a device, given
        // model 0334 and its table name.
        QNBleDevice health = build(advertisement("Health Scale"));
        assertEquals("0334", health.getModeId());
        assertEquals("CS20A", health.getName());
        assertTrue(health.isHealthScale());
    }
}
