/*
 * Performs a full resync of one organization, guarded by its own static try-lock. It fetches a
 * record naming a service, a session and two file entries, downloads the node and user full files
 * into the app cache directory, and imports them into the node cache and the user cache. It then
 * deletes both files and runs the incremental node and user syncs, so the incremental changes land
 * on top of the full data. Any exception stops the remaining steps and is logged at info level.
 */
package com.nd.smartcan.accountclient.cache;

import android.text.TextUtils;

import com.nd.smartcan.accountclient.model.DentryRecord;
import com.nd.smartcan.accountclient.core.OrgInfo;
import com.nd.smartcan.log.Log2;
import com.nd.smartcan.api.request.UuidProvider;
import com.nd.smartcan.download.FileDownloader;
import com.nd.smartcan.frame.init.AppContext;
import com.nd.smartcan.frame.dao.BaseDao;
import com.nd.smartcan.frame.cache.CacheProxyConfig;
import com.nd.smartcan.net.core.ClientResource;

import java.io.File;
import java.io.FileInputStream;
import java.util.UUID;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.io.IOUtils;

public final class OrganizationIncrementCacheDao extends BaseDao<OrgInfo> {
    // 同步用的锁
    static final Lock syncLock = new ReentrantLock();
    private OrgNodeExtendDao extendDao = new OrgNodeExtendDao();

    @Override
    protected CacheProxyConfig buildDetailRequest() {
        return super.buildDetailRequest().withApi("${UCBaseUrl}organizations/${org_id}")
                .withExpire(24 * 60 * 60);
    }

    @Override
    protected String getPathName() {
        return null;
    }

    /**
     * Returns without doing anything when another full resync holds the lock.
     */
    public void syncOrganization(long org_id) {
        if (syncLock.tryLock()) {
            Log2.error("OrganizationIncrementCacheDao", "triggerSynchronize start");
            long time = System.currentTimeMillis();
            try {
                Log2.error("OrganizationIncrementCacheDao", "获取全量数据信息");
                ClientResource request = new ClientResource("${UCBaseUrl}organizations/${org_id}/orgdata");
                request.addUriParam("org_id", Long.valueOf(org_id));
                DentryRecord orgFullData = request.fetchAsClass(DentryRecord.class);
                // A null record from the server ends the resync without downloading or importing
                // anything.
                if (orgFullData != null) {
                    // The file names are fixed, so each run overwrites the files left by the
                    // previous one.
                    final String orgNodeFilePath = AppContext.getContext().getCacheDir() + File.separator + "orgNode";
                    final String userFilepath = AppContext.getContext().getCacheDir() + File.separator + "user";
                    // UUID.fromString throws on a malformed id, and that exception is caught
                    // below, which stops the whole resync.
                    final UUID sessionId = UUID.fromString(orgFullData.getSessionId());
                    // The downloads use the session UUID from the server record rather than one of
                    // the app's own.
                    UuidProvider uuidProvider = new UuidProvider() {

                        @Override
                        public UUID getUuid() {
                            return sessionId;
                        }
                    };

                    Log2.error("OrganizationIncrementCacheDao", "下载节点全量文件");
                    FileDownloader.downloadFile(orgFullData.getServiceName(), UUID.fromString(orgFullData.getNodeDentryId()), orgNodeFilePath, "", 0, null, uuidProvider);
                    Log2.error("OrganizationIncrementCacheDao", "下载用户全量文件");
                    FileDownloader.downloadFile(orgFullData.getServiceName(), UUID.fromString(orgFullData.getUserDentryId()), userFilepath, "", 0, null, uuidProvider);

                    Log2.error("OrganizationIncrementCacheDao", "更新节点全量文件到缓存");
                    OrgNodeIncrementCacheDao orgNodeIncrementCacheDao = new OrgNodeIncrementCacheDao();
                    FileInputStream in = new FileInputStream(orgNodeFilePath);
                    try {
                        orgNodeIncrementCacheDao.importFullData(org_id, in);
                    } finally {
                        // closeQuietly closes the stream even when the import throws, and it does
                        // not replace the import's exception with one from closing.
                        IOUtils.closeQuietly(in);
                    }
                    Log2.error("OrganizationIncrementCacheDao", "更新用户全量文件到缓存");
                    UserIncrementCacheDao userIncrementCacheDao = new UserIncrementCacheDao();
                    in = new FileInputStream(userFilepath);
                    try {
                        userIncrementCacheDao.importIncrementStream(org_id, in);
                    } finally {
                        IOUtils.closeQuietly(in);
                    }
                    Log2.error("OrganizationIncrementCacheDao", "删除节点全量文件");
                    // The files are deleted only when both imports succeed; after a failure they
                    // stay until the next run overwrites them.
                    deleteFile(orgNodeFilePath);
                    Log2.error("OrganizationIncrementCacheDao", "删除用户全量文件");
                    deleteFile(userFilepath);
                    Log2.error("OrganizationIncrementCacheDao", "开始节点数据同步");
                    // The node sync runs before the user sync, and each DAO guards itself with its
                    // own lock.
                    orgNodeIncrementCacheDao.synchronizeOrg(org_id);
                    Log2.error("OrganizationIncrementCacheDao", "开始用户数据同步");
                    userIncrementCacheDao.syncOrganization(org_id);
                }
            } catch (Exception e) {
                Log2.info("OrganizationIncrementCacheDao", "triggerSynchronize,e:" + e.getMessage());
            } finally {
                Log2.error("OrganizationIncrementCacheDao", "triggerSynchronize end, time=" + (System.currentTimeMillis() - time) + "ms");
                syncLock.unlock();
            }
        } else {
            Log2.warn("OrganizationIncrementCacheDao", "有更新在运行中");
        }
    }

    /**
     * Skips empty names and missing files, and ignores whether the delete succeeded.
     */
    private void deleteFile(String fileName) {
        if (!TextUtils.isEmpty(fileName)) {
            File file = new File(fileName);
            if (file.exists()) {
                file.delete();
            }
        }
    }
}
