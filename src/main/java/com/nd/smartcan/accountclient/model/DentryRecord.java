package com.nd.smartcan.accountclient.model;

import com.d.a.a.o;
import com.d.a.a.u_2;

/**
 * 用户云端映射关系
 *
 */
public class DentryRecord {
	/**
	 * 云端节点映射id
	 */
	@u_2(a="node_dentry_id")
	public String getNodeDentryId() {
		return nodeDentryId;
	}

	/**
	 * 用户id
	 */
	@o
	public String getUserDentryId() {
		return userDentryId;
	}

	/**
	 * 会话id
	 */
	@o
	public String getSessionId() {
		return sessionId;
	}

    /**
     * 服务名称
     */
	@o
    public String getServiceName() {
        return serviceName;
    }

	@u_2(a="node_dentry_id")
    private String nodeDentryId;
	@u_2(a="service_name")
    private String serviceName;

	@u_2(a="user_dentry_id")
    private String userDentryId;
	@u_2(a="session_id")
	private String sessionId;
}
