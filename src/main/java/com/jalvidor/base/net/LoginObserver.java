/*
 * Dispatches LoginManager results by tag to overridable callbacks that do nothing by default. Only
 * login passes a payload; the other tags pass just the success flag, and unknown tags are ignored.
 */
package com.jalvidor.base.net;

import com.jalvidor.base.base.ApiResponse;
import com.jalvidor.base.common.entity.LoginInfo;
import com.jalvidor.base.ui.entity.ErrorInfo;
import com.jalvidor.lib.core.BusinessObserver;

public abstract class LoginObserver implements BusinessObserver {
    protected int[] types;

    @Override
    public int[] deliveryByManager() {
        if (types == null){
            // Defaults lazily to {0}, the same index runtime.getManager uses to fetch
            // LoginManager.
            types = new int[]{0};
        }
        return types;
    }

    @Override
    public void onResponse(boolean isSuccess, String tag, Object data) {
        if ("getDynamicCode".equals(tag)) {
            onDynamicCodeResult(isSuccess);
        } else if ("certification/center/login".equals(tag)) {
            if (isSuccess) {
                // Only extra is set on this payload: 1 when the server asks for a password change,
                // 0 otherwise.
                onLoginSuccess((ApiResponse<LoginInfo>) data);
            } else {
                // extra holds the auth type, and data is null when there was no error response or
                // it could not be converted.
                onLoginFailure((ApiResponse<ErrorInfo>) data);
            }
        } else if ("findPwdByMobile".equals(tag)) {
            onFindPwdResult(isSuccess);
        } else if ("account/changePassByBindedPhone".equals(tag)) {
            onChangePassResult(isSuccess);
        } else if ("certification/center/logout".equals(tag)) {
            onLogoutResult(isSuccess);
        }
    }

    public void onLoginSuccess(ApiResponse<LoginInfo> response) {
    }

    public void onDynamicCodeResult(boolean isSuccess) {
        
    }

    public void onLoginFailure(ApiResponse<ErrorInfo> response) {

    }

    public void onFindPwdResult(boolean isSuccess) {

    }

    public void onChangePassResult(boolean success) {

    }

    public void onLogoutResult(boolean isSuccess) {

    }

}
