/*
 * Token data returned by a login call, filled by Jackson from snake_case JSON keys, with the two
 * timestamps read by UcDateDeserializer. The getters are marked @JsonIgnore, so the field
 * annotations alone decide what is mapped. The nested parser turns a response body into a
 * LoginResult.
 */
package com.nd.smartcan.accountclient.core;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.nd.smartcan.accountclient.json.UcDateDeserializer;
import com.nd.smartcan.json.JsonDocument;
import com.nd.smartcan.log.Log2;
import com.nd.smartcan.net.core.ValueLookup;

import java.io.IOException;
import java.util.Date;

/**
 * 登录返回结果
 *
 */

public final class LoginResult {

    // token
    @JsonProperty("access_token")
    private String accessToken;

    // token 过期时间
    @JsonProperty("expires_at")
    @JsonDeserialize(using = UcDateDeserializer.class)
    private Date expiresAt;

    // refresh_token
    @JsonProperty("refresh_token")
    private String refreshToken;

    // mac_key
    @JsonProperty("mac_key")
    private String macKey;

    // mac_algorithm
    @JsonProperty("mac_algorithm")
    private String macAlgorithm;

    // 服务器时间
    @JsonProperty("server_time")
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
     * 序列化/反序列化转换器
     */
    public static final class LoginResultParser implements ValueLookup {

        /**
         * Returns Object to fit ValueLookup; the value is a LoginResult or null.
         */
        @Override
        public Object lookup(String json) {
            // Null or empty input returns null without calling the JSON library.
            if (json == null || json.isEmpty()) {
                return null;
            }
            try {
                // An IOException from toObject is logged and becomes a null result, so callers
                // must check for null.
                return JsonDocument.getInstance().toObject(json, LoginResult.class);

            } catch (IOException e) {
                Log2.debug("LoginResult", "toObject:" + e.getMessage());

            }

            return null;
        }
    }
}
