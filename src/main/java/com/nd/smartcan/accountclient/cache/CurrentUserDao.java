/*
 * Contract for keeping the signed-in account: save it, read it back, or remove it by account id.
 */
package com.nd.smartcan.accountclient.cache;

import com.nd.smartcan.accountclient.Account;

public interface CurrentUserDao {
    /**
     * 保存登录状态
     */
    void saveUser(Account entity);

    /**
     * 获取登录状态
     */
    Account getCurrentUser();

    /**
     * 清除登录状态
     */
    void removeUser(long accountId);
}
