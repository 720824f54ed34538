/*
 * Holds one user account's state: account and user IDs, a token, credentials, a last-sync time, a
 * tag list and the most recently loaded profile. The loadProfile overloads all funnel into the
 * three-argument form, which skips the lookup when accountId is 0, otherwise asks a user DAO from
 * UCDaoFactory for the profile, caches it in currentProfile and returns it. DAO DataExceptions are
 * turned into ApiException, so callers see one failure type.
 */
package com.nd.smartcan.accountclient;

import com.nd.smartcan.accountclient.core.ApiException;
import com.nd.smartcan.accountclient.core.RealmInfo;
import com.nd.smartcan.accountclient.core.Session;
import com.nd.smartcan.accountclient.cache.UCDaoFactory;
import com.nd.smartcan.accountclient.info.spec.UcInfoSource;
import com.nd.smartcan.frame.exception.DataException;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public final  class Account implements Serializable {
    private long userId;
    public long getUserId() {
        return userId;
    }
    /**
     * userId is independent of accountId; loadProfile reads only accountId, so setting this has no
     * effect on profile loading.
     */
    public void setUserId(long userId) {
        this.userId = userId;
    }
    /**
     * 构造函数
     *
     * @param accountId 账户ID
     */
    public Account(long accountId) {
        this.accountId = accountId;
    }
    /**
     * Token
     */
    private UcInfoSource token;
    public long getAccountId() {
        return accountId;
    }

    public void setToken(UcInfoSource accountToken) {
        this.token = accountToken;
    }
    /**
     * 获取Token
     *
     */
    public UcInfoSource getToken() {
        return token;
    }
    /*
     *tag的集合
     */
    private List<Long> tags = new ArrayList<Long>();
    /**
     * Set only by the constructor or by subclasses; the no-argument constructor leaves it 0, which
     * makes every loadProfile call return null.
     */
    protected long accountId;
    private long lastSync;
    private Session credentials;

    /**
     * 构造函数
     */
    public Account() {
    }
    /**
     * 根据ID加载Profile内容文档
     *
     * @throws ApiException
     */
    public RealmInfo loadProfile() throws ApiException {
        return loadProfile(false);
    }
    /**
     * 根据ID加载Profile内容文档
     *
     * @throws ApiException
     */
    public RealmInfo loadProfile(boolean force) throws ApiException {
        return loadProfile("", force);
    }
    /**
     * 根据ID加载Profile内容文档，ID为0时返回null
     *
     * @throws ApiException
     */
    public RealmInfo loadProfile(String fields, boolean force) throws ApiException {
        // Zero means no account, so no DAO call is made and currentProfile keeps whatever value it
        // had before.
        if (this.accountId == 0) {
            return null;
        }

        try {
            // force goes to the DAO unchanged, and the shorter overloads pass an empty fields
            // string and false; the result is stored in currentProfile before it is returned.
            return this.currentProfile = UCDaoFactory.getInstance().newUserDao(false).getUser(accountId, fields, force);
        } catch (DataException e) {
            throw toAccountException(e);
        }
    }

    /**
     * 账户的Profile信息
     */
    private RealmInfo currentProfile;

    /**
     * 获取账户的最后同步时间
     */
    public long getLastSync() {
        return lastSync;
    }

    /**
     * 设置账户的最后同步时间
     */
    public void setLastSync(long lastSync) {
        this.lastSync = lastSync;
    }

    public Session getCredentials() {
        return credentials;
    }

    public void setCredentials(Session credentials) {
        this.credentials = credentials;
    }

    /**
     * Copies the DataException's error info and error result into a new ApiException.
     */
    private static ApiException toAccountException(DataException de) {
        return new ApiException(de.getErrorInfo(), de.getErrorResult());
    }

    /**
     * Returns the live list rather than a copy, so callers add or remove tags on this account
     * directly.
     */
    public List<Long> getTags() {
        return tags;
    }
}
