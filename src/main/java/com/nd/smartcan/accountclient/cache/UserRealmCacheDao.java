/*
 * Fetches and caches a user's extension attributes within one realm, keyed by user_id.
 * getRealmInfo puts user_id and realm into URI parameters and passes them, with the base detail
 * task, to queryRealm. queryRealm delegates to BaseDao.loadDetail and reports any DataException
 * before rethrowing it. loadUser gives a caller-supplied data layer the same path.
 */
package com.nd.smartcan.accountclient.cache;

import com.nd.smartcan.accountclient.model.RealmExInfo;
import com.nd.smartcan.accountclient.util.UcExceptionReporterHelper;
import com.nd.smartcan.frame.cache.CacheProxyConfig;
import com.nd.smartcan.frame.datalayer.DetailDataLayer;
import com.nd.smartcan.frame.dao.BaseDao;
import com.nd.smartcan.frame.exception.DataException;

import java.util.HashMap;
import java.util.Map;

/**
 * 用户在领域内扩展属性
 *
 */
public final class UserRealmCacheDao extends BaseDao<RealmExInfo> {

	@Override
	protected CacheProxyConfig buildDetailRequest() {
		return super.buildDetailRequest().withApi("${UCBaseUrl}users/${user_id}?realm=${realm}")
				.withKeyField("user_id")
				.withExpire(60 * 60 * 24);
	}

	/**
	 * 获取用户领域信息
	 */
	public RealmExInfo getRealmInfo(long userId, final String realm, boolean forceNetwork) throws DataException {
		Map<String, Object> uriParams = new HashMap<>();
		uriParams.put("user_id", userId);
		uriParams.put("realm", realm);
		// forceNetwork is passed unchanged to loadDetail.
		return queryRealm(detailTask(), uriParams, forceNetwork);
	}

    /**
     * The raw DetailDataLayer and Map are passed on to queryRealm unchecked.
     */
    public Object loadUser(DetailDataLayer dataLayer, Map params, boolean forceNetWork) throws DataException {
        return queryRealm(dataLayer, params, forceNetWork);
    }

    public RealmExInfo queryRealm(DetailDataLayer<RealmExInfo> task, Map<String, Object> uriParams, boolean forceNetwork) throws DataException {
        try {
            return super.loadDetail(task, uriParams, forceNetwork);
        } catch (DataException e) {
            // The report is sent before the rethrow, so callers still receive the original
            // exception; UserIncrementCacheDao.getUser catches it and only logs.
            UcExceptionReporterHelper.reportException(getClass().getSimpleName(), e);
            throw e;
        }
    }

    @Override
    protected String getPathName() {
		return null;
	}
}
