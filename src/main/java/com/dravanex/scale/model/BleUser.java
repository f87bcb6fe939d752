/*
 * Parcelable profile of the person being measured: height, gender, birthday, athlete type, clothes
 * weight and algorithm, plus WSP registration data and display settings. The Parcel constructor
 * and writeToParcel must list the fields in the same order. getAge derives age from the birthday,
 * and ScaleMeasuredBean.generate uses it for visceral fat and body age.
 */
package com.dravanex.scale.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.qn.device.util.DateUtils;

import java.util.Date;

/**
 * 测量用户，由 QNUser.toBleUser 生成后放进启动服务的 intent
 */
public class BleUser implements Parcelable {

    /**
     * generate treats only GENDER_MALE as male. Any other value gets the female formulas.
     */
    public static final int GENDER_FEMALE = 0;
    public static final int GENDER_MALE = 1;

    private String userId;
    /** 身高，厘米 */
    private int height;
    private int gender;
    private Date birthday;
    /** 0 普通人，1 运动员 */
    private int athleteType;
    /**
     * Kg subtracted from the measured weight in generate, but only when the result stays above
     * zero.
     */
    private double clothesWeight;
    private int algorithm;
    /** WSP 秤上的用户序号，-1 表示尚未在秤上注册 */
    private int userIndex;
    /** WSP 秤上的用户密钥，-1 表示没有 */
    private int userKey;
    private boolean visitorMode;
    private boolean needSyncUserInfo;
    private IndicateConfig indicateConfig;

    public BleUser() {
    }

    protected BleUser(Parcel in) {
        userId = in.readString();
        height = in.readInt();
        gender = in.readInt();
        // A Parcel long cannot carry null, so writeToParcel sends -1 for a missing birthday and -1
        // is turned back into null here.
        long time = in.readLong();
        // A Date exactly -1 ms from the epoch would also read back as null.
        birthday = time == -1 ? null : new Date(time);
        athleteType = in.readInt();
        clothesWeight = in.readDouble();
        algorithm = in.readInt();
        userIndex = in.readInt();
        userKey = in.readInt();
        visitorMode = in.readByte() != 0;
        needSyncUserInfo = in.readByte() != 0;
        // Uses the IndicateConfig class loader so that the nested Parcelable can be rebuilt. A
        // null written by writeParcelable reads back as null.
        indicateConfig = in.readParcelable(IndicateConfig.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(userId);
        dest.writeInt(height);
        dest.writeInt(gender);
        // getTime gives milliseconds since the epoch, and the sentinel -1 stands for no birthday.
        dest.writeLong(birthday == null ? -1 : birthday.getTime());
        dest.writeInt(athleteType);
        dest.writeDouble(clothesWeight);
        dest.writeInt(algorithm);
        dest.writeInt(userIndex);
        dest.writeInt(userKey);
        dest.writeByte(visitorMode ? (byte) 1 : (byte) 0);
        dest.writeByte(needSyncUserInfo ? (byte) 1 : (byte) 0);
        dest.writeParcelable(indicateConfig, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android uses this factory to rebuild users and arrays from a Parcel. It must stay public,
     * static and named CREATOR.
     */
    public static final Creator<BleUser> CREATOR = new Creator<BleUser>() {
        @Override
        public BleUser createFromParcel(Parcel in) {
            return new BleUser(in);
        }

        @Override
        public BleUser[] newArray(int size) {
            return new BleUser[size];
        }
    };

    /**
     * 周岁年龄，没有生日时为 0
     */
    public int getAge() {
        // Without a birthday the age is 0. In generate that lowers visceral fat by 2 levels
        // compared with age 20 and makes body age depend on fat rate alone, with a minimum of 1.
        return birthday == null ? 0 : DateUtils.getAge(birthday);
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public int getGender() {
        return gender;
    }

    public void setGender(int gender) {
        this.gender = gender;
    }

    public Date getBirthday() {
        return birthday;
    }

    public void setBirthday(Date birthday) {
        this.birthday = birthday;
    }

    public int getAthleteType() {
        return athleteType;
    }

    public void setAthleteType(int athleteType) {
        this.athleteType = athleteType;
    }

    public double getClothesWeight() {
        return clothesWeight;
    }

    public void setClothesWeight(double clothesWeight) {
        this.clothesWeight = clothesWeight;
    }

    public int getAlgorithm() {
        return algorithm;
    }

    public void setAlgorithm(int algorithm) {
        this.algorithm = algorithm;
    }

    public int getUserIndex() {
        return userIndex;
    }

    public void setUserIndex(int userIndex) {
        this.userIndex = userIndex;
    }

    public int getUserKey() {
        return userKey;
    }

    public void setUserKey(int userKey) {
        this.userKey = userKey;
    }

    public boolean isVisitorMode() {
        return visitorMode;
    }

    public void setVisitorMode(boolean visitorMode) {
        this.visitorMode = visitorMode;
    }

    public boolean isNeedSyncUserInfo() {
        return needSyncUserInfo;
    }

    public void setNeedSyncUserInfo(boolean needSyncUserInfo) {
        this.needSyncUserInfo = needSyncUserInfo;
    }

    public IndicateConfig getIndicateConfig() {
        return indicateConfig;
    }

    public void setIndicateConfig(IndicateConfig indicateConfig) {
        this.indicateConfig = indicateConfig;
    }

    /**
     * Includes the age computed by getAge rather than the raw birthday. The user key, clothes
     * weight and display settings are not printed.
     */
    @Override
    public String toString() {
        return "BleUser{userId='" + userId + "', height=" + height + ", gender=" + gender + ", age=" + getAge()
                + ", athleteType=" + athleteType + ", algorithm=" + algorithm + ", userIndex=" + userIndex
                + ", visitorMode=" + visitorMode + "}";
    }
}
