package com.nd.sdp.android.im.push.dao;

import androidx.annotation.Keep;

import com.d.a.a.p;

@p(b = true)
@Keep
public class BindByUcTokenReq {
}
