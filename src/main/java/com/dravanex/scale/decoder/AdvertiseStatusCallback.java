/*
 * A callback for the result of the phone's attempt to start its answering advertisement.
 */
package com.dravanex.scale.decoder;

/**
 * 手机发送回应广播的结果
 */
public interface AdvertiseStatusCallback {
    void onStartSuccess();

    void onStartFailure();
}
