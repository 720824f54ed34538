/*
 * Caches an organization's node list in local tables and keeps a helper table of each node's
 * ancestor path built from that list. query runs the paged list sync under a static try-lock, then
 * compares the list tick with the tick stored in preferences for this org and session. When the
 * list tick is newer, it rebuilds the path table by walking the node tree down from the roots and
 * saving path rows in batches. countSubNodes uses those paths to count user rows under a node, and
 * searchCache fills in a zero user amount with that count.
 */
package com.nd.smartcan.accountclient.cache;

import android.database.Cursor;
import android.text.TextUtils;

import com.nd.smartcan.accountclient.model.OrgNodeExtend;
import com.nd.smartcan.accountclient.core.NodeInfo;
import com.nd.smartcan.accountclient.util.IncrementCacheUtil;
import com.nd.smartcan.log.Log2;
import com.nd.smartcan.storage.PreferenceStore;
import com.nd.smartcan.frame.init.AppContext;
import com.nd.smartcan.frame.dao.ListDao;
import com.nd.smartcan.frame.exception.DataException;
import com.nd.smartcan.frame.cache.CacheProxyConfig;
import com.nd.smartcan.datalayer.storage.DbManager;
import com.nd.smartcan.datalayer.util.SdkRegistry;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class OrgNodeIncrementCacheDao extends ListDao<NodeInfo> {
    // 增量用到的锁
    static final Lock syncLock = new ReentrantLock();
    /**
     * Buffer filled by collectNodePaths and flushed at 500 entries and again at the end of
     * rebuildExtendTable; it belongs to this instance, so each instance keeps its own batch.
     */
    private List<OrgNodeExtend> pendingNodes = new ArrayList<OrgNodeExtend>();
    private OrgNodeExtendDao extendDao = new OrgNodeExtendDao();

    @Override
    protected CacheProxyConfig buildListRequest() {
        // Pages are requested 150 at a time, and update_time carries the last timestamp so later
        // syncs fetch only changed nodes; rows are keyed and sorted by node_id, with an expiry of
        // 24*60*60 = 86400.
        return super.buildListRequest().withApi("${UCBaseUrl}organizations/${org_id}/orgnodes?$offset=${__start}&$limit=${__count}&update_time=${__timestamp}")
                .withKeyField("node_id").withSortField("node_id").withExpire(24 * 60 * 60)
                .withLastPageCondition(0).withPagesize(150);
    }

    @Override
    protected CacheProxyConfig buildDetailRequest() {
        return super.buildDetailRequest().withApi("${UCBaseUrl}organizations/${org_id}/orgnodes/${node_id}")
                .withExpire(24 * 60 * 60);
    }

    @Override
    protected String getPathName() {
        return null;
    }

    @Override
    public List<NodeInfo> searchCache(String condition, int start, int count) {
        List<NodeInfo> nodes = super.searchCache(condition, start, count);
        if (nodes != null && !nodes.isEmpty()) {
            for (NodeInfo node : nodes) {
                // Only a stored amount of exactly 0 is replaced, so a node that really has no
                // users is recounted on every search.
                if (node.getUserAmount() == 0) {
                    node.setUserAmount(countSubNodes(node.getNodeId()));
                }
            }
        }
        return nodes;
    }

    /**
     * Takes the node's stored path, e.g. "#5#3", and counts user rows whose node is either this
     * node or any node whose path starts with "#5#3#", limited to the current session's member id.
     * It returns 0 when the node has no path row, the cursor is empty, or the query throws; the
     * exception is only logged.
     */
    public long countSubNodes(final long nodeId) {
        OrgNodeExtend findNode = extendDao.findByNodeId(nodeId);
        long count = 0;
        if (findNode != null) {
            String condition = " (org__node_id in (select node_id from com_nd_smartcan_accountclient_model_orgnode_extend where path like '" + findNode.getPath() + "#%') "
                    + "OR org__node_id =" + nodeId
                    + ") and _member_id=" + SdkRegistry.getInstance().getSessionId();
            try {
                // The count runs against the user increment cache's table, whose name comes from
                // that DAO's cache key.
                final String tableName = new UserIncrementCacheDao().getCacheKey();
                Log2.warn("OrgNodeIncrementCacheDao", "tableName = " + tableName);
                Log2.warn("OrgNodeIncrementCacheDao", "selection = " + condition);
                Cursor cursor = DbManager.getInstance().getDb().query(tableName, new String[]{"count(*)"}, condition, null, null, null, null);
                if (cursor != null) {
                    try {
                        // A count(*) query yields one row, so only the first row is read.
                        if (cursor.moveToNext()) {
                            count = cursor.getLong(0);
                        }
                    } finally {
                        cursor.close();
                    }
                }
            } catch (Exception ex) {
                Log2.debug("OrgNodeIncrementCacheDao", ex.getMessage());
            }
        }
        Log2.warn("OrgNodeIncrementCacheDao", "getUserAmount = " + count);
        return count;
    }

    /**
     * 查询机构orgId中记录父机构节点为parentId的的二级节点。<br>
     *
     * @param orgId    机构orgId
     * @param parentId 父机构节点
     * @param count    数量, -1 表示不限
     * @param start    起始位置
     * @return 本地缓存中的节点信息
     */
    public List<NodeInfo> queryChildren(final long orgId, final long parentId, final int count, final int start) {
        // The ORDER BY travels inside the condition string, so children come back in descending
        // node_id order.
        String condition = "org_id = " + orgId + " AND parent_id =" + parentId + " ORDER BY node_id DESC";
        // A count of -1 is passed on as Integer.MAX_VALUE, which works as "no limit".
        return searchCache(condition, start, count == -1 ? Integer.MAX_VALUE : count);
    }

    @Override
    public void query(Map<String, Object> params) throws DataException {
        // tryLock returns at once when another sync holds the lock, so that caller only logs and
        // returns without waiting.
        if (syncLock.tryLock()) {
            Log2.error("OrgNodeIncrementCacheDao", "triggerSynchronize start");
            long time = System.currentTimeMillis();
            try {
                long startTick = getListTick(params);
                super.query(params);
                Log2.error("OrgNodeIncrementCacheDao", "同步节点完成, time=" + (System.currentTimeMillis() - time) + "ms");
                // The ticks taken before and after the sync are logged. Only the tick after the
                // sync is compared below.
                long endTick = getListTick(params);
                Log2.warn("OrgNodeIncrementCacheDao", "oldTick=" + startTick + ",newTick=" + endTick);
                // With no session, the sync result is kept but the path table is left as it was.
                if (!TextUtils.isEmpty(SdkRegistry.getInstance().getSessionId())) {
                    final PreferenceStore store = new PreferenceStore(AppContext.getContext());
                    // The key is per org and per session, e.g. org 5 in session "abc" gives
                    // "ORG_NODE_EXTEND_TICK_5_abc", so each user keeps an independent rebuild
                    // marker.
                    final String key = "ORG_NODE_EXTEND_TICK_" + params.get("org_id") + "_" + SdkRegistry.getInstance().getSessionId();
                    long orgNodeExtendTick = store.getLong(key, 0L);
                    Log2.warn("OrgNodeIncrementCacheDao", "orgNodeExtendTick=" + orgNodeExtendTick);
                    // The rebuild runs only when the list tick has moved past the stored one. The
                    // new tick is saved only after the rebuild finishes, so an interrupted rebuild
                    // is retried on the next query.
                    if (endTick > orgNodeExtendTick) {
                        Log2.error("OrgNodeIncrementCacheDao", "有更新，生成节点辅助数据开始");
                        long extendTime = System.currentTimeMillis();
                        extendDao.createSchema();
                        // org_id is parsed from its toString form, so both a Long and a numeric
                        // String in params work.
                        rebuildExtendTable(Long.parseLong(params.get("org_id").toString()));
                        store.saveLong(key, endTick);
                        Log2.error("OrgNodeIncrementCacheDao", "生成节点辅助数据完成, time=" + (System.currentTimeMillis() - extendTime) + "ms");
                    } else {
                        Log2.error("OrgNodeIncrementCacheDao", "节点没有更新");
                    }
                } else {
                    Log2.error("OrgNodeIncrementCacheDao", "用户登出， 不更新节点辅助表");
                }
            } catch (Exception ex) {
                Log2.debug("OrgNodeIncrementCacheDao", ex.getMessage());
            } finally {
                Log2.error("OrgNodeIncrementCacheDao", "triggerSynchronize end, time=" + (System.currentTimeMillis() - time) + "ms");
                syncLock.unlock();
            }
        } else {
            Log2.error("OrgNodeIncrementCacheDao", "有更新在运行中");
        }
    }

    /**
     * Lets callers sync an org by id without building the params map themselves.
     */
    public void synchronizeOrg(long orgId) throws DataException {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("org_id", orgId);
        query(params);
    }

    /**
     * true 已经同步过了
     */
    @Override
    public boolean exists(Map<String, Object> params) {
        PreferenceStore store = new PreferenceStore(AppContext.getContext());
        final String key = "ORG_NODE_EXTEND_TICK_" + params.get("org_id") + "_" + SdkRegistry.getInstance().getSessionId();
        long orgNodeExtendTick = store.getLong(key, 0L);
        Log2.warn("OrgNodeIncrementCacheDao", "orgNodeExtendTick=" + orgNodeExtendTick);
        // A stored tick above 0 means a path rebuild has completed at least once for this org and
        // session; the base check must also pass.
        return (orgNodeExtendTick > 0) && super.exists(params);
    }

    private void rebuildExtendTable(long orgId) throws DataException {
        // Parent id 0 selects the top-level nodes of the org.
        List<NodeInfo> rootNodes = queryChildren(orgId, 0, Integer.MAX_VALUE, 0);
        if (rootNodes != null && !rootNodes.isEmpty()) {
            for (NodeInfo nodeInfo : rootNodes) {
                // Each root starts from the path "#" + orgId, e.g. "#5", which becomes "#5#3" for
                // root 3.
                collectNodePaths(nodeInfo, "#" + orgId);
            }
            // Flushes the final batch of fewer than 500 entries.
            if (!pendingNodes.isEmpty()) {
                extendDao.saveAll(pendingNodes);
                pendingNodes.clear();
            }
            extendDao.deleteByOrgId(orgId);
        }
    }

    private void collectNodePaths(final NodeInfo nodeInfo, final String parentPath) throws DataException {
        // The login check runs at every node, so a logout during the walk aborts the rebuild with
        // error 1000.
        if (TextUtils.isEmpty(SdkRegistry.getInstance().getSessionId())) {
            throw new DataException(1000, "no login");
        }
        // For org 5, root 3 and its child 7, the paths are "#5#3" and "#5#3#7".
        final String path = parentPath + "#" + nodeInfo.getNodeId();
        List<NodeInfo> children = queryChildren(nodeInfo.getOrgId(), nodeInfo.getNodeId(), Integer.MAX_VALUE, 0);
        // The walk is depth-first, and a node's row is queued only after all of its descendants
        // have been queued.
        for (NodeInfo child : children) {
            collectNodePaths(child, path);
        }
        pendingNodes.add(new OrgNodeExtend(nodeInfo.getNodeId(), nodeInfo.getOrgId(), path));
        // Saving in batches of 500 keeps the buffer from holding the whole tree at once.
        if (pendingNodes.size() >= 500) {
            extendDao.saveAll(pendingNodes);
            // 清内存
            pendingNodes.clear();
        }
    }

    public void importFullData(long orgId, InputStream stream) throws IOException {
        // Loads a full gzip export into the node list cache using this DAO's request params and
        // list config, keyed by node_id.
        IncrementCacheUtil.importGzipStream(orgId, getRequestParam(), buildListRequest(), stream, "node_id");
    }
}
