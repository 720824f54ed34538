/*
 * Holds the token set returned by a login. The nested converter hands the response text to
 * JsonDocument, which fills the fields named by the @JsonProperty keys, and callers read them
 * through the getters. The two date fields go through UcDateDeserializer, so date text it cannot
 * parse becomes null instead of failing the whole object.
 */
package com.nd.uc.authentication.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.nd.smartcan.json.JsonDocument;
import com.nd.smartcan.log.Log2;
import com.nd.smartcan.net.core.ValueLookup;
import com.nd.uc.authentication.serializer.UcDateDeserializer;

import java.io.IOException;
import java.util.Date;

/**
 * 登录返回结果<br>
 */
@JsonInclude(value = JsonInclude.Include.NON_NULL)
public final class LoginResult {

    /**
     * NON_NULL on the class means fields left null are omitted when the object is written as JSON.
     */
    @JsonProperty(value = "access_token")
    private String accessToken;

    @JsonProperty(value = "expires_at")
    @JsonDeserialize(using = UcDateDeserializer.class)
    private Date expiresAt;

    @JsonProperty(value = "refresh_token")
    private String refreshToken;

    @JsonProperty(value = "mac_key")
    private String macKey;

    @JsonProperty(value = "mac_algorithm")
    private String macAlgorithm;

    @JsonProperty(value = "server_time")
    @JsonDeserialize(using = UcDateDeserializer.class)
    private Date serverTime;

    @JsonIgnore
    public String getAccessToken() {
        return accessToken;
    }

    @JsonIgnore
    public Date getExpiresAt() {
        return expiresAt;
    }

    @JsonIgnore
    public String getRefreshToken() {
        return refreshToken;
    }

    @JsonIgnore
    public String getMacKey() {
        return macKey;
    }

    @JsonIgnore
    public String getMacAlgorithm() {
        return macAlgorithm;
    }

    @JsonIgnore
    public Date getServerTime() {
        return serverTime;
    }

    /**
     * The type Login result converter.
     */
    public static final class LoginResultConverter implements ValueLookup{

        @Override
        public Object lookup(String data) {
            // Null or empty text returns null without parsing. An IOException from conversion is
            // logged and also yields null, so callers must check the result for null.
            if (data != null && !data.isEmpty()) {
                try {
                    return JsonDocument.getInstance().toObject(data,LoginResult.class);
                } catch (IOException e) {
                    Log2.debug("LoginResult", "toObject:"+e.getMessage());
                }
            }
            return null;
        }
    }
}
