/*
 * Jackson response for the bind call, adding a success flag to the MarsNetEntity base. Unknown
 * properties are skipped, and @Keep preserves it from shrinking.
 */
package com.nd.sdp.android.im.push.dao;

import androidx.annotation.Keep;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.torsavio.smartbaseutils.net.bean.MarsNetEntity;

@JsonIgnoreProperties(ignoreUnknown = true)
@Keep
public class BindByUcTokenResp extends MarsNetEntity {
    @JsonProperty("success")
    public boolean success;

    public boolean isSuccess() {
        return success;
    }
}
