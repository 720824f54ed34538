/*
 * Jackson result carrying only a success flag. Unknown JSON properties are ignored, and @Keep
 * keeps the class from shrinking.
 */
package com.nd.sdp.android.im.push.dao;

import androidx.annotation.Keep;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
@Keep
public class BindResult {
    @JsonProperty("success")
    public boolean success;
}
