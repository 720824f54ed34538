/*
 * Jackson request body holding the device token to bind. Unknown JSON properties are ignored when
 * reading.
 */
package com.nd.sdp.android.im.push.dao;

import androidx.annotation.Keep;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
@Keep
public class BindByUcTokenReq {
    /**
     * 要绑定到当前账号的推送设备 token
     */
    @JsonProperty("device_token")
    public String device_token;
}
