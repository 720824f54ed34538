package com.nd.smartcan.accountclient.model;

/**
 * 领域对象
 *
 */
public final class RealmScope {

	private String realm;
	private long  seq;
	private long id;

	public RealmScope(long id, long seq, String realm) {
		this.id = id;
		this.realm = realm;
		this.seq = seq;
	}
	public RealmScope() {

	}

	public String getRealm() {
		return realm;
	}

	public long getSeq() {
		return seq;
	}

	public long getId() {
		return id;
	}
}
