package com.nd.sdp.module.improc;

public final class Status extends ProcFile {

    protected Status() {
        super(null);
    }
}
