/*
 * Jackson model for a user's mapping to a cloud dentry node, holding the node dentry id, service
 * name, user dentry id and session id read from their snake_case JSON properties.
 */
package com.nd.smartcan.accountclient.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * 用户云端映射关系
 *
 */
public class DentryRecord {
	/**
	 * 云端节点映射id
	 */
	@JsonProperty("node_dentry_id")
	public String getNodeDentryId() {
		return nodeDentryId;
	}

	/**
	 * 用户id
	 */
	@JsonIgnore
	public String getUserDentryId() {
		return userDentryId;
	}

	/**
	 * 会话id
	 */
	@JsonIgnore
	public String getSessionId() {
		return sessionId;
	}

    /**
     * 服务名称
     */
	@JsonIgnore
    public String getServiceName() {
        return serviceName;
    }

	@JsonProperty("node_dentry_id")
    private String nodeDentryId;
	@JsonProperty("service_name")
    private String serviceName;

	@JsonProperty("user_dentry_id")
    private String userDentryId;
	@JsonProperty("session_id")
	private String sessionId;
}
