package com.dravanex.scale.other.lefu.ble;

import com.dravanex.qnble.utils.QNLogUtils;
import com.dravanex.scale.decoder.MeasureCallback;
import com.dravanex.scale.decoder.MeasureDecoder;
import com.dravanex.scale.measure.ble.ScaleBleDecoder;
import com.dravanex.scale.model.BleScale;
import com.dravanex.scale.model.BleUser;
import com.dravanex.scale.utils.ConvertUtils;

import java.util.Date;
import java.util.UUID;

/**
 * The Lefu protocol: decodes a Lefu scale's notifications and encodes the user the app writes.
 * <p>
 * GATT: service FFF0; the scale notifies on FFF4, the app writes to FFF1.
 * <p>
 * A packet is a head byte, the payload, and the XOR of all bytes before it. Weights in 0.1 kg,
 * the resistance in ohms, big-endian.
 * <pre>
 * app to scale, once notifications are on
 *   FE g a h u x    the user: gender (1 male, 0 female), age, height in cm, unit (BleScaleConfig)
 * scale to app
 *   CE w w x        moving weight
 *   CF w w r r x    locked weight with its resistance: the weighing is done
 * </pre>
 * Other heads, lengths or a wrong XOR are ignored.
 */
public class LefuDecoder extends MeasureDecoder {

    public static final UUID SERVICE = ScaleBleDecoder.uuid16(0xFFF0);
    public static final UUID NOTIFY = ScaleBleDecoder.uuid16(0xFFF4);
    public static final UUID WRITE = ScaleBleDecoder.uuid16(0xFFF1);

    private boolean done;

    public LefuDecoder(BleScale scale, BleUser user, MeasureCallback callback) {
        super(scale, user, callback);
    }

    @Override
    public void decodeData(UUID serviceUUid, byte[] data) {
        // Under 2 bytes there is no head and checksum. The XOR is checked first, so a corrupt
        // packet never changes the state. For example, CE 02 BC 70 is valid: CE^02^BC = 70.
        if (data == null || data.length < 2 || data[data.length - 1] != xor(data)) {
            QNLogUtils.logAndWrite("LefuDecoder", "ignored: " + QNLogUtils.byte2hex(data));
            return;
        }
        int head = data[0] & 0xFF;
        if (head == 0xCE && data.length == 4) {
            // A moving weight starts a new weighing, so the next locked packet is reported again.
            done = false;
            changeMeasureState(6);
            // Raw 0x02BC = 700 is 70.0 kg.
            mCallback.onGetRealTimeWeight(decodeWeight(ConvertUtils.bytes2Int(data[1], data[2]), 10.0), 0);
        } else if (head == 0xCF && data.length == 6 && !done) {
            done = true;
            changeMeasureState(9);
            double weight = decodeWeight(ConvertUtils.bytes2Int(data[1], data[2]), 10.0);
            int resistance = ConvertUtils.bytes2Int(data[3], data[4]);
            mCallback.onGetData(buildBean(buildData(weight, new Date(), resistance, 0, true), mUser));
        }
    }

    public static byte[] userPacket(BleUser user, int unit) {
        byte[] packet = {(byte) 0xFE, (byte) user.getGender(), (byte) user.getAge(), (byte) user.getHeight(),
                (byte) unit, 0};
        // xor skips the last byte, so the 0 placeholder does not count toward the checksum.
        packet[5] = xor(packet);
        return packet;
    }

    /** The XOR of all bytes but the last. */
    private static byte xor(byte[] packet) {
        byte x = 0;
        for (int i = 0; i < packet.length - 1; i++) {
            x ^= packet[i];
        }
        return x;
    }
}
