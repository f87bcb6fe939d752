/*
 * Holds six ints with no setters, so the values are fixed once built; they are stored exactly as
 * given, with no range checks on gender, age or height.
 */
package com.dravanex.scale.wsp.model.send;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A user's info as the WSP scale stores it in the user's slot (WspCommandSender.modifyUserInfo):
 * the slot and its key, gender (1 male, 0 female), age, height in cm and the body-composition
 * algorithm.
 */
public class UserInfo implements Parcelable {

    private int userIndex;
    private int userKey;
    private int gender;
    private int age;
    private int height;
    private int algorithm;

    public UserInfo(int userIndex, int userKey, int gender, int age, int height, int algorithm) {
        this.userIndex = userIndex;
        this.userKey = userKey;
        this.gender = gender;
        this.age = age;
        this.height = height;
        this.algorithm = algorithm;
    }

    protected UserInfo(Parcel in) {
        // Java evaluates arguments left to right, so the six reads fill userIndex, userKey,
        // gender, age, height and algorithm in the order writeToParcel writes them. Swapping a
        // write or a constructor parameter would silently shift every later field.
        this(in.readInt(), in.readInt(), in.readInt(), in.readInt(), in.readInt(), in.readInt());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This write order is the parcel layout and must match the constructor's parameter order.
        dest.writeInt(userIndex);
        dest.writeInt(userKey);
        dest.writeInt(gender);
        dest.writeInt(age);
        dest.writeInt(height);
        dest.writeInt(algorithm);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<UserInfo> CREATOR = new Creator<UserInfo>() {
        @Override
        public UserInfo createFromParcel(Parcel in) {
            return new UserInfo(in);
        }

        @Override
        public UserInfo[] newArray(int size) {
            return new UserInfo[size];
        }
    };

    public int getUserIndex() {
        return userIndex;
    }

    public int getUserKey() {
        return userKey;
    }

    public int getGender() {
        return gender;
    }

    public int getAge() {
        return age;
    }

    public int getHeight() {
        return height;
    }

    public int getAlgorithm() {
        return algorithm;
    }
}
