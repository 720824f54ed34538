/*
 * Storage contract for the logged-in user's AuthState: save it, load it, and delete it by account
 * id.
 */
package com.nd.uc.authentication.storage;

import com.nd.uc.authentication.AuthState;

public interface CurrentUserDao {
    //存储并设置当前登录用户
    void saveCurrentUser(AuthState account);

    //获取当前登录用户
    AuthState getCurrentUser();

    //删除用户相关信息
    void deleteByAccountId(long userId);
}
