package com.nd.smartcan.accountclient.model;

import com.d.a.a.o;
import com.d.a.a.r;
import com.d.a.a.u_2;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * 领域扩展属性
 *
 */
@r(a = r.a_2.NON_NULL)
public final class RealmExInfo implements Serializable {

    @u_2(a = "realm_exinfo")
    private Map<String, Object> realmExInfo = new HashMap<>();

    @o
    public Map<String, Object> getRealmExInfo() {
        return realmExInfo;
    }

}
