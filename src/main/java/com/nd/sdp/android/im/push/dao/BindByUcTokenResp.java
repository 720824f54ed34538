package com.nd.sdp.android.im.push.dao;

import androidx.annotation.Keep;

import com.d.a.a.p;
import com.d.a.a.u_2;
import com.torsavio.smartbaseutils.net.bean.MarsNetEntity;

@p(b = true)
@Keep
public class BindByUcTokenResp extends MarsNetEntity {
    /**
     * The success field is read by isSuccess; the key is "success".
     */
    @u_2(a = "success")
    public boolean success;

    public boolean isSuccess() {
        return success;
    }
}
