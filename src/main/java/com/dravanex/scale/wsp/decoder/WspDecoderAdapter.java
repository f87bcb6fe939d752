package com.dravanex.scale.wsp.decoder;

import android.bluetooth.BluetoothGattCharacteristic;

import com.dravanex.qnble.utils.QNLogUtils;
import com.dravanex.scale.decoder.MeasureDecoder;
import com.dravanex.scale.measure.ble.ScaleBleDecoder;
import com.dravanex.scale.model.BleScale;
import com.dravanex.scale.model.BleUser;
import com.dravanex.scale.model.ScaleMeasuredBean;
import com.dravanex.scale.model.WSPWiFIInfo;
import com.dravanex.scale.utils.ConvertUtils;
import com.dravanex.scale.wsp.cmd.WspCommandSender;
import com.dravanex.scale.wsp.model.recieve.UserDefinedDeleteResult;
import com.dravanex.scale.wsp.model.recieve.UserRegisterResult;
import com.dravanex.scale.wsp.model.recieve.UserVisitResult;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.UUID;

/**
 * Decodes a WSP scale's notifications (WspBleManager.NOTIFY) for one connection and reports them to
 * its ScaleWspCallback. The packet frame and the app's packets are in WspCommandSender.
 * <pre>
 * scale to app
 *   80 08 s w w n n cs                 live weight of weighing n: s 0 moving, 1 settled
 *   81 0E i w w r r R R t t t t cs     a weighing's result for slot i (170: a visitor): weight,
 *                                      resistance at 50 and 500 kHz in ohms, time
 *   82 10 n k i w w r r R R t t t t cs record k of n the scale kept while the phone was away
 *   83 05 s i cs                       registration: s 0 done, in slot i
 *   84 05 s i cs                       visit of slot i: s 0 done, else no such user or wrong key
 *   85 04 s cs                         delete: s 0 done
 *   86 04 s cs                         user-defined delete: s 0 done
 *   87 04 f cs                         the scale asks for the user's info: f 1 it keeps it in sync
 *   88 03 cs                           the user info sync is complete
 *   89 03 cs                           the scale asks for the user to be synced again
 *   8A 03 cs                           the scale has joined the Wi-Fi network
 *   8B len sn.. cs                     the serial number
 *   8C 04 s cs                         location stored: s 0 done
 *   8D 05 c c cs                       an error code
 *   8E 04 f cs                         state flag
 *   8F 04 s cs                         latest record updated: s 0 done
 *   90 len text.. cs                   a message
 * </pre>
 * Packets with a wrong length or checksum, or of another command, are ignored.
 */
public class WspDecoderAdapter extends MeasureDecoder {

    private static final String TAG = "WspDecoderAdapter";
    /** The visitor's slot. */
    private static final int VISITOR_INDEX = 170;
    /** The packets' lengths by command, 0 for text of any length. */
    private static final int[] LENGTHS = {8, 14, 16, 5, 5, 4, 4, 4, 3, 3, 3, 0, 4, 5, 4, 4, 0};

    private final ScaleWspCallback callback;
    /** Stored records of a batch not yet handed on. */
    private final List<ScaleMeasuredBean> measuredList = new ArrayList<>();
    private boolean weighing;
    private int unreadBagCount;

    public WspDecoderAdapter(BleScale scale, BleUser user, ScaleWspCallback callback) {
        super(scale, user, callback);
        this.callback = callback;
    }

    /** Decodes a notification; unreadBagCount notifications wait behind it. */
    public void decode(BluetoothGattCharacteristic characteristic, int unreadBagCount) {
        // Kept for the decodeData call that follows; onLiveWeight reads it.
        this.unreadBagCount = unreadBagCount;
        decodeData(characteristic.getService().getUuid(), characteristic.getValue());
    }

    /** The stored records of a batch that has not come whole yet. */
    public List<ScaleMeasuredBean> getMeasuredList() {
        return measuredList;
    }

    /** Sends the Wi-Fi setup, one field a packet. */
    public void sendWIFIInfo(WSPWiFIInfo info) {
        // The order is fixed: each field's number is its position here plus one.
        String[] fields = {info.getWifiName(), info.getWifiPassword(), info.getServerUrl(), info.getFotaUrl(),
                info.getEncryptionKey()};
        for (int i = 0; i < fields.length; i++) {
            callback.sendBytes(WspCommandSender.wifiPacket(i + 1, fields[i]));
        }
    }

    @Override
    public void decodeData(UUID serviceUUid, byte[] data) {
        // Under 3 bytes cannot hold a command, length and checksum. A command below 0x80 comes out
        // negative, and -1 marks it ignored as well.
        int command = data.length < 3 ? -1 : (data[0] & 0xFF) - 0x80;
        // The length byte must equal the real length. Commands from 0x91 on fall outside LENGTHS
        // and are ignored.
        if (command < 0 || command >= LENGTHS.length || (data[1] & 0xFF) != data.length
                || (LENGTHS[command] != 0 && LENGTHS[command] != data.length)
                || data[data.length - 1] != ScaleBleDecoder.frameChecksum(data)) {
            QNLogUtils.logAndWrite(TAG, "ignored: " + QNLogUtils.byte2hex(data));
            return;
        }
        // Both are read from byte 2 of every packet, but each case uses only what its packet
        // defines. In 3-byte packets, byte 2 is the checksum.
        boolean ok = (data[2] & 0xFF) == 0;
        boolean flag = (data[2] & 0xFF) == 1;
        switch (command + 0x80) {
            case 0x80:
                // For example, 80 08 01 1B 58 00 05 cs is a settled 70.00 kg (0x1B58 = 7000) in
                // weighing 5.
                onLiveWeight(flag, decodeWeight(u16(data, 3), 100.0), u16(data, 5));
                break;
            case 0x81:
                onResult(data[2] & 0xFF, record(data, 3));
                break;
            case 0x82:
                onStoredRecord(data[2] & 0xFF, data[3] & 0xFF, record(data, 5));
                break;
            case 0x83:
                if (ok) {
                    // Only a successful registration stores the slot, so a failed one leaves the
                    // user's index as it was.
                    mUser.setUserIndex(data[3] & 0xFF);
                }
                callback.onUserRegisterResult(new UserRegisterResult(ok, data[3] & 0xFF, mUser.getUserKey()));
                break;
            case 0x84:
                callback.onUserVisitResult(new UserVisitResult(ok, data[3] & 0xFF));
                break;
            case 0x85:
                callback.onUserDeleteResult(ok);
                break;
            case 0x86:
                callback.onUserDefinedDeleteResult(new UserDefinedDeleteResult(ok));
                break;
            case 0x87:
                callback.setSyncFlag(flag);
                callback.onSyncUserInfo();
                break;
            case 0x88:
                callback.onSyncComplete();
                break;
            case 0x89:
                callback.onUserSyncRequest();
                break;
            case 0x8A:
                callback.onWifiReady();
                break;
            case 0x8B:
                callback.onGetSerialNumber(text(data));
                break;
            case 0x8C:
                callback.onLocationResult(ok);
                break;
            case 0x8D:
                // The code takes bytes 2 and 3.
                callback.onCheckException(u16(data, 2));
                break;
            case 0x8E:
                callback.onStateFlag(flag);
                break;
            case 0x8F:
                callback.onFlagUpdate(ok);
                break;
            default:
                // After the checks above, only 0x90 reaches here.
                callback.onInfoMessage(text(data));
                break;
        }
    }

    /**
     * The first weight of a weighing starts it; a moving weight is passed on only when no newer
     * packet waits behind it; a settled one means the resistance is measured next.
     */
    private void onLiveWeight(boolean settled, double weight, int weighingNumber) {
        // weighing is cleared only by a result, so onMeasureStart fires once per weighing,
        // whatever the live packets' order.
        if (!weighing) {
            weighing = true;
            callback.onMeasureStart();
        }
        if (settled) {
            changeMeasureState(7);
            callback.onStableWeight(weight, true, weighingNumber);
        } else if (unreadBagCount == 0) {
            callback.onGetRealTimeWeight(weight, 0);
        }
    }

    /** A weighing is done: a visitor's weight, or the user's reading with its body composition. */
    private void onResult(int userIndex, ScaleMeasuredBean bean) {
        weighing = false;
        changeMeasureState(9);
        // A visitor gets only a weight; no bean is built for the user.
        if (userIndex == VISITOR_INDEX) {
            callback.onVisitorWeight(bean.getData().getWeight());
        } else {
            callback.onGetData(buildBean(bean, mUser));
        }
    }

    /** Records come one by one; the last one hands on the whole batch. */
    private void onStoredRecord(int total, int number, ScaleMeasuredBean bean) {
        // Record 1 starts a fresh batch and drops any batch left unfinished.
        if (number == 1) {
            measuredList.clear();
        }
        measuredList.add(buildBean(bean, mUser));
        // >= so that a number past the total still closes the batch.
        if (number >= total) {
            // A copy is handed on, so clearing the list does not empty the caller's batch.
            callback.onGetStoreData(new ArrayList<>(measuredList));
            measuredList.clear();
        }
    }

    /** Weight, two resistances and time, from that offset on. */
    private ScaleMeasuredBean record(byte[] data, int offset) {
        // Offsets from the given one: weight at 0, the 50 kHz resistance at 2, the 500 kHz at 4,
        // time at 6..9. The time is built in a long so values above 0x7FFFFFFF stay positive, then
        // converted to milliseconds.
        long seconds = (long) u16(data, offset + 6) << 16 | u16(data, offset + 8);
        int resistance50 = u16(data, offset + 2);
        return buildData(decodeWeight(u16(data, offset), 100.0), new Date(seconds * 1000), resistance50,
                u16(data, offset + 4), resistance50 > 0);
    }

    private static String text(byte[] data) {
        // The text lies between the length byte and the checksum.
        return new String(Arrays.copyOfRange(data, 2, data.length - 1), StandardCharsets.UTF_8);
    }

    private static int u16(byte[] data, int offset) {
        return ConvertUtils.bytes2Int(data[offset], data[offset + 1]);
    }
}
