package com.qn.device.out;

import java.util.ArrayList;
import java.util.List;

/**
 * How QNBleApi.connectWspDevice runs a WSP (dual-mode) scale's session: the user and what to do
 * with it (visit, register, change its info, or weigh a visitor), the users to delete first, a bow
 * scale's location and serial number, and the Wi-Fi setup with the servers the scale reports to.
 */
public class QNWspConfig {

    private QNUser curUser;
    /**
     * All three session flags default to false.
     */
    private boolean isRegist;
    private boolean isChange;
    private boolean isVisitor;
    /**
     * This list is never null: it starts empty, and the setter replaces null with a new empty
     * list. The getter returns the live list, so callers may add to it.
     */
    private List<Integer> deleteUsers = new ArrayList<>();
    /**
     * Longitude and latitude are kept as strings and are not parsed or range-checked here.
     */
    private String longitude;
    private String latitude;
    private boolean readSN;
    private boolean delayScreenOff;
    /**
     * The Wi-Fi config is not validated here; QNWiFiConfig.checkSSIDVail and checkPWDVail test it.
     */
    private QNWiFiConfig wifiConfig;
    /**
     * The data and OTA URLs are stored as given, without any check.
     */
    private String dataUrl;
    private String otaUrl;
    /** The 16-character key the scale encrypts its uploads with. */
    private String encryption;

    public QNUser getCurUser() {
        return curUser;
    }

    public void setCurUser(QNUser curUser) {
        this.curUser = curUser;
    }

    public boolean isRegist() {
        return isRegist;
    }

    public void setRegist(boolean regist) {
        isRegist = regist;
    }

    public boolean isChange() {
        return isChange;
    }

    public void setChange(boolean change) {
        isChange = change;
    }

    public boolean isVisitor() {
        return isVisitor;
    }

    public void setVisitor(boolean visitor) {
        isVisitor = visitor;
    }

    /** The slots (indexes) of the users to delete from the scale. */
    public List<Integer> getDeleteUsers() {
        return deleteUsers;
    }

    public void setDeleteUsers(List<Integer> deleteUsers) {
        this.deleteUsers = deleteUsers == null ? new ArrayList<Integer>() : deleteUsers;
    }

    public String getLongitude() {
        return longitude;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    public String getLatitude() {
        return latitude;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public boolean isReadSN() {
        return readSN;
    }

    public void setReadSN(boolean readSN) {
        this.readSN = readSN;
    }

    public boolean isDelayScreenOff() {
        return delayScreenOff;
    }

    public void setDelayScreenOff(boolean delayScreenOff) {
        this.delayScreenOff = delayScreenOff;
    }

    public QNWiFiConfig getWifiConfig() {
        return wifiConfig;
    }

    public void setWifiConfig(QNWiFiConfig wifiConfig) {
        this.wifiConfig = wifiConfig;
    }

    public String getDataUrl() {
        return dataUrl;
    }

    public void setDataUrl(String dataUrl) {
        this.dataUrl = dataUrl;
    }

    public String getOtaUrl() {
        return otaUrl;
    }

    public void setOtaUrl(String otaUrl) {
        this.otaUrl = otaUrl;
    }

    public String getEncryption() {
        return encryption;
    }

    public void setEncryption(String encryption) {
        this.encryption = encryption;
    }
}
