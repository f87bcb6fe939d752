package com.qn.device.listener;

/**
 * The app's side of a QNBleProtocolHandler: the app that runs the Bluetooth link to the scale
 * itself hands it in to QNBleApi.buildProtocolHandler.
 */
public interface QNBleProtocolDelegate {
}
