package com.nd.sdp.module.improc;

import android.os.Parcel;

/**
 * Represents an Android application's unix process.
 */
public class AndroidAppProcess extends AndroidProcess {

    /**
     * Information about control groups (cgroups) this process belongs to.
     */
    public final Cgroup cgroup;

    /**
     * If the process is running in the foreground.
     */
    public boolean foreground;

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The parent's name and pid go first, then these fields. The Parcel constructor reads them
        // in the same order, so change both together.
        super.writeToParcel(out, flags);
        out.writeParcelable(cgroup, flags);
        // foreground is stored as a single byte, 1 or 0. Reading treats any nonzero byte as true.
        out.writeByte((byte) (foreground ? 1 : 0));
    }

    protected AndroidAppProcess(Parcel in) {
        super(in);
        cgroup = in.readParcelable(Cgroup.class.getClassLoader());
        foreground = in.readByte() != 0;
    }

    public static final Creator<AndroidAppProcess> CREATOR = new Creator<AndroidAppProcess>() {
        @Override
        public AndroidAppProcess createFromParcel(Parcel source) {
            return new AndroidAppProcess(source);
        }

        @Override
        public AndroidAppProcess[] newArray(int size) {
            return new AndroidAppProcess[size];
        }
    };
}
