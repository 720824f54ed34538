/*
 * Adds a list of ControlGroup entries to ProcFile's path and text. In the Parcel these entries
 * follow the parent's two strings, so the private constructor reads the parent data first and then
 * the typed list, in the same order that writeToParcel writes them.
 */
package com.nd.sdp.module.improc;

import android.os.Parcel;

import com.jaredrummler.android.processes.models.ControlGroup;

import java.util.ArrayList;

public final class Cgroup extends ProcFile {

    public final ArrayList<ControlGroup> controlGroups;

    private Cgroup(Parcel in) {
        super(in);
        controlGroups = in.createTypedArrayList(ControlGroup.CREATOR);
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);
        out.writeTypedList(controlGroups);
    }

    public static final Creator<Cgroup> CREATOR = new Creator<Cgroup>() {
        @Override
        public Cgroup createFromParcel(Parcel source) {
            return new Cgroup(source);
        }

        @Override
        public Cgroup[] newArray(int size) {
            return new Cgroup[size];
        }
    };
}
