/*
 * Holds user-center info built through the nested UcInfoBuilder and exposed through UcInfoSource.
 * The builder collects values, and build passes the builder to the constructor, which copies every
 * field; UcInfo has no setters.
 */
package com.nd.smartcan.accountclient.info.model;

import com.nd.smartcan.accountclient.info.spec.UcInfoSource;

import java.io.Serializable;

/**
 * 用户中心信息
 */
public final class UcInfo implements UcInfoSource, Serializable {
    private String key;
    private String uid;
    private String realm;
    private String uri;
    private String scope;
    private String extra;

    /**
     * The builder has a setter only for uri, so the other copied fields stay null.
     */
    public UcInfo(UcInfoBuilder builder) {
        this.key = builder.key;
        this.uid = builder.uid;
        this.realm = builder.realm;
        this.uri = builder.uri;
        this.scope = builder.scope;
        this.extra = builder.extra;
    }

    @Override
    public String getUri() {
        return uri;
    }

    /**
     * Each build creates a new UcInfo from the builder's current values, so one builder can
     * produce several instances.
     */
    public static final class UcInfoBuilder {
        private String key;
        private String uid;
        private String realm;
        private String uri;
        private String scope;
        private String extra;

        public UcInfoBuilder withUri(String uri) {
            this.uri = uri;
            return this;
        }

        public UcInfo build() {
            return new UcInfo(this);
        }
    }
}
