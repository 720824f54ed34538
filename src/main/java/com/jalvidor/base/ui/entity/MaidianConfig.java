/*
 * Read-only holder for the need_send int and the comma-separated tenants string.
 */
package com.jalvidor.base.ui.entity;

/**
 * 大数据埋点配置: 是否上报, 上报的租户(逗号分隔)
 */
public class MaidianConfig {

    private int need_send;

    private String tenants;

    public int getNeed_send() {
        return need_send;
    }

    public String getTenants() {
        return tenants;
    }
}
