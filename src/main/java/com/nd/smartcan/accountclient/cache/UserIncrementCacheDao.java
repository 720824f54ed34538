/*
 * Keeps a local, paged cache of an organization's member list and answers single-user lookups from
 * it. buildListRequest describes the paged list endpoint that the ListDao base fills through
 * query, with syncOrganization supplying the org_id. A static lock, shared by every instance, lets
 * only one sync run at a time. getUser reads the cache first, falls back to UserCacheDao, then
 * merges realm extension data from UserRealmCacheDao. importIncrementStream loads a gzip snapshot
 * into the same list cache using this class's list settings.
 */
package com.nd.smartcan.accountclient.cache;

import android.text.TextUtils;
import android.util.Log;

import com.nd.smartcan.accountclient.core.RealmInfo;
import com.nd.smartcan.accountclient.model.RealmExInfo;
import com.nd.smartcan.accountclient.util.IncrementCacheUtil;
import com.nd.smartcan.frame.cache.CacheProxyConfig;
import com.nd.smartcan.frame.dao.ListDao;
import com.nd.smartcan.frame.exception.DataException;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * 组织成员增量数据存储
 */
public class UserIncrementCacheDao extends ListDao<RealmInfo> implements UserDao {
	// 同一时间只允许一个同步任务运行
	static final Lock syncLock = new ReentrantLock();

	@Override
	protected CacheProxyConfig buildListRequest() {
		// The base list loader fills __start, __count and __timestamp, fetching 150 rows per page.
		// user_id is both key and sort field, and importIncrementStream passes the same "user_id",
		// so imported rows line up with fetched ones.
		return super.buildListRequest()
				.withApi("${UCBaseUrl}organizations/${org_id}/users"+"?"+
								"$offset=${__start}" +
								"&$limit=${__count}" +
								"&update_time=${__timestamp}"
		).withKeyField("user_id")
				.withSortField("user_id")
				.withExpire(60 * 60 * 24)
				.withLastPageCondition(0)
				.withPagesize(150);
	}

	@Override
	public RealmInfo getUser(final long uid, String realm, boolean forceNetwork) throws DataException {
		Log.i("UserIncrementCacheDao", "get user, uid=" + uid + ",领域=" + realm + ", 强制网络获取=" + forceNetwork);
		RealmInfo user;

		if(forceNetwork) {
			UserCacheDao cacheDao = new UserCacheDao();
			// A forced network read returns here directly, so setFlag and the realm merge below
			// are skipped on this path.
			return cacheDao.getUser(uid, realm, true);
		} else {
			String expr = "user_id = " + uid;
			// Fetches at most one cached row; searchCache below has already run distributeExinfo
			// on it.
			List<RealmInfo> users = searchCache(expr, 0, 1);
			if(users!= null && !users.isEmpty()) {
				user = users.get(0);
			} else {
				user = null;
			}
			if(user == null) {
				// On a cache miss it falls back to UserCacheDao without forcing the network, and
				// the result may still be null.
				user = new UserCacheDao().getUser(uid, realm, false);
			}
		}
		if(user != null) {
			user.setFlag(true);
			// Realm data is merged only when a realm is given; a DataException there is logged and
			// the user is still returned without it.
			if(!TextUtils.isEmpty(realm)) {
				try {
					RealmExInfo realmExInfo = new UserRealmCacheDao().getRealmInfo(uid, realm, false);
					if(realmExInfo != null && realmExInfo.getRealmExInfo() != null) {
						// putAll overwrites any keys the user's realm extension map already holds.
						user.getRealmExinfo().putAll(realmExInfo.getRealmExInfo());
					}
				} catch(DataException e) {
					Log.w("UserIncrementCacheDao", "get userRealm:" + e.getMessage());
				}
			}
	    }

		return user;
	}

	@Override
	public void query(Map<String, Object> params) throws DataException {
		// tryLock does not wait: while another sync holds the static lock, in any instance, this
		// call logs and returns without syncing.
		if(syncLock.tryLock()) {
			Log.i("UserIncrementCacheDao", "triggerSynchronize start");
			long time = System.currentTimeMillis();

			try {
				// Any exception from the base query is logged and swallowed, so a failed sync does
				// not reach the caller.
				super.query(params);
			}
			catch(Exception e) {
				Log.w("UserIncrementCacheDao", e.getMessage());
			}
			finally {
				Log.i("UserIncrementCacheDao", "triggerSynchronize end, time=" + (System.currentTimeMillis() - time) + "ms");
				// Unlocking in finally releases the lock even when the sync fails.
				syncLock.unlock();
			}
		} else {
			Log.i("UserIncrementCacheDao", "有更新在运行中");
		}
	}

	public void syncOrganization(long organizationId) throws DataException {
		Map<String, Object> uriParams = new HashMap<>();
		uriParams.put("org_id", organizationId);
		// Routing through query keeps organization syncs under the same lock.
		query(uriParams);
	}

	/**
	 * 重写父类方法，分发扩展信息 {@link RealmInfo#distributeExinfo()}
	 */
	@Override
	public List<RealmInfo> searchCache(String expr, int start, int pageSize) {
		// The base may return null; otherwise each entry runs distributeExinfo before it is
		// returned.
		List<RealmInfo> list = super.searchCache(expr, start, pageSize);
		if(list != null) {
			for (RealmInfo u : list) {
				u.distributeExinfo();
			}
		}
        return list;
    }

	public void importIncrementStream(long orgId, InputStream inputStream) throws IOException {
		// getRequestParam and buildListRequest hand the importer the same cache and list settings
		// query uses, so imported rows land where this DAO reads.
		IncrementCacheUtil.importGzipStream(orgId, getRequestParam(), buildListRequest(), inputStream, "user_id");
	}

	@Override
	protected String getPathName() {
		return null;
	}
}
