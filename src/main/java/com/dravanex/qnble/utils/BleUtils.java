/*
 * Static checks of the phone's Bluetooth: BLE support, whether the adapter is on, permissions,
 * location providers, and the ability to advertise. All adapter checks go through
 * getBluetoothAdapter, which gives null when there is no Bluetooth service.
 */
package com.dravanex.qnble.utils;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;

import androidx.core.content.ContextCompat;

/**
 * 手机蓝牙能力、权限与定位开关的检查
 */
public class BleUtils {

    /**
     * 手机有 BLE 功能并且有蓝牙适配器
     */
    public static boolean isSupportBLE(Context context) {
        // Both are needed: having the feature without an adapter still counts as unsupported.
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)
                && getBluetoothAdapter(context) != null;
    }

    public static BluetoothAdapter getBluetoothAdapter(Context context) {
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        // Null when the system has no Bluetooth service.
        return manager == null ? null : manager.getAdapter();
    }

    /**
     * 蓝牙是否已打开
     */
    public static boolean isEnable(Context context) {
        BluetoothAdapter adapter = getBluetoothAdapter(context);
        // A missing adapter counts as off.
        return adapter != null && adapter.isEnabled();
    }

    public static boolean hasPermission(Context context, String permission) {
        // Reports only whether the permission is already granted; it never asks for it.
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * 精确或粗略定位权限之一即可
     */
    public static boolean hasLocationPermission(Context context) {
        return hasPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                || hasPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /**
     * GPS 或网络定位之一已打开
     */
    public static boolean isLocationOpen(Context context) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Other providers are not checked, and a missing LocationManager counts as off.
        return manager != null && (manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
    }

    /**
     * 手机能否发送BLE广播（一对一广播秤回应时需要）
     */
    public static boolean isSupportAdvertiser(Context context) {
        BluetoothAdapter adapter = getBluetoothAdapter(context);
        // getBluetoothLeAdvertiser returns null when Bluetooth is off or the hardware cannot
        // advertise.
        return adapter != null && adapter.isEnabled() && adapter.getBluetoothLeAdvertiser() != null;
    }
}
