package com.dravanex.scale.measure.ble;

import android.os.Parcel;

import com.dravanex.qnble.utils.QNLogUtils;
import com.dravanex.scale.decoder.MeasureCallback;
import com.dravanex.scale.decoder.MeasureDecoder;
import com.dravanex.scale.model.BleScale;
import com.dravanex.scale.model.BleUser;
import com.dravanex.scale.model.ScaleMeasuredBean;
import com.dravanex.scale.utils.ConvertUtils;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

/**
 * The protocol of the SDK's connected scales (body-fat scales and the height-and-weight machine):
 * decodes their notifications and encodes what the app writes to them.
 * <p>
 * GATT: service FFE0; the scale notifies on FFE1, the app writes to FFE3.
 * <p>
 * Every packet: byte 0 the command, byte 1 the length of the whole packet, then the payload, and
 * last a checksum, the low byte of the sum of all bytes before it. Numbers are big-endian unsigned;
 * weights in 0.01 kg, resistances in ohms, heights in 0.1 cm, times in seconds since 1970 (UTC).
 * <pre>
 * scale to app
 *   10 0A st w w r r R R cs           reading: st 0 moving weight, 1 steady weight while the
 *                                     resistance is measured, 2 done (r 50 kHz, R 500 kHz)
 *   12 0C st w w r r R R h h cs       the height machine's reading, with the height
 *   14 0F n i w w r r R R t t t t cs  stored record i of n (1..n), measured at t
 *   16 04 b cs                        battery, percent
 * app to scale, once notifications are on
 *   20 07 t t t t cs                  the phone's time
 *   21 04 u cs                        display unit (BleScaleConfig: 0 kg, 1 lb, 2 jin, 8 st)
 *   22 06 g a h cs                    the user: gender (1 male, 0 female), age, height in cm
 *   23 n s.. 00 p.. cs                a Wi-Fi scale's network: SSID, a zero byte, password (UTF-8)
 * </pre>
 * Packets of another length, with a wrong checksum or of an unknown command are ignored.
 */
public class ScaleBleDecoder extends MeasureDecoder {

    /**
     * These three UUIDs are what BleManager is built with. decodeData does not check the service
     * UUID it is given.
     */
    public static final UUID SERVICE = uuid16(0xFFE0);
    public static final UUID NOTIFY = uuid16(0xFFE1);
    public static final UUID WRITE = uuid16(0xFFE3);

    private static final String TAG = "ScaleBleDecoder";

    /** A MeasureCallback that also takes the scale's battery level. */
    public interface Callback extends MeasureCallback {
        void onGetElectric(int percent);
    }

    private final List<ScaleMeasuredBean> storedRecords = new ArrayList<>();
    private int lastState = -1;

    public ScaleBleDecoder(BleScale scale, BleUser user, Callback callback) {
        super(scale, user, callback);
    }

    /** A 16-bit UUID in Bluetooth's base UUID. */
    public static UUID uuid16(int shortUuid) {
        // For example, 0xFFE1 gives 0000ffe1-0000-1000-8000-00805f9b34fb.
        return UUID.fromString(String.format("%08x-0000-1000-8000-00805f9b34fb", shortUuid));
    }

    /** A packet of this frame (command, length, payload, checksum), which the WSP scales use too. */
    public static byte[] framePacket(int command, int... payload) {
        return packet(command, payload);
    }

    /** The checksum a packet of this frame ends with. */
    public static byte frameChecksum(byte[] packet) {
        return checksum(packet);
    }

    @Override
    public void decodeData(UUID serviceUUid, byte[] data) {
        // Byte 1 must equal the packet length and the last byte must be the checksum. For example,
        // in 16 04 50 6A, 0x16 + 0x04 + 0x50 = 0x6A. Null packets, packets under three bytes and
        // mismatches are logged and dropped.
        if (data == null || data.length < 3 || (data[1] & 0xFF) != data.length
                || data[data.length - 1] != checksum(data)) {
            QNLogUtils.logAndWrite(TAG, "ignored: " + QNLogUtils.byte2hex(data));
            return;
        }
        int command = data[0] & 0xFF;
        // Each command is also tied to its exact length, so a well-framed packet of the wrong size
        // never makes u16 read past the end.
        if (command == 0x10 && data.length == 10) {
            // Weights come in 0.01 kg: 0x1B 0x58 is 7000, which gives 70.00 kg. A height of 0
            // means there is none, so the user's own height is kept.
            onReading(data[2], decodeWeight(u16(data, 3), 100.0), u16(data, 5), u16(data, 7), 0);
        } else if (command == 0x12 && data.length == 12) {
            // Height comes in 0.1 cm: 1755 gives 175.5, which is rounded to 176 cm for the user.
            onReading(data[2], decodeWeight(u16(data, 3), 100.0), u16(data, 5), u16(data, 7), u16(data, 9) / 10.0);
        } else if (command == 0x14 && data.length == 15) {
            // The time is four big-endian bytes of seconds. The shift is done on a long, so the
            // top bit stays positive before the *1000 to milliseconds.
            onStoredRecord(data[2] & 0xFF, data[3] & 0xFF, decodeWeight(u16(data, 4), 100.0), u16(data, 6), u16(data, 8),
                    new Date(((long) u16(data, 10) << 16 | u16(data, 12)) * 1000));
        } else if (command == 0x16 && data.length == 4) {
            ((Callback) mCallback).onGetElectric(data[2] & 0xFF);
        } else {
            QNLogUtils.logAndWrite(TAG, "unknown packet: " + QNLogUtils.byte2hex(data));
        }
    }

    /**
     * A moving or steady weight goes out as a real-time weight; the first "done" reading of a
     * weighing goes out with its body composition, computed with the measured height when there
     * is one.
     */
    private void onReading(int state, double weight, int resistance50, int resistance500, double height) {
        // States outside 0..2 return before lastState is touched, so they neither fire a state
        // change nor reset the done guard.
        if (state < 0 || state > 2) {
            return;
        }
        // lastState starts at -1, so the first valid reading of a session always fires a state
        // change.
        int previous = lastState;
        lastState = state;
        if (state != previous) {
            // Maps packet states to MeasureCallback's states: 0 to 6, 1 to 7, 2 to 9.
            changeMeasureState(state == 0 ? 6 : state == 1 ? 7 : 9);
        }
        if (state < 2) {
            mCallback.onGetRealTimeWeight(weight, 0);
        } else if (previous != 2) {
            BleUser user = mUser;
            if (height > 0) {
                // A copy keeps the measured height out of mUser, so later weighings and stored
                // records still use the user's own height.
                user = copy(mUser);
                user.setHeight((int) Math.round(height));
            }
            mCallback.onGetData(buildBean(buildData(weight, new Date(), resistance50, resistance500, true), user));
        }
    }

    /** Records come one by one; the last one hands on the whole batch. */
    private void onStoredRecord(int total, int index, double weight, int resistance50, int resistance500, Date time) {
        // Index 1 starts a new batch and drops any half-received batch left over.
        if (index == 1) {
            storedRecords.clear();
        }
        storedRecords.add(buildBean(buildData(weight, time, resistance50, resistance500, true), mUser));
        // >= rather than ==, so a batch still ends if index goes past total. A total of 0 hands on
        // each record as a batch of its own.
        if (index >= total) {
            // A copy is handed on because the list is cleared right after.
            mCallback.onGetStoreData(new ArrayList<>(storedRecords));
            storedRecords.clear();
        }
    }

    public static byte[] timePacket(Date date) {
        // Whole seconds go out as four big-endian bytes. packet keeps only the low byte of each
        // int, so 0x12345678 gives 12 34 56 78.
        long seconds = date.getTime() / 1000;
        return packet(0x20, (int) (seconds >> 24), (int) (seconds >> 16), (int) (seconds >> 8), (int) seconds);
    }

    public static byte[] unitPacket(int unit) {
        return packet(0x21, unit);
    }

    public static byte[] userPacket(BleUser user) {
        return packet(0x22, user.getGender(), user.getAge(), user.getHeight());
    }

    public static byte[] wifiPacket(String ssid, String pwd) {
        // A null password is sent as empty: the SSID, the zero byte, and nothing after it.
        byte[] text = (ssid + '\0' + (pwd == null ? "" : pwd)).getBytes(StandardCharsets.UTF_8);
        int[] payload = new int[text.length];
        for (int i = 0; i < text.length; i++) {
            // UTF-8 bytes above 0x7F become negative ints here. packet casts them back to the same
            // byte.
            payload[i] = text[i];
        }
        return packet(0x23, payload);
    }

    private static byte[] packet(int command, int... payload) {
        // There are three bytes besides the payload: command, length and checksum. The length
        // counts the whole packet, so one payload byte gives 04.
        byte[] packet = new byte[payload.length + 3];
        packet[0] = (byte) command;
        packet[1] = (byte) packet.length;
        for (int i = 0; i < payload.length; i++) {
            packet[i + 2] = (byte) payload[i];
        }
        // The checksum is written last, over the bytes already in place; its own slot is not
        // summed.
        packet[packet.length - 1] = checksum(packet);
        return packet;
    }

    /** The low byte of the sum of all bytes but the last. */
    private static byte checksum(byte[] packet) {
        int sum = 0;
        for (int i = 0; i < packet.length - 1; i++) {
            // Bytes are added unsigned and only the low 8 bits are kept. For example, 0x21 + 0x04
            // + 0x01 = 0x26.
            sum += packet[i] & 0xFF;
        }
        return (byte) sum;
    }

    private static int u16(byte[] data, int offset) {
        return ConvertUtils.bytes2Int(data[offset], data[offset + 1]);
    }

    private static BleUser copy(BleUser user) {
        // This builds a new BleUser from the Parcelable form. The data position must be reset to 0
        // before reading back.
        Parcel parcel = Parcel.obtain();
        user.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        BleUser copy = BleUser.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        return copy;
    }
}
