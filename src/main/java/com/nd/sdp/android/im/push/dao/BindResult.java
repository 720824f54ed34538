package com.nd.sdp.android.im.push.dao;

import androidx.annotation.Keep;

import com.d.a.a.p;
import com.d.a.a.u_2;

@p(b = true)
@Keep
public class BindResult {
    /**
     * Holds only the success flag, under the same "success" key.
     */
    @u_2(a = "success")
    public boolean success;
}
