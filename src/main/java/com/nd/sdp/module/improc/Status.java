/*
 * A ProcFile with no fields of its own, built entirely from the parent's Parcel data.
 */
package com.nd.sdp.module.improc;

import android.os.Parcel;

public final class Status extends ProcFile {

    protected Status(Parcel in) {
        super(in);
    }
}
