/*
 * Receives the pairing outcome that BroadcastFoodietDoubleDecoder reports for each advertisement
 * frame.
 */
package com.dravanex.scale.decoder.broadcast;

public interface DoubleConnectCallback {
    void onPaired();
    void onOtherDeviceConnected();
}
