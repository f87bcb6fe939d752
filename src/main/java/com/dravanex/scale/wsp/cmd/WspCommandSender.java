package com.dravanex.scale.wsp.cmd;

import com.dravanex.scale.measure.ble.ScaleBleDecoder;
import com.dravanex.scale.model.IndicateConfig;
import com.dravanex.scale.wsp.ble.WspBleManager;
import com.dravanex.scale.wsp.model.send.UserInfo;
import com.dravanex.scale.wsp.model.send.VisitUser;

import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.List;

/**
 * Encodes what the app sends a WSP scale and writes it to the scale (WspBleManager.WRITE).
 * <p>
 * Every WSP packet, both ways, is framed as the connected scales' (ScaleBleDecoder): byte 0 the
 * command, byte 1 the length of the whole packet, then the payload, and last a checksum, the low
 * byte of the sum of all bytes before it. Numbers are big-endian (unsigned unless said); weights in
 * 0.01 kg, times in seconds since 1970 (UTC), text in UTF-8. A user slot (index) is 1..8, 170 for
 * the visitor; a key is 1..9999. The scale's packets are in WspDecoderAdapter.
 * <pre>
 * app to scale
 *   30 07 t t t t cs             the time
 *   31 05 k k cs                 register a user with key k; the scale picks the slot
 *   32 06 i k k cs               visit slot i with its key
 *   33 len n i.. cs              delete the users of n slots
 *   34 len n i.. cs              user-defined delete: clear n slots before a registration
 *   35 03 cs                     visitor mode
 *   36 0A i k k g a h al cs      the user info of slot i: gender (1 male), age, height in cm, algorithm
 *   37 03 cs                     leave the current user (the screen goes off)
 *   38 06 i w w cs               set slot i's latest record to weight w
 *   39 0D v v o o o o o o o o cs start an update to firmware version v (o: the update's 8-byte tag)
 *   3A 03 cs                     read the user's weight
 *   3B 03 cs                     read the body composition
 *   3C 03 cs                     read the serial number
 *   3D 0B x x x x y y y y cs     location: longitude x, latitude y, signed, in 0.0001 degrees
 *   3E len i n id.. cs           the user id of slot i, n bytes
 *   3F 07 i s f f cs             what slot i (0: every user) shows: s 1 the user's name, f indicator bits
 *   40 03 cs                     answer to the scale's user-info request
 *   41 03 cs                     answer to the scale's sync complete
 *   42 04 u cs                   unit: 0 kg, 1 lb, 2 jin, 3 st
 *   43 len f text.. cs           Wi-Fi setup, one field each: f 1 network, 2 password, 3 data server,
 *                                4 update server, 5 encryption key
 * </pre>
 */
public class WspCommandSender {

    private final WspBleManager bleManager;

    public WspCommandSender(WspBleManager bleManager) {
        this.bleManager = bleManager;
    }

    public void syncTime(Date date) {
        // Seconds are sent as 32 bits, high byte first. For example, 1,700,000,000 = 0x6553F100
        // goes out as 65 53 F1 00.
        long seconds = date.getTime() / 1000;
        write(packet(0x30, (int) (seconds >> 24), (int) (seconds >> 16), (int) (seconds >> 8), (int) seconds));
    }

    public void registerUser(int userKey) {
        // A key of 1..9999 fits in two bytes. For example, 1234 = 0x04D2 goes out as 04 D2.
        write(packet(0x31, userKey >> 8, userKey));
    }

    public void visitUser(int userIndex, int userKey) {
        write(packet(0x32, userIndex, userKey >> 8, userKey));
    }

    public void deleteUsers(List<VisitUser> users) {
        write(packet(0x33, indexes(users)));
    }

    public void userDefinedDelete(List<VisitUser> users) {
        write(packet(0x34, indexes(users)));
    }

    public void setVisitorMode() {
        write(packet(0x35));
    }

    public void modifyUserInfo(UserInfo info) {
        write(packet(0x36, info.getUserIndex(), info.getUserKey() >> 8, info.getUserKey(), info.getGender(),
                info.getAge(), info.getHeight(), info.getAlgorithm()));
    }

    public void exitCurrentUser() {
        write(packet(0x37));
    }

    public void updateMeasureRecord(int userIndex, double weight) {
        // Rounded rather than cut, so a product landing just under a whole value keeps its last
        // 0.01 kg. For example, 65.4 kg becomes 6540, sent as 19 8C.
        int raw = (int) Math.round(weight * 100);
        write(packet(0x38, userIndex, raw >> 8, raw));
    }

    public void startOta(int version, long other) {
        int[] payload = new int[10];
        payload[0] = version >> 8;
        payload[1] = version;
        for (int i = 0; i < 8; i++) {
            // The tag goes high byte first: i = 0 shifts by 56, i = 7 by 0.
            payload[2 + i] = (int) (other >> (56 - 8 * i));
        }
        write(packet(0x39, payload));
    }

    public void readUserWeight() {
        write(packet(0x3A));
    }

    public void readBodyComposition() {
        write(packet(0x3B));
    }

    public void readSerialNumber() {
        write(packet(0x3C));
    }

    /** The coordinates in decimal degrees (WspUtils.isLatOrLong), longitude first. */
    public void sendLocation(String longitude, String latitude) {
        // parseDouble throws NumberFormatException on text that is not a number. For example,
        // 121.4737 becomes 1214737. Negative values go as two's complement, so -0.0001 is FF FF FF
        // FF.
        int x = (int) Math.round(Double.parseDouble(longitude) * 10000);
        int y = (int) Math.round(Double.parseDouble(latitude) * 10000);
        write(packet(0x3D, x >> 24, x >> 16, x >> 8, x, y >> 24, y >> 16, y >> 8, y));
    }

    /** The user id of that slot; the packet counts its UTF-8 bytes rather than the given length. */
    public void sendUserId(int userIndex, int length, String userId) {
        byte[] id = userId.getBytes(StandardCharsets.UTF_8);
        int[] payload = new int[2 + id.length];
        payload[0] = userIndex;
        // The count is of UTF-8 bytes, so a non-ASCII character counts as two or more.
        payload[1] = id.length;
        for (int i = 0; i < id.length; i++) {
            payload[2 + i] = id[i];
        }
        write(packet(0x3E, payload));
    }

    public void sendIndicateConfig(int userIndex, IndicateConfig config) {
        // The indicator flags take two bytes, high first.
        write(packet(0x3F, userIndex, config.isShowUserName() ? 1 : 0, config.getIndicateFlags() >> 8,
                config.getIndicateFlags()));
    }

    public void replySyncUserInfo() {
        write(packet(0x40));
    }

    public void sendSyncComplete() {
        write(packet(0x41));
    }

    public void sendScaleUnit(int unit) {
        write(packet(0x42, unit));
    }

    /**
     * Written as given, with no length or checksum added.
     */
    public void writeBytes(byte[] bytes) {
        write(bytes);
    }

    /** A Wi-Fi setup field (1..5, see above) with its text; no text sends an empty field. */
    public static byte[] wifiPacket(int field, String text) {
        // With no text the packet is just 43 04 f cs.
        byte[] bytes = text == null ? new byte[0] : text.getBytes(StandardCharsets.UTF_8);
        int[] payload = new int[1 + bytes.length];
        payload[0] = field;
        for (int i = 0; i < bytes.length; i++) {
            payload[1 + i] = bytes[i];
        }
        return packet(0x43, payload);
    }

    /** A packet of that command and payload, with its length and checksum. */
    public static byte[] packet(int command, int... payload) {
        return ScaleBleDecoder.framePacket(command, payload);
    }

    private static int[] indexes(List<VisitUser> users) {
        // n comes first, then n slots. An empty list sends n = 0 and no slots.
        int[] payload = new int[1 + users.size()];
        payload[0] = users.size();
        for (int i = 0; i < users.size(); i++) {
            payload[1 + i] = users.get(i).getUserIndex();
        }
        return payload;
    }

    private void write(byte[] packet) {
        bleManager.writeCharacteristic(packet);
    }
}
