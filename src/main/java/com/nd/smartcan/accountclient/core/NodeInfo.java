/*
 * Organization node record mapped by Jackson from the node_id, org_id, node_exinfo and user_amount
 * keys, with null-valued properties left out when written.
 */
package com.nd.smartcan.accountclient.core;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * 节点信息
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public final class NodeInfo implements Serializable {

    /**
     * The three long fields are primitives, so a missing key leaves 0. NON_NULL never drops a
     * primitive, so serialization always writes node_id, org_id and user_amount.
     */
    @JsonProperty("node_id")
    private long nodeId;

    @JsonProperty("org_id")
    private long orgId;

    @JsonProperty("node_exinfo")
    private Map<String, Object> nodeExinfo = new HashMap<String, Object>();

    @JsonProperty("user_amount")
    private long userAmount;

    @JsonIgnore
    private Map<String, Object> extraProperties = new HashMap<String, Object>();


    /**
     * 获取节点ID
     *
     * @return 节点ID
     */
    @JsonProperty("node_id")
    public long getNodeId() {
        return nodeId;
    }

    /**
     * 获取机构ID
     *
     * @return 机构ID
     */
    @JsonProperty("org_id")
    public long getOrgId() {
        return orgId;
    }



    /**
     * 获取节点用户数
     *
     * @return 节点用户数
     */
    @JsonProperty("user_amount")
    public long getUserAmount() {
        return userAmount;
    }

    /**
     * 设置节点用户数
     *
     * @param userAmount 节点用户数
     */
    @JsonProperty("user_amount")
    public void setUserAmount(long userAmount) {
        this.userAmount = userAmount;
    }

}
