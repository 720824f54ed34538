/*
 * Jackson binding for a configuration object whose only mapped field is the download URL lists;
 * null fields are left out when serializing.
 */
package com.nd.smartcan.api.response;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonPropertyOrder({"api", "download", "upload"})
public class DownloadInfo {
    @JsonProperty("download")
    private UrlList download;

    @JsonProperty("download")
    public UrlList getDownload() {
        return download;
    }
}
