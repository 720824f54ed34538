/*
 * Holds a node id, an org id and a path, read through getters only; the no-argument constructor
 * leaves them 0, 0 and null.
 */
package com.nd.smartcan.accountclient.model;

/**
 * 领域对象
 *
 */
public final class OrgNodeExtend {

	private String path;
	private long  orgId;
	private long nodeId;

	public OrgNodeExtend(long nodeId, long orgId, String path) {
		this.nodeId = nodeId;
		this.path = path;
		this.orgId = orgId;
	}
	public OrgNodeExtend() {

	}

	public String getPath() {
		return path;
	}

	public long getOrgId() {
		return orgId;
	}

	public long getNodeId() {
		return nodeId;
	}
}
