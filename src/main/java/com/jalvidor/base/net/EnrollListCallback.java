/*
 * Observer for EnrollManager results. It subscribes to manager 3 and routes each notification by
 * its tag string to an overridable resp method. Casts depend on the payload EnrollManager sends
 * for each tag. Unknown tags are ignored.
 */
package com.jalvidor.base.net;

import com.jalvidor.base.base.ApiResponse;
import com.jalvidor.base.common.entity.CertificateList;
import com.jalvidor.base.common.entity.EnrollListResult;
import com.jalvidor.base.common.entity.RankingConfig;
import com.jalvidor.lib.core.BusinessObserver;

/**
 * EnrollManager(3) 的结果, 按 tag 分到各个 resp* 方法; 子类只重写需要的
 */
public abstract class EnrollListCallback implements BusinessObserver {

    /**
     * A subclass may set this before the first delivery query. Otherwise it defaults to manager 3
     * only.
     */
    protected int[] types;

    @Override
    public int[] deliveryByManager() {
        // The array is created lazily once and then reused on every call.
        if (types == null) {
            types = new int[]{3};
        }
        return types;
    }

    @Override
    public void onResponse(boolean isSuccess, String tag, Object data) {
        // Tags must match the strings EnrollManager passes to notifyObserver.
        if ("enroll/wait".equals(tag)) {
            // With getEnrollList("wait", …) the tag is "enroll/wait". Any type other than wait or
            // aready produces a tag that no branch handles.
            respGetWaitEnrollList(isSuccess, (EnrollListResult) data);
        } else if ("enroll/aready".equals(tag)) {
            respGetEnroledlList(isSuccess, (EnrollListResult) data);
        } else if ("plans/detail".equals(tag)) {
            // {detail or ServerMessage, plan id, refresh}
            Object[] reply = (Object[]) data;
            // The array holds the body or ServerMessage, the plan id, and a refresh flag that is
            // unboxed here.
            respGetTaskDetail(isSuccess, reply[0], (String) reply[1], (Boolean) reply[2]);
        } else if ("plans/expire_confirm".equals(tag)) {
            respExpireConfirm(isSuccess, (ApiResponse) data);
        } else if ("plans/certificates".equals(tag)) {
            // The cast is unchecked. The payload's extra carries the plan id.
            respPostCert(isSuccess, (ApiResponse<CertificateList>) data);
        } else if ("ranking/config".equals(tag)) {
            respGetTaskRankingConfig(isSuccess, (RankingConfig) data);
        }
    }

    /**
     * All resp methods default to doing nothing, so a subclass gets only the results it overrides.
     */
    public void respGetWaitEnrollList(boolean isSuccess, EnrollListResult result) {
    }

    public void respGetEnroledlList(boolean isSuccess, EnrollListResult result) {
    }

    /**
     * object: 成功时为 TaskDetailEn, 失败时为服务端的 ServerMessage(网络错误时为 null); planId: 所请求计划的 id
     */
    public void respGetTaskDetail(boolean isok, Object object, String planId, boolean refresh) {
    }

    /**
     * response 不为 null; 成功时 data 为 ExpireConfirmEntity
     */
    public void respExpireConfirm(boolean isOk, ApiResponse response) {
    }

    public void respPostCert(boolean isOk, ApiResponse<CertificateList> response) {
    }

    public void respGetTaskRankingConfig(boolean isOk, RankingConfig data) {
    }
}
