/*
 * Immutable Parcelable that carries the scale display settings: a user-name switch and a bit mask
 * of which indicator types to show. It is set once in the constructor and has no setters, and it
 * is sent across a Parcel in the fixed order name flag, then mask.
 */
package com.dravanex.scale.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 秤上显示哪些指标：是否显示用户名，以及按指标类型（QNScaleItemData 的 type，1..14）的显示位，
 * 第 type-1 位为 1 表示显示
 */
public class IndicateConfig implements Parcelable {

    private boolean showUserName;
    /**
     * Bit type-1 is set for each type that should be shown. For example, type 3 uses mask 4, and
     * the value 0b101 shows types 1 and 3.
     */
    private int indicateFlags;

    public IndicateConfig(boolean showUserName, int indicateFlags) {
        this.showUserName = showUserName;
        this.indicateFlags = indicateFlags;
    }

    /**
     * Reads the byte flag, then the int mask, matching writeToParcel. Any non-zero byte means
     * true.
     */
    protected IndicateConfig(Parcel in) {
        showUserName = in.readByte() != 0;
        indicateFlags = in.readInt();
    }

    public boolean isShowUserName() {
        return showUserName;
    }

    public int getIndicateFlags() {
        return indicateFlags;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByte(showUserName ? (byte) 1 : (byte) 0);
        dest.writeInt(indicateFlags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<IndicateConfig> CREATOR = new Creator<IndicateConfig>() {
        @Override
        public IndicateConfig createFromParcel(Parcel in) {
            return new IndicateConfig(in);
        }

        @Override
        public IndicateConfig[] newArray(int size) {
            return new IndicateConfig[size];
        }
    };
}
