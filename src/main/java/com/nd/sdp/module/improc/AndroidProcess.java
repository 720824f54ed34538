/*
 * Carries a process name and pid through a Parcel. writeToParcel writes the name and then the pid,
 * and the protected Parcel constructor reads them back in that same order. A subclass therefore
 * has to call the super method and constructor first, and only then write or read its own fields.
 */
package com.nd.sdp.module.improc;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Represents a unix process.
 *
 * @see - AndroidAppProcess for android app specific stuff
 */
public class AndroidProcess implements Parcelable {

    /**
     * Process name.
     */
    public final String name;

    /**
     * Process id.
     */
    public final int pid;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(this.name);
        out.writeInt(this.pid);
    }

    protected AndroidProcess(Parcel in) {
        this.name = in.readString();
        this.pid = in.readInt();
    }

    public static final Creator<AndroidProcess> CREATOR = new Creator<AndroidProcess>() {
        @Override
        public AndroidProcess createFromParcel(Parcel source) {
            return new AndroidProcess(source);
        }

        @Override
        public AndroidProcess[] newArray(int size) {
            return new AndroidProcess[size];
        }
    };

}
