/*
 * Login response fields, filled by Gson from the login reply.
 */
package com.jalvidor.base.common.entity;

/**
 * 登录接口的结果
 */
public class LoginInfo {

    public String ticket;

    public String tenantId;

    public String alias;

    public boolean needToChangePwd;
}
