/*
 * Serializable holder for a user's realm_exinfo map. The map starts as an empty HashMap, so a
 * freshly built instance never returns null from getRealmExInfo.
 */
package com.nd.smartcan.accountclient.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * 领域扩展属性
 *
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public final class RealmExInfo implements Serializable {

    @JsonProperty("realm_exinfo")
    private Map<String, Object> realmExInfo = new HashMap<>();

    @JsonIgnore
    public Map<String, Object> getRealmExInfo() {
        return realmExInfo;
    }

}
