/*
 * Caches node data for organizations (node id, org id, path) in a table of the shared DbManager
 * database. Each row carries the current SdkRegistry session id in _member_id. createSchema must
 * run first to declare the table through CacheDb. saveAll writes a batch in one transaction;
 * queryNodes and findByNodeId read rows back; deleteByOrgId prunes rows whose node id is missing
 * from the table named by OrgNodeIncrementCacheDao. Rows are keyed by node id plus member id, so
 * each session keeps its own copy of a node.
 */
package com.nd.smartcan.accountclient.cache;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.nd.smartcan.accountclient.model.OrgNodeExtend;
import com.nd.smartcan.log.Log2;
import com.nd.smartcan.datalayer.storage.CacheDb;
import com.nd.smartcan.datalayer.storage.DbManager;
import com.nd.smartcan.datalayer.util.SdkRegistry;

import java.util.ArrayList;
import java.util.List;

/**
 * 机构节点扩展数据
 */
public final class OrgNodeExtendDao {
    private static final String TABLE_NAME = "com_nd_smartcan_accountclient_model_orgnode_extend";
    private static final String FIELD_MEMBER_ID = "_member_id";
    /**
     * Filled lazily by getNodeTableName and then reused by this instance.
     */
    private String nodeTableName;
    private static final String FIELD_NODE_ID = "node_id";
    private static final String FIELD_ORG_ID = "org_id";
    private static final String FIELD_NODE_PATH = "path";

    /**
     * Order matters: queryNodes reads cursor positions 0, 1 and 2 as node id, org id and path.
     */
    private static final String[] COLUMNS = {
            FIELD_NODE_ID,
            FIELD_ORG_ID,
            FIELD_NODE_PATH
    };

    public OrgNodeExtendDao(){
    }

    public void createSchema() {
        // JSON table description for CacheDb: node_id and org_id are numbers defaulting to 0, path
        // and _member_id are text, the primary key is (node_id, _member_id), and path is indexed.
        CacheDb.getInstance().execute("[\n" +
                "  {\n" +
                "    \"table_name\": \"com_nd_smartcan_accountclient_model_orgnode_extend\",\n" +
                "    \"version\": 20160718,\n" +
                "    \"columns\": [\n" +
                "      [\n" +
                "        \"node_id\",\n" +
                "        \"number\",\n" +
                "        \"0\"\n" +
                "      ],\n" +
                "      [\n" +
                "        \"org_id\",\n" +
                "        \"number\",\n" +
                "        \"0\"\n" +
                "      ],\n" +
                "      [\n" +
                "        \"path\",\n" +
                "        \"varchar\",\n" +
                "        \"''\"\n" +
                "      ],\n" +
                "      [\n" +
                "        \"" + FIELD_MEMBER_ID + "\",\n" +
                "        \"varchar\",\n" +
                "        \"'0'\"\n" +
                "      ],\n" +
                "      [\n" +
                "        \"primary key\",\n" +
                "        \"node_id," + FIELD_MEMBER_ID + "\",\n" +
                "        \"\"\n" +
                "      ]\n" +
                "    ],\n" +
                "    \"index\": [\n" +
                "      {\n" +
                "        \"name\": \"com_nd_smartcan_accountclient_model_orgnode_extend_path\",\n" +
                "        \"version\": 20160718,\n" +
                "        \"columns\": \"path\"\n" +
                "      }\n" +
                "    ]\n" +
                "  }\n" +
                "]\n");
    }

    public List<OrgNodeExtend> queryNodes(String where, String[] whereArgs){
        List<OrgNodeExtend> list = new ArrayList<OrgNodeExtend>();
        // where and whereArgs go straight to the query; null for both returns the rows of every
        // member.
        Cursor cursor = DbManager.getInstance().getDb().query(TABLE_NAME, COLUMNS,
                where,
                whereArgs,
                null,
                null,
                null);
        if (cursor != null) {
            try {
                // Builds one OrgNodeExtend per row; a null cursor or an empty result gives an
                // empty list, never null.
                while (cursor.moveToNext()) {
                    list.add(new OrgNodeExtend(cursor.getLong(0),
                            cursor.getLong(1),
                            cursor.getString(2)));
                }
            } finally {
                cursor.close();
            }

        }
        return list;
    }

    public OrgNodeExtend findByNodeId(long nodeId){
        // Limits the query to the current session's rows; since (node_id, _member_id) is the key,
        // at most one row matches, and it is returned, else null.
        List<OrgNodeExtend> list = queryNodes(FIELD_NODE_ID + " = ? and " + "_member_id=?",
                new String[]{String.valueOf(nodeId), SdkRegistry.getInstance().getSessionId()});
        return list == null || list.isEmpty() ? null : list.get(0);
    }

    public void saveAll(List<OrgNodeExtend> nodes){
        if(nodes == null || nodes.isEmpty()){
            return;
        }
        // One transaction for the whole batch: any exception skips setTransactionSuccessful, so
        // endTransaction rolls back every row of this call.
        DbManager.getInstance().getDb().beginTransaction();
        try {
            Log2.warn("OrgNodeExtendDao","start insert, size = " + nodes.size());
            for (final OrgNodeExtend node : nodes) {
                ContentValues values = new ContentValues();
                values.put(FIELD_NODE_ID, node.getNodeId());
                values.put(FIELD_ORG_ID,node.getOrgId());
                values.put(FIELD_NODE_PATH, node.getPath());
                //需要使用当前用户的 id
                values.put(FIELD_MEMBER_ID, SdkRegistry.getInstance().getSessionId());
                Log2.warn("OrgNodeExtendDao","insert " + values.toString());
                // CONFLICT_REPLACE overwrites a row with the same node id and member id, so saving
                // a node twice keeps the newer org id and path.
                DbManager.getInstance().getDb().insertWithConflict(TABLE_NAME, null,
                        values, SQLiteDatabase.CONFLICT_REPLACE);
            }
            DbManager.getInstance().getDb().setTransactionSuccessful();
        } catch (Exception e) {
            Log2.debug("OrgNodeExtendDao",e.getMessage() + "");
        } finally {
            DbManager.getInstance().getDb().endTransaction();
            Log2.warn("OrgNodeExtendDao","end insert, size = " + nodes.size());
        }
    }

    public void deleteByOrgId(long orgId){
        Log2.warn("OrgNodeExtendDao","delete "+ orgId);
        // Deletes this member's rows for the org whose node id is absent from the node cache
        // table. For example, with nodes 1 and 2 of org 5 stored here and only node 1 in that
        // table, node 2 is removed; the table name is spliced into the SQL rather than bound.
        DbManager.getInstance().getDb().delete(TABLE_NAME,
                FIELD_ORG_ID + " = ? and " + FIELD_NODE_ID + " not in (select " + FIELD_NODE_ID + " from " + getNodeTableName() + ") " + " and " + "_member_id=?",
                new String[]{String.valueOf(orgId), SdkRegistry.getInstance().getSessionId()});
    }

    private String getNodeTableName(){
        if(TextUtils.isEmpty(nodeTableName)){
            // Asks OrgNodeIncrementCacheDao for its cache key once and uses it as the table name
            // in deleteByOrgId's subquery.
            nodeTableName = new OrgNodeIncrementCacheDao().getCacheKey();
        }
        return nodeTableName;
    }

}
