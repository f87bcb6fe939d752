/*
 * Wraps one Date so the set-time command can travel as a Parcelable; the parcel holds it as a
 * single long of milliseconds since the epoch.
 */
package com.dravanex.scale.wsp.model.send;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

/**
 * The time a "set time" command (800) gives the WSP scale.
 */
public class SyncTime implements Parcelable {

    private Date date;

    public SyncTime(Date date) {
        this.date = date;
    }

    protected SyncTime(Parcel in) {
        date = new Date(in.readLong());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Needs a non-null date, and this long is the only value the Parcel constructor reads
        // back.
        dest.writeLong(date.getTime());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<SyncTime> CREATOR = new Creator<SyncTime>() {
        @Override
        public SyncTime createFromParcel(Parcel in) {
            return new SyncTime(in);
        }

        @Override
        public SyncTime[] newArray(int size) {
            return new SyncTime[size];
        }
    };

    public Date getDate() {
        return date;
    }
}
