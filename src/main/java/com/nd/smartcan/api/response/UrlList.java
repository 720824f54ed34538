/*
 * Jackson binding for two URL lists under the JSON keys public and private, which
 * ApiConfig.getUrls chooses between. Either list stays null when its key is absent, and null lists
 * are omitted when written.
 */
package com.nd.smartcan.api.response;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import java.util.List;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonPropertyOrder({"public", "private"})
public class UrlList {
    @JsonProperty("public")
    private List<String> publicUrls;
    @JsonProperty("private")
    private List<String> privateUrls;

    @JsonProperty("public")
    public List<String> getPublicUrls() {
        return publicUrls;
    }

    @JsonProperty("private")
    public List<String> getPrivateUrls() {
        return privateUrls;
    }
}
