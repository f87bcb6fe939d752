/*
 * Carries a WSP scale's Wi-Fi setup as five strings and passes it between Android components as a
 * Parcelable. The parcel constructor must read the fields in the same order writeToParcel writes
 * them, and CREATOR builds instances from a parcel through that constructor.
 * WspDecoderAdapter.sendWIFIInfo sends the fields in this order as setup fields 1 to 5, one packet
 * each. A null field is carried through the parcel and goes to the scale as an empty field.
 */
package com.dravanex.scale.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The Wi-Fi setup a WSP scale gets over BLE (QNBleApi.connectWspDevice): the network, the servers
 * it reports to and updates from, and the key it encrypts its uploads with.
 */
public class WSPWiFIInfo implements Parcelable {

    private String wifiName;
    private String wifiPassword;
    private String serverUrl;
    private String fotaUrl;
    private String encryptionKey;

    public WSPWiFIInfo() {
    }

    /**
     * Reads the strings in the order writeToParcel wrote them; reordering either side without the
     * other shifts every field.
     */
    protected WSPWiFIInfo(Parcel in) {
        wifiName = in.readString();
        wifiPassword = in.readString();
        serverUrl = in.readString();
        fotaUrl = in.readString();
        encryptionKey = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(wifiName);
        dest.writeString(wifiPassword);
        dest.writeString(serverUrl);
        dest.writeString(fotaUrl);
        dest.writeString(encryptionKey);
    }

    @Override
    public int describeContents() {
        // None of the fields is a file descriptor, so no contents flags are set.
        return 0;
    }

    /**
     * Parcelable needs this public static field named CREATOR to rebuild instances and arrays.
     */
    public static final Creator<WSPWiFIInfo> CREATOR = new Creator<WSPWiFIInfo>() {
        @Override
        public WSPWiFIInfo createFromParcel(Parcel in) {
            return new WSPWiFIInfo(in);
        }

        @Override
        public WSPWiFIInfo[] newArray(int size) {
            return new WSPWiFIInfo[size];
        }
    };

    public String getWifiName() {
        return wifiName;
    }

    public void setWifiName(String wifiName) {
        this.wifiName = wifiName;
    }

    public String getWifiPassword() {
        return wifiPassword;
    }

    public void setWifiPassword(String wifiPassword) {
        this.wifiPassword = wifiPassword;
    }

    public String getServerUrl() {
        return serverUrl;
    }

    public void setServerUrl(String serverUrl) {
        this.serverUrl = serverUrl;
    }

    public String getFotaUrl() {
        return fotaUrl;
    }

    public void setFotaUrl(String fotaUrl) {
        this.fotaUrl = fotaUrl;
    }

    public String getEncryptionKey() {
        return encryptionKey;
    }

    public void setEncryptionKey(String encryptionKey) {
        this.encryptionKey = encryptionKey;
    }
}
