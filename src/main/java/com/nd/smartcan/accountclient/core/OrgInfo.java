/*
 * Organization record that also drives local caching of organization data through the shared
 * UCDaoFactory singleton. setAutoSync turns local mode on or off, and save pulls this organization
 * into the incremental cache when local mode is on. Both refresh the factory's synchronized flag
 * from validate, which checks that the node and user caches hold rows for this org_id.
 */
package com.nd.smartcan.accountclient.core;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.nd.smartcan.accountclient.cache.OrgNodeIncrementCacheDao;
import com.nd.smartcan.accountclient.cache.OrganizationIncrementCacheDao;
import com.nd.smartcan.accountclient.cache.UCDaoFactory;
import com.nd.smartcan.accountclient.cache.UserIncrementCacheDao;
import com.nd.smartcan.frame.exception.DataException;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * 机构列表
 * <p/>
 * 用户所在平台内的机构列表
 */

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonPropertyOrder({"org_id", "org_name", "org_exinfo"})
public final class OrgInfo implements Serializable {

    /**
     * 机构ID
     */
    @JsonProperty("org_id")
    private long orgId;

    /**
     * 机构自定义属性
     */
    @JsonProperty("org_exinfo")
    private Map<String, Object> orgExinfo = new HashMap<String, Object>();

    /**
     * 额外属性，外部不允许操作
     */
    @JsonIgnore
    private Map<String, Object> properties = new HashMap<String, Object>();

    @JsonProperty("org_id")
    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    @JsonIgnore
    public void setAutoSync(boolean isAutoSync) {
        // Changes state on the factory singleton shared by all callers, not on this instance.
        UCDaoFactory.getInstance().setLocal(isAutoSync);
        if (isAutoSync) {
            //同步数据完整性
            UCDaoFactory.getInstance().setWithSynchronized(validate());
        }
    }

    @JsonIgnore
    public void save() throws DataException {
        if (UCDaoFactory.getInstance().isLocal()) {
            OrganizationIncrementCacheDao orgDao = new OrganizationIncrementCacheDao();
            // The sync runs before validate so that the flag reflects the cache after the sync; an
            // unset orgId syncs org 0. If this step throws, the flag is not updated.
            orgDao.syncOrganization(this.orgId);
            UCDaoFactory.getInstance().setWithSynchronized(validate());
        }
    }

    @JsonIgnore
    public boolean validate() {
        Map<String, Object> query = new HashMap<String, Object>();
        query.put("org_id", this.orgId);
        OrgNodeIncrementCacheDao orgNodeDao = new OrgNodeIncrementCacheDao();
        // Both caches must have a match, and && skips the user cache query when no node row
        // exists.
        return orgNodeDao.exists(query) && new UserIncrementCacheDao().exists(query);
    }
}
