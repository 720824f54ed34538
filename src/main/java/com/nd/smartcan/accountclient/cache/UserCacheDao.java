/*
 * Loads user details by id and realm through the base DAO's detail cache, using an expiry of
 * 24*60*60 = 86400. getUser normalizes the realm, fetches the user and marks a non-null result
 * with the flag. For a realm other than the default domain, it also merges extra realm info from
 * UserRealmCacheDao into the user. Detail load failures are reported and then rethrown to the
 * caller.
 */
package com.nd.smartcan.accountclient.cache;

import android.util.Log;

import com.nd.smartcan.accountclient.model.RealmExInfo;
import com.nd.smartcan.accountclient.core.RealmInfo;
import com.nd.smartcan.accountclient.util.UcDomainUtils;
import com.nd.smartcan.accountclient.util.UcExceptionReporterHelper;
import com.nd.smartcan.frame.dao.BaseDao;
import com.nd.smartcan.frame.datalayer.DetailDataLayer;
import com.nd.smartcan.frame.exception.DataException;
import com.nd.smartcan.frame.cache.CacheProxyConfig;

import java.util.HashMap;
import java.util.Map;

public final class UserCacheDao extends BaseDao<RealmInfo> implements UserDao {

    @Override
    protected CacheProxyConfig buildListRequest() {
        // The list API searches users by key, with offset and limit filled from the cache layer's
        // paging values.
        return super.buildListRequest()
                .withApi("${UCBaseUrl}users?$key=${key}&$offset=${__start}&$limit=${__count}").withKeyField("user_id")
                .withSortField("user_id").withExpire(24 * 60 * 60);
    }

    @Override
    protected CacheProxyConfig buildDetailRequest() {
        return super.buildDetailRequest().withApi("${UCBaseUrl}users/${user_id}?realm=${realm}").withKeyField("user_id")
                .withExpire(24 * 60 * 60);
    }

    @Override
    public RealmInfo getUser(long uid, String realm, boolean forceUpdate) throws DataException {
        Log.i("UserCacheDao", "get user, uid=" + uid + ",领域=" + realm + ", 强制网络获取=" + forceUpdate);
        // The realm is normalized first, so the request params and the default-domain check below
        // use the same value.
        realm = UcDomainUtils.orDefaultDomain(realm);
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("user_id", uid);
        params.put("realm", realm);
        RealmInfo realmInfo = fetchUser(detailTask(), params, forceUpdate);
        if (realmInfo != null) {
            // The flag is set only on a non-null result, after the fetch.
            realmInfo.setFlag(true);
            if (!UcDomainUtils.isDefaultDomain(realm)) {
                UserRealmCacheDao userRealmCacheDao = new UserRealmCacheDao();
                // The realm lookup uses the same forceUpdate, so a forced refresh also refreshes
                // the extra realm info.
                RealmExInfo realmExInfo = userRealmCacheDao.getRealmInfo(uid, realm, forceUpdate);
                //合并Realmexinfo
                if (realmExInfo != null && realmExInfo.getRealmExInfo() != null)
                    realmInfo.getRealmExinfo().putAll(realmExInfo.getRealmExInfo());
            }
        }
        return realmInfo;
    }

    /**
     * An untyped entry point that hands its arguments to fetchUser unchanged.
     */
    public Object loadUser(DetailDataLayer dataLayer, Map params, boolean forceUpdate) throws DataException {
        return fetchUser(dataLayer, params, forceUpdate);
    }

    public RealmInfo fetchUser(DetailDataLayer<RealmInfo> dataLayer, Map<String, Object> params, boolean forceUpdate) throws DataException {
        try {
            // loadDetail's last argument sends the request online instead of answering from the
            // cache.
            return super.loadDetail(dataLayer, params, forceUpdate);
        } catch (DataException e) {
            // The report is tagged with this class's simple name, and the exception is rethrown so
            // callers still see the failure.
            UcExceptionReporterHelper.reportException(getClass().getSimpleName(), e);
            throw e;
        }
    }

    @Override
    protected String getPathName() {
        return null;
    }
}
