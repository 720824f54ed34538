/*
 * Pairs a file path with text contents and moves both through a Parcel. The path string is read
 * first and goes straight to File's constructor, then the contents are read, matching the order in
 * writeToParcel.
 */
package com.nd.sdp.module.improc;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;

public class ProcFile extends File implements Parcelable {

    public final String contents;

    protected ProcFile(Parcel in) {
        super(in.readString());
        contents = in.readString();
    }

    /**
     * Gives the number of chars in the held text, not a size on disk.
     */
    @Override
    public long length() {
        return contents.length();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(getAbsolutePath());
        out.writeString(contents);
    }

    public static final Creator<ProcFile> CREATOR = new Creator<ProcFile>() {
        @Override
        public ProcFile createFromParcel(Parcel source) {
            return new ProcFile(source);
        }

        @Override
        public ProcFile[] newArray(int size) {
            return new ProcFile[size];
        }
    };
}
