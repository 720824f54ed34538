/*
 * Base observer that passes only successful, non-null results tagged "static/warmart/bigdata.info"
 * to onBigDataResult, whose default body does nothing, so subclasses override it.
 */
package com.jalvidor.base.net;

import com.jalvidor.base.base.ApiResponse;
import com.jalvidor.base.ui.entity.MaidianConfig;
import com.jalvidor.lib.core.BusinessObserver;

public abstract class BigDataObserver implements BusinessObserver {

    protected int[] types;
    @Override
    public int[] deliveryByManager() {
        // Defaults lazily to {8}; a subclass that assigns types first keeps its own list.
        if (types == null){
            types = new int[]{8};
        }
        return types;
    }

    @Override
    public void onResponse(boolean isSuccess, String tag, Object data) {
        if ("static/warmart/bigdata.info".equals(tag)){
            if(isSuccess && data != null){
                onBigDataResult(isSuccess,(ApiResponse<MaidianConfig>) data);
            }
        }
    }

    public void onBigDataResult(boolean success, ApiResponse<MaidianConfig> result) {

    }
}
