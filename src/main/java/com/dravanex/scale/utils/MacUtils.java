/*
 * Builds the phone's MAC as colon-separated upper-case hex, trying network interfaces first and
 * the Bluetooth adapter second.
 */
package com.dravanex.scale.utils;

import android.bluetooth.BluetoothAdapter;

import java.net.NetworkInterface;
import java.util.Collections;

public class MacUtils {

    private static final String DEFAULT_MAC = "02:00:00:00:00:00";

    /**
     * 手机的 MAC（AA:BB:CC:DD:EE:FF）：wlan0 网卡的硬件地址，没有时用蓝牙适配器的地址，
     * 都拿不到时为 02:00:00:00:00:00
     */
    public static String getMacFromHardware() {
        try {
            // Any exception while listing interfaces is printed and falls through to the Bluetooth
            // adapter.
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                byte[] address = nif.getHardwareAddress();
                // Only an interface named wlan0 with a 6-byte hardware address is used.
                if (nif.getName().equalsIgnoreCase("wlan0") && address != null && address.length == 6) {
                    StringBuilder sb = new StringBuilder();
                    for (byte b : address) {
                        // %02X prints a negative byte unsigned, so 0xAB gives AB; the colon goes
                        // before every byte but the first.
                        sb.append(sb.length() == 0 ? "" : ":").append(String.format("%02X", b));
                    }
                    return sb.toString();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        String address = adapter == null ? null : adapter.getAddress();
        // Without an adapter or address the default is returned; otherwise the address is
        // upper-cased to match the wlan0 form.
        return address == null ? DEFAULT_MAC : address.toUpperCase();
    }
}
