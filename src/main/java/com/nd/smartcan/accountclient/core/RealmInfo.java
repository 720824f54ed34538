/*
 * Realm data whose custom fields arrive as loose JSON keys: any key without a declared property
 * lands in properties via @JsonAnySetter, and the getters split those keys into realm and org maps
 * on first use. Results are cached in realmExinfo and orgExinfo, so a split happens only while the
 * target map is empty, and both getters lock on the instance.
 */
package com.nd.smartcan.accountclient.core;

import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.nd.smartcan.accountclient.util.MapFilterUtils;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Predicate;

/**
 * 领域实体
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public final class RealmInfo implements Serializable {

    @JsonProperty("realm_exinfo")
    private Map<String, Object> realmExinfo = new HashMap<String, Object>();

    @JsonProperty("org_exinfo")
    private Map<String, Object> orgExinfo = new HashMap<String, Object>();

    @JsonIgnore
    private NodeInfo node = new NodeInfo();

    @JsonIgnore
    private boolean flag = false;

    @JsonIgnore
    private String realmName = "";

    /**
     * 额外属性，外部不允许操作
     */
    @JsonAnySetter
    private Map<String, Object> properties = new HashMap<String, Object>();


    @JsonIgnore
    @Deprecated
    public void setFlag(boolean flag) {
        this.flag = flag;
    }

    @JsonIgnore
    public synchronized Map<String, Object> getRealmExinfo() {

        if (this.realmExinfo == null) {
            this.realmExinfo = new HashMap<String, Object>();
        }
        // If the JSON already supplied a non-empty realm_exinfo, it is returned unchanged and
        // properties are not read; once the map is filled, later changes to properties are not
        // picked up.
        if (this.realmExinfo.isEmpty()) {
            Map<String, Object> filterExinfo = MapFilterUtils.filterByPredicate(this.properties, new Predicate<String>() {
                @Override
                public boolean test(String key) {
                    return isRealmKey(key);
                }

                public boolean isRealmKey(String key) {
                    // Example: a.b is kept, org.a is left for getOrgExinfo, and plain, which has
                    // no dot, is dropped.
                    return !key.startsWith("org.") && key.contains(".");
                }
            });
            this.realmExinfo.putAll(filterExinfo);
        }
        return this.realmExinfo;
    }

    @JsonIgnore
    public synchronized Map<String, Object> getOrgExinfo() {
        if (this.orgExinfo == null) {
            this.orgExinfo = new HashMap<String, Object>();
        }
        if (this.orgExinfo.isEmpty()) {
            Map<String, Object> filteredOrgExinfo = MapFilterUtils.filterByPrefix(this.properties, "org.");
            // Example: org.level becomes level.
            filteredOrgExinfo = MapFilterUtils.replaceKeyPrefix(filteredOrgExinfo, "org.", "");
            this.orgExinfo.putAll(filteredOrgExinfo);
        }
        return this.orgExinfo;
    }

    /**
     * @deprecated 分发自定义字段：
     * 1. org. 开头的字段去掉 org. 后放入 orgExinfo
     * 2. 其余不以 _ 开头的字段将 __ 替换为 . 后放入 realmExinfo
     */
    @JsonIgnore
    @Deprecated
    public void distributeExinfo() {

        if (this.properties == null) return;
        if (this.orgExinfo == null) {
            this.orgExinfo = new HashMap<String, Object>();
        }
        if (this.realmExinfo == null) {
            this.realmExinfo = new HashMap<String, Object>();
        }
        for (String key : this.properties.keySet()) {
            // Null values are skipped for both maps.
            if (this.properties.get(key) == null) continue;
            if (key.startsWith("org.")) {
                // replace removes every org. occurrence, not just the prefix, so org.x.org.y
                // becomes x.y. An existing entry with the same resulting key is overwritten.
                this.orgExinfo.put(key.replace("org.", ""), this.properties.get(key));
            } else if (!key.startsWith("_")) {
                // Keys starting with _ are skipped, and a__b is stored as a.b.
                this.realmExinfo.put(key.replace("__", "."), this.properties.get(key));
            }

        }

    }
}
