package com.dravanex.scale.wsp.decoder;

import com.dravanex.scale.decoder.MeasureCallback;
import com.dravanex.scale.wsp.model.recieve.UserDefinedDeleteResult;
import com.dravanex.scale.wsp.model.recieve.UserRegisterResult;
import com.dravanex.scale.wsp.model.recieve.UserVisitResult;

/**
 * What a WspDecoderAdapter reports of a WSP scale's packets, besides the measurements.
 */
public interface ScaleWspCallback extends MeasureCallback {

    /** A text the scale sent. */
    void onInfoMessage(String message);

    /** Bytes the decoder needs written to the scale. */
    void sendBytes(byte[] bytes);

    /**
     * Whether clearing the slots before a registration worked.
     */
    void onUserDefinedDeleteResult(UserDefinedDeleteResult result);

    /**
     * The slot the scale picked (set on the user only on success) and the key registered with.
     */
    void onUserRegisterResult(UserRegisterResult result);

    /**
     * Whether the visit of that slot worked.
     */
    void onUserVisitResult(UserVisitResult result);

    /** The scale's answer to deleteUsers. */
    void onUserDeleteResult(boolean success);

    /** A visitor's final weight, kg. */
    void onVisitorWeight(double weight);

    /** An error code the scale reported. */
    void onCheckException(int code);

    /**
     * The 8E packet's flag: true only when its byte is 1.
     */
    void onStateFlag(boolean flag);

    /** The scale has joined the Wi-Fi network it was given. */
    void onWifiReady();

    /** The weight has settled (weightId: the weighing's number); the resistance is measured next. */
    void onStableWeight(double weight, boolean isStable, double weightId);

    /** The scale's answer to updateMeasureRecord. */
    void onFlagUpdate(boolean result);

    /** The scale asks for the user to be synced again. */
    void onUserSyncRequest();

    /** The scale asks for the user's info; setSyncFlag comes first. */
    void onSyncUserInfo();

    /**
     * The 88 packet: the user info sync is complete.
     */
    void onSyncComplete();

    /** Whether the scale keeps the user's info in sync. */
    void setSyncFlag(boolean syncFlag);

    /** Someone stepped on the scale. */
    void onMeasureStart();

    /** A bow scale's serial number. */
    void onGetSerialNumber(String serialNumber);

    /** A bow scale's answer to sendLocation. */
    void onLocationResult(boolean success);
}
