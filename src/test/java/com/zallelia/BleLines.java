/*
 * Script lines that play Bluetooth LE peers for the app through Robolectric's shadows:
 * advertisements, GATT connects with services, notifications and disconnects. ble-adv hands a
 * parsed scan record to the active scans and to the legacy LE scan callbacks. gatt-connect only
 * works after the app has opened a GATT to that address. It builds the services, wraps the app's
 * GATT callback once in PrintingCallback so writes print, and marks the shadow as connected.
 * gatt-notify then looks up the characteristic among those services. uuid/shortUuid and the two
 * hex methods convert between script text and Bluetooth values in both directions.
 */
package com.zallelia;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.robolectric.shadows.ShadowBluetoothLeScanner;

/**
 * The host's Bluetooth LE peers, played through Robolectric's Bluetooth shadows:
 * <ul>
 * <li>{@code ble-adv <address> <hex> [rssi]}: an advertisement from that address, handed to the app's
 * scans whose filters match it and to its LE scan callbacks;</li>
 * <li>{@code gatt-connect <address> <service>:<characteristic>,... ...}: the device the app
 * connected to accepts; it offers those services (16-bit or full UUIDs), each characteristic
 * readable, writable and notifying; from then on each write of the app prints as
 * {@code gatt-write <address> <characteristic> <hex>};</li>
 * <li>{@code gatt-notify <address> <characteristic> <hex>}: a notification of that characteristic;</li>
 * <li>{@code gatt-disconnect <address>}: the device drops the connection.</li>
 * </ul>
 */
final class BleLines {
    /**
     * The fixed tail of the Bluetooth base UUID; uuid pads a 4-digit id into it, and shortUuid
     * strips it back off.
     */
    private static final String BASE_UUID = "-0000-1000-8000-00805f9b34fb";
    /**
     * The standard Client Characteristic Configuration descriptor, which a client writes to turn
     * notifications on. Each characteristic gets one, so the app's descriptor write has a target
     * and shows up as a gatt-write line.
     */
    private static final UUID CLIENT_CONFIG = uuid("2902");

    private BleLines() {
    }

    static void register(Map<String, AppHost.Line> lines) {
        lines.put("ble-adv", BleLines::advertise);
        lines.put("gatt-connect", BleLines::connect);
        lines.put("gatt-notify", BleLines::notify);
        lines.put("gatt-disconnect", (host, args) -> shadowOf(device(args.trim()))
                .simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED));
    }

    private static void advertise(AppHost host, String args) {
        String[] words = args.trim().split("\\s+");
        BluetoothDevice device = device(words[0]);
        byte[] bytes = hex(words[1]);
        // The RSSI defaults to -60 when the line gives none.
        int rssi = words.length > 2 ? Integer.parseInt(words[2]) : -60;
        ScanRecord record = ScanRecord.parseFromBytes(bytes);
        // Copies the advertised name onto the shadow device, so the app can read it from the
        // device as well as from the record.
        if (record.getDeviceName() != null) {
            shadowOf(device).setName(record.getDeviceName());
        }
        ScanResult result = new ScanResult(device, record, rssi, SystemClock.elapsedRealtimeNanos());
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Iterates over a copy, so a callback that stops or starts a scan does not change the list
        // mid-loop. Scans without a callback are skipped.
        for (ShadowBluetoothLeScanner.ScanParams scan :
                new ArrayList<>(shadowOf(adapter.getBluetoothLeScanner()).getActiveScans())) {
            if (scan.scanCallback() != null && matches(scan.scanFilters(), result)) {
                scan.scanCallback().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
            }
        }
        // Legacy LE scan callbacks receive the raw bytes with no filtering at all.
        for (BluetoothAdapter.LeScanCallback callback : new ArrayList<>(shadowOf(adapter).getLeScanCallbacks())) {
            callback.onLeScan(device, rssi, bytes);
        }
    }

    /**
     * A scan with no filters takes every result; otherwise one matching filter is enough.
     */
    private static boolean matches(List<ScanFilter> filters, ScanResult result) {
        if (filters == null || filters.isEmpty()) {
            return true;
        }
        for (ScanFilter filter : filters) {
            if (filter.matches(result)) {
                return true;
            }
        }
        return false;
    }

    private static void connect(AppHost host, String args) {
        String[] words = args.trim().split("\\s+");
        BluetoothDevice device = device(words[0]);
        // Lists the GATTs the app opened to this device; if there are none, the line prints a
        // notice and changes nothing.
        List<BluetoothGatt> gatts = shadowOf(device).getBluetoothGatts();
        if (gatts.isEmpty()) {
            host.print("gatt " + words[0] + " not connected by the app");
            return;
        }
        for (BluetoothGatt gatt : gatts) {
            // Each word after the address is one service and its characteristics, for example
            // 180d:2a37,2a38, which gives service 180d with two characteristics.
            for (int i = 1; i < words.length; i++) {
                String[] parts = words[i].split(":");
                BluetoothGattService service = new BluetoothGattService(uuid(parts[0]),
                        BluetoothGattService.SERVICE_TYPE_PRIMARY);
                for (String characteristicUuid : parts[1].split(",")) {
                    BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(
                            uuid(characteristicUuid),
                            BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE
                                    | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE
                                    | BluetoothGattCharacteristic.PROPERTY_NOTIFY
                                    | BluetoothGattCharacteristic.PROPERTY_INDICATE,
                            BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
                    characteristic.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG,
                            BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
                    service.addCharacteristic(characteristic);
                    // Lets the shadow accept the app's request to enable notification on each
                    // characteristic.
                    shadowOf(gatt).allowCharacteristicNotification(characteristic);
                }
                shadowOf(gatt).addDiscoverableService(service);
            }
            // Wraps the callback only once per GATT, so a second gatt-connect does not nest
            // wrappers and print each write twice.
            if (!(shadowOf(gatt).getGattCallback() instanceof PrintingCallback)) {
                shadowOf(gatt).setGattCallback(new PrintingCallback(host, words[0], shadowOf(gatt).getGattCallback()));
            }
            // Connected in the shadow too, so that the app's own disconnect is answered.
            shadowOf(gatt).notifyConnection(device.getAddress());
        }
    }

    private static void notify(AppHost host, String args) {
        String[] words = args.trim().split("\\s+");
        byte[] value = hex(words[2]);
        // Notifies every GATT to the device and every service holding that characteristic. The
        // value is set first, so callbacks that read it from the characteristic see the new bytes.
        for (BluetoothGatt gatt : shadowOf(device(words[0])).getBluetoothGatts()) {
            for (BluetoothGattService service : gatt.getServices()) {
                BluetoothGattCharacteristic characteristic = service.getCharacteristic(uuid(words[1]));
                if (characteristic != null) {
                    characteristic.setValue(value);
                    shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, characteristic, value);
                }
            }
        }
    }

    private static BluetoothDevice device(String address) {
        // Upper-cases the address, so a script may write it in either case.
        return BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address.toUpperCase(Locale.ROOT));
    }

    /** A 16-bit UUID in Bluetooth's base UUID, or a full one. */
    static UUID uuid(String text) {
        // For example, 2a37 becomes 00002a37-0000-1000-8000-00805f9b34fb; any other length must
        // already be a full UUID.
        return UUID.fromString(text.length() == 4 ? "0000" + text + BASE_UUID : text);
    }

    static String shortUuid(UUID uuid) {
        String text = uuid.toString();
        // The reverse of uuid: a base UUID prints as its 4 digits, and any other UUID prints in
        // full.
        return text.startsWith("0000") && text.endsWith(BASE_UUID) ? text.substring(4, 8) : text;
    }

    static byte[] hex(String text) {
        // Reads two hex digits per byte, so aa01 gives two bytes; an odd trailing digit is
        // dropped.
        byte[] bytes = new byte[text.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(text.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    static String hex(byte[] bytes) {
        StringBuilder text = new StringBuilder();
        // A null value prints as an empty string.
        for (byte b : bytes == null ? new byte[0] : bytes) {
            // Formats each byte as two lowercase digits; a negative byte such as -1 prints as ff.
            text.append(String.format("%02x", b));
        }
        return text.toString();
    }

    /** Hands every GATT event on to the app's callback and prints what the app writes. */
    private static final class PrintingCallback extends BluetoothGattCallback {
        private final AppHost host;
        private final String address;
        /**
         * The app's own callback, which receives every event after any printing.
         */
        private final BluetoothGattCallback app;

        PrintingCallback(AppHost host, String address, BluetoothGattCallback app) {
            this.host = host;
            this.address = address;
            this.app = app;
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            host.print("gatt-write " + address + " " + shortUuid(characteristic.getUuid()) + " "
                    + hex(characteristic.getValue()));
            app.onCharacteristicWrite(gatt, characteristic, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            // Prints characteristic/descriptor, for example 2a37/2902, followed by the value
            // written.
            host.print("gatt-write " + address + " " + shortUuid(descriptor.getCharacteristic().getUuid()) + "/"
                    + shortUuid(descriptor.getUuid()) + " " + hex(descriptor.getValue()));
            app.onDescriptorWrite(gatt, descriptor, status);
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // The remaining overrides only pass their event on, so the app sees the same calls it
            // would without the wrapper.
            app.onConnectionStateChange(gatt, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            app.onServicesDiscovered(gatt, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            app.onCharacteristicRead(gatt, characteristic, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic,
                byte[] value, int status) {
            app.onCharacteristicRead(gatt, characteristic, value, status);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            app.onCharacteristicChanged(gatt, characteristic);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic,
                byte[] value) {
            app.onCharacteristicChanged(gatt, characteristic, value);
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            app.onMtuChanged(gatt, mtu, status);
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            app.onReadRemoteRssi(gatt, rssi, status);
        }
    }
}
