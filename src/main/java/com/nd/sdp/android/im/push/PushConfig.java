/*
 * Push settings built through Builder: each setter stores one value, and build copies all of them
 * into a new PushConfig that exposes them only through getters. isInvalid is the check
 * PushCompat.start runs before using a config.
 */
package com.nd.sdp.android.im.push;

import android.text.TextUtils;

public class PushConfig {
	private String appId;
	private String appKey;
	private String pushServer;
	private String xPushIp;
	private String extra;
	private int xPushPort;
	private int backupPort;
	private int smallIcon;

	private PushConfig(Builder builder) {
		this.appId = builder.appId;
		this.appKey = builder.appKey;
		this.pushServer = builder.pushServer;
		this.xPushIp = builder.xPushIp;
		this.xPushPort = builder.xPushPort;
		this.backupPort = builder.backupPort;
		this.extra = builder.extra;
		this.smallIcon = builder.smallIcon;
	}

	public boolean isInvalid() {
		// Invalid when appId, pushServer or xPushIp is null or empty, or when xPushPort is zero or
		// negative; appKey, extra, backupPort and smallIcon are not checked. For example, a
		// builder with only setAppId and setXPushIp called leaves pushServer null and the port at
		// 0, so the config is invalid.
		return TextUtils.isEmpty(appId) || TextUtils.isEmpty(pushServer) || TextUtils.isEmpty(xPushIp) || xPushPort<=0;
	}

	public static Builder builder() {
		return new Builder();
	}

	public String getAppId() {
		return this.appId;
	}

	public int getBackupPort() {
		return this.backupPort;
	}

	@Override
	public String toString() {
		// extra, backupPort and smallIcon are left out of this text.
		return String.format("appid=%s,appkey=%s,pushServer=%s,xPushIP=%s,xPushPort=%d)", this.appId, this.appKey,
				this.pushServer, this.xPushIp, this.xPushPort);
	}

	public String getAppKey() {
		return this.appKey;
	}

	public String getXPushIp() {
		return this.xPushIp;
	}

	public String getExtra(){
		return this.extra;
	}

	public int getXPushPort() {
		return this.xPushPort;
	}

	/**
	 * 通知栏小图标
	 */
	public int getSmallIcon() {
		return this.smallIcon;
	}

	public static final class Builder {
		private String appId;
		private String appKey;
		private String pushServer;
		private String xPushIp;
		private int xPushPort;
		private int backupPort;
		private String extra;
		private int smallIcon;

		/**
		 * Private, so instances come only from PushConfig.builder(); unset ints stay 0 and unset
		 * strings stay null.
		 */
		private Builder() {
		}

		public PushConfig build() {
			return new PushConfig(this);
		}

		public Builder setAppId(String appId) {
			this.appId = appId;
			return this;
		}

		public Builder setPushServer(String pushServer) {
			this.pushServer = pushServer;
			return this;
		}

		public Builder setXPushIp(String xPushIp) {
			this.xPushIp = xPushIp;
			return this;
		}

		public Builder setExtra(String extra){
			this.extra = extra;
			return this;
		}

		public Builder setXPushPort(int xPushPort) {
			this.xPushPort = xPushPort;
			return this;
		}
		public Builder setBackupPort(int backupPort) {
			this.backupPort = backupPort;
			return this;
		}

		public Builder setSmallIcon(int smallIcon) {
			this.smallIcon = smallIcon;
			return this;
		}
	}
}
