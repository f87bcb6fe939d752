/*
 * Parcelable description of one scale to connect to or listen for, carrying identity, category,
 * algorithm choice, feature flags, location strings and optional WSP network data. An instance is
 * built through setters and then sent across a Parcel. The Parcel constructor reads values back in
 * exactly the order writeToParcel writes them. The two must stay in step, or every later field is
 * read from the wrong position.
 */
package com.dravanex.scale.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 要连接或监听的秤，由 QNBleApi 组装后放进启动服务的 intent
 */
public class BleScale implements Parcelable {

    private String mac;
    private String modelId;
    /** 秤类别：100 体脂秤，120/121 广播秤，124 特殊秤，130 WiFi 秤，131 WSP 双模秤 */
    private int scaleCategory;
    /** 计算身体成分用的算法 */
    private int algorithm;
    /**
     * These booleans and the others in the class travel through the Parcel as single bytes, 1 for
     * true and 0 for false.
     */
    private boolean resistanceDisrupt;
    private boolean supportBow;
    private String longitude;
    private String latitude;
    private boolean readSN;
    private boolean delayScreenOff;
    private boolean supportWSPEight;
    /** WSP 秤的配网信息，没有时不配网 */
    private WSPWiFIInfo wspWiFIInfo;

    public BleScale() {
    }

    /**
     * Reads every field back in the same sequence that writeToParcel uses. Reordering, adding or
     * removing a field on one side only corrupts all fields after it.
     */
    protected BleScale(Parcel in) {
        mac = in.readString();
        modelId = in.readString();
        scaleCategory = in.readInt();
        algorithm = in.readInt();
        // Any non-zero byte decodes as true, matching the 1 or 0 written by writeToParcel.
        resistanceDisrupt = in.readByte() != 0;
        supportBow = in.readByte() != 0;
        longitude = in.readString();
        latitude = in.readString();
        readSN = in.readByte() != 0;
        delayScreenOff = in.readByte() != 0;
        supportWSPEight = in.readByte() != 0;
        // The WSPWiFIInfo class loader is passed so that the nested Parcelable can be found. A
        // null written by writeParcelable reads back as null, which means no network setup.
        wspWiFIInfo = in.readParcelable(WSPWiFIInfo.class.getClassLoader());
    }

    /**
     * A new field must be written here and read in the Parcel constructor at the same position.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mac);
        dest.writeString(modelId);
        dest.writeInt(scaleCategory);
        dest.writeInt(algorithm);
        dest.writeByte(resistanceDisrupt ? (byte) 1 : (byte) 0);
        dest.writeByte(supportBow ? (byte) 1 : (byte) 0);
        dest.writeString(longitude);
        dest.writeString(latitude);
        dest.writeByte(readSN ? (byte) 1 : (byte) 0);
        dest.writeByte(delayScreenOff ? (byte) 1 : (byte) 0);
        dest.writeByte(supportWSPEight ? (byte) 1 : (byte) 0);
        // Written last so that it matches the final read in the Parcel constructor. The flags
        // argument is passed on to the nested object.
        dest.writeParcelable(wspWiFIInfo, flags);
    }

    @Override
    public int describeContents() {
        // Returns 0 because no field holds a file descriptor.
        return 0;
    }

    /**
     * Android uses this factory to rebuild instances and arrays from a Parcel. It must stay
     * public, static and named CREATOR.
     */
    public static final Creator<BleScale> CREATOR = new Creator<BleScale>() {
        @Override
        public BleScale createFromParcel(Parcel in) {
            return new BleScale(in);
        }

        @Override
        public BleScale[] newArray(int size) {
            return new BleScale[size];
        }
    };

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public String getModelId() {
        return modelId;
    }

    public void setModelId(String modelId) {
        this.modelId = modelId;
    }

    public int getScaleCategory() {
        return scaleCategory;
    }

    public void setScaleCategory(int scaleCategory) {
        this.scaleCategory = scaleCategory;
    }

    public int getAlgorithm() {
        return algorithm;
    }

    public void setAlgorithm(int algorithm) {
        this.algorithm = algorithm;
    }

    public boolean isResistanceDisrupt() {
        return resistanceDisrupt;
    }

    public void setResistanceDisrupt(boolean resistanceDisrupt) {
        this.resistanceDisrupt = resistanceDisrupt;
    }

    public boolean isSupportBow() {
        return supportBow;
    }

    public void setSupportBow(boolean supportBow) {
        this.supportBow = supportBow;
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

    public boolean isSupportWSPEight() {
        return supportWSPEight;
    }

    public void setSupportWSPEight(boolean supportWSPEight) {
        this.supportWSPEight = supportWSPEight;
    }

    public WSPWiFIInfo getWspWiFIInfo() {
        return wspWiFIInfo;
    }

    public void setWspWiFIInfo(WSPWiFIInfo wspWiFIInfo) {
        this.wspWiFIInfo = wspWiFIInfo;
    }

    /**
     * Prints only identity, category, algorithm and the bow flag. Location, the other flags and
     * the WSP data are left out.
     */
    @Override
    public String toString() {
        return "BleScale{mac='" + mac + "', modelId='" + modelId + "', scaleCategory=" + scaleCategory
                + ", algorithm=" + algorithm + ", supportBow=" + supportBow + "}";
    }
}
