package com.nd.smartcan.accountclient.cache;

import com.nd.smartcan.accountclient.core.RealmInfo;
import com.nd.smartcan.frame.exception.DataException;

/**
 * 用户Dao访问接口
 */
public interface UserDao {

    /**
     * 获取人员信息
     *
     * @param uid      人员ID
     * @param realm    领域
     * @param isUpdate 是否更新
     * @return 返回人员信息
     */
    RealmInfo getUser(long uid, String realm, boolean isUpdate) throws DataException;
}
