/*
 * Runs account operations against ServerUrls.accountUrl: sending a dynamic code, login, resetting
 * and changing the password, and logout. Each asynchronous result is published through
 * notifyObserver with a string tag that LoginObserver switches on. A successful login or password
 * reset writes the ticket and tenant into global AppPreferences. Logout clears them, stops
 * downloads, reopens LoginActivity and zeroes the badge count and user id. After registerObserver,
 * sessionObserver reacts to a session change from MessageManager by logging out without the login
 * page and then detaching itself.
 */
package com.jalvidor.base.net;

import android.text.TextUtils;

import com.jalvidor.base.base.ApiResponse;
import com.jalvidor.base.base.ElnAppRuntime;
import com.jalvidor.base.common.ServerUrls;
import com.jalvidor.base.common.entity.LoginInfo;
import com.jalvidor.base.common.util.AppForeground;
import com.jalvidor.base.common.util.AppPreferences;
import com.jalvidor.base.common.util.PasswordUtil;
import com.jalvidor.base.common.util.RegionUtil;
import com.jalvidor.base.common.util.SessionInfo;
import com.jalvidor.base.http.ApiCallback;
import com.jalvidor.base.http.RetrofitFactory;
import com.jalvidor.base.service.download.DownloadManager;
import com.jalvidor.base.ui.activity.LoginActivity;
import com.jalvidor.base.ui.entity.ErrorInfo;
import com.jalvidor.lib.base.BaseApplication;
import com.jalvidor.lib.core.AppRuntime;
import com.jalvidor.lib.core.BusinessManager;
import com.jalvidor.lib.log.FLog;
import com.jalvidor.lib.util.EnvironmentUtils;
import com.nd.sdp.android.im.push.sdk.IMPushSdk;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Converter;
import retrofit2.Response;
import retrofit2.Retrofit;

public class LoginManager extends BusinessManager {
    private ElnAppRuntime runtime;
    private Retrofit retrofit = RetrofitFactory.create(ServerUrls.accountUrl);
    private LoginApi api = retrofit.create(LoginApi.class);
    /**
     * Fetches LoginManager and MessageManager from the runtime by index 0 and 1. Because it
     * removes itself after the logout call, further session changes are ignored until
     * registerObserver adds it again.
     */
    private SessionObserver sessionObserver = new SessionObserver() {
        @Override
        public void onSessionChanged(boolean isKickout, SessionInfo sessionInfo) {
            if(runtime != null){
                LoginManager loginManager = (LoginManager) runtime.getManager(0);
                loginManager.logout(runtime,false);
                MessageManager messageManager = (MessageManager) runtime.getManager(1);
                messageManager.removeObserver(sessionObserver);
            }

        }
    };

    public LoginManager(ElnAppRuntime runtime) {
        this.runtime = runtime;
    }

    /**
     * Overseas regions add a fixed country_code. Both success and failure carry NULL as data.
     */
    public void requestDynamicCode(int dynamicType, String tenantCode, String phone) {
        Map<String, String> params = new HashMap<>();
        params.put("mobile_phone", phone);
        params.put("type", Integer.toString(dynamicType));
        params.put("tenant_code", tenantCode);
        if (RegionUtil.isOverseas()) {
            params.put("country_code", "65");
        }

        api.sendDynamicCode(params).enqueue(new ApiCallback<Void>() {
            @Override
            public void onSuccess(Call<Void> call, Response<Void> response, int httpCode) {
                notifyObserver(true, "getDynamicCode", BusinessManager.NULL);
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t, Response<Void> errResponse, int httpCode) {
                notifyObserver(false, "getDynamicCode", BusinessManager.NULL);
            }
        });
    }

    /**
     * Every type except 2 has its password encrypted here, and type 2 sends it as given. Types 4
     * and 5 are encrypted a second time in buildLoginParams: with a timestamp of 1000 the sent
     * value is encrypt(encrypt(pass) + "1000"). This path also asks for the read_privacy list.
     */
    public void login(int authType, String tenantCode, String user, String pass, boolean force, String dynamicCode) {
        if (authType != 2) {
            pass = PasswordUtil.encrypt(pass);
        }
        Map<String, Object> params = buildLoginParams(authType, tenantCode, user, pass, force, dynamicCode, true);
        performLogin(params);
    }

    /**
     * Unlike login, this encrypts for every auth type including 2, and it leaves out read_privacy
     * by passing exactPrivacy false.
     */
    public void loginRaw(int authType, String tenantCode, String user, String pass, boolean force, String dynamicCode) {
        pass = PasswordUtil.encrypt(pass);
        Map<String, Object> params = buildLoginParams(authType, tenantCode, user, pass, force, dynamicCode, false);
        performLogin(params);
    }

    /**
     * Values are a mix of strings and a List, hence Map<String, Object>. type is always stored as
     * a string, which performLogin relies on when it parses it back.
     */
    private Map<String, Object> buildLoginParams(int authType, String tenantCode, String user, String pass, boolean force, String dynamicCode, boolean exactPrivacy) {
        Map<String, Object> params = new HashMap<>();
        params.put("type", Integer.toString(authType));
        params.put("user_name", user);

        // 类型 4、5 用带时间戳的摘要作为密码
        if (authType == 4 || authType == 5) {
            long timeStamp = System.currentTimeMillis();
            params.put("time_stamp", String.valueOf(timeStamp));
            // The same millisecond reading goes into time_stamp and onto the end of the digested
            // string, so the server can repeat the digest.
            pass = PasswordUtil.encrypt(pass + timeStamp);
            params.put("password", pass);
        } else {
            params.put("password", pass);
        }
        params.put("tenant_code", tenantCode);
        params.put("skip_duplicate_entries", Boolean.toString(force));
        params.put("device_code", EnvironmentUtils.getDeviceId());

        // TextUtils.isEmpty treats null and "" alike, so the code key is sent only when a real
        // value is given.
        if (!TextUtils.isEmpty(dynamicCode)) {
            params.put("code", dynamicCode);
        }
        if (exactPrivacy) {
            List<String> blockedPsv = Arrays.asList(new String[]{"duoxue", "e", "teacher", "mall"});
            params.put("read_privacy", blockedPsv);
        }
        if (RegionUtil.isOverseas()) {
            params.put("country_code", "65");
        }
        // The log line carries type, tenant, user and force but not the password.
        FLog.d("LoginProtocol", "start login:type=" + authType + "tenant=" + tenantCode + " user=" + user + " force=" + force);
        return params;
    }

    private void performLogin(Map<String, Object> params) {
        // type, tenant_code and user_name are read back from the map so the callbacks can use them
        // without extra parameters.
        final int type = Integer.parseInt((String) params.get("type"));
        final String tenantCode = (String) params.get("tenant_code");
        final String username = (String) params.get("user_name");
        // The failure payload carries the auth type in extra so observers can tell which kind of
        // login failed.
        final ApiResponse<ErrorInfo> response = new ApiResponse<>();
        response.extra = type;
        final ApiResponse<LoginInfo> success = new ApiResponse<>();
        api.login(params).enqueue(new ApiCallback<LoginInfo>() {
            @Override
            public void onSuccess(Call<LoginInfo> call, Response<LoginInfo> response, int httpcode) {
                // In this callback the parameter named response shadows the outer ApiResponse,
                // which is why the success payload uses the separate success object.
                LoginInfo info = response.body();
                // All keys are written in one chained commit. tenantCode comes from the request,
                // not from the response.
                AppPreferences.getInstance()
                        .putGlobalString("ticket", info.ticket)
                        .putGlobalString("tenantId", info.tenantId)
                        .putGlobalString("alias", info.alias)
                        .putGlobalString("tenantCode", tenantCode)
                        .putGlobalBoolean("key_isOnline", true)
                        .putGlobalString("SHARE_Tenant", tenantCode)
                        .putGlobalString("nameAndtenant", username + tenantCode)
                        .commit();
                // 设备 token 绑定到刚登录的账号, 同登录状态下启动时一样
                new PushTokenBinder().bind(IMPushSdk.INSTANCE.getDeviceid());
                FLog.d("LoginProtocol", "login success");
                // extra is 1 when the account must change its password and 0 otherwise; data is
                // left unset.
                if (info.needToChangePwd) {
                    success.extra = 1l;
                } else {
                    success.extra = 0l;
                }
                notifyObserver(true, "certification/center/login", success);

                FLog.requestLogConfig();
            }

            @Override
            public void onFailure(Call<LoginInfo> call, Throwable t, Response<LoginInfo> errResponse, int httpCode) {
                // When errResponse is null, as on a transport failure, or when the error body
                // cannot be converted, data stays null; observers are notified either way.
                ErrorInfo info = null;
                try {
                    if (errResponse != null) {
                        // The ErrorInfo converter comes from the same Retrofit instance used for
                        // requests, so error bodies are decoded the same way as success bodies.
                        Converter<ResponseBody, ErrorInfo> converter = retrofit.responseBodyConverter(ErrorInfo.class, ErrorInfo.class.getAnnotations());
                        info = converter.convert(errResponse.errorBody());
                    }
                    response.data = info;
                } catch (IOException e) {
                    e.printStackTrace();
                }

                notifyObserver(false, "certification/center/login", response);
            }
        });
    }

    public void resetPasswordByMobile(final String tenantCode, String mobile, String code) {
        Map<String, String> params = new HashMap<>();
        params.put("tenant_code", tenantCode);
        params.put("mobile_phone", mobile);
        params.put("valid_code", code);
        // mobilePre stays null outside overseas regions and is passed to resetPassword as null.
        String mobilePre = null;
        if (RegionUtil.isOverseas()){
            mobilePre = "65";
        }
        api.resetPassword(tenantCode, mobile, code,mobilePre).enqueue(new ApiCallback<Map<String, String>>() {
            @Override
            public void onSuccess(Call<Map<String, String>> call, Response<Map<String, String>> response, int httpCode) {
                // tenantId and ticket come from the response map and tenantCode from the argument.
                // Unlike login, this does not write alias or the online flag.
                Map<String, String> data = response.body();
                String tenantId = data.get("tenantId");
                String ticket = data.get("ticket");
                AppPreferences.getInstance()
                        .putGlobalString("ticket", ticket)
                        .putGlobalString("tenantId", tenantId)
                        .putGlobalString("tenantCode", tenantCode)
                        .commit();
                notifyObserver(true, "findPwdByMobile", BusinessManager.NULL);
            }

            @Override
            public void onFailure(Call<Map<String, String>> call, Throwable t, Response<Map<String, String>> errResponse, int httpCode) {
                notifyObserver(false, "findPwdByMobile", BusinessManager.NULL);
            }
        });
    }

    public void changePassword(String newPass) {
        Map<String, String> params = new HashMap<>();
        // Only the new password is sent, encrypted the same way as a login password, and the
        // result carries no payload.
        params.put("new_pass", PasswordUtil.encrypt(newPass));
        api.changePassword(params).enqueue(new ApiCallback<Void>() {

            @Override
            public void onFailure(Call<Void> call, Throwable t, Response<Void> errResponse, int httpCode) {
                notifyObserver(false, "account/changePassByBindedPhone", BusinessManager.NULL);
            }

            @Override
            public void onSuccess(Call<Void> call, Response<Void> response, int httpCode) {
                notifyObserver(true, "account/changePassByBindedPhone", BusinessManager.NULL);
            }
        });
    }


    /**
     * Needs runtime.getManager(1) to be a MessageManager. Besides attaching sessionObserver, it
     * resets the foreground flag to false.
     */
    public void registerObserver() {
        MessageManager messageManager = (MessageManager) runtime.getManager(1);
        messageManager.addObserver(sessionObserver);
        AppForeground.setForeground(false);
    }

    public void logout(final AppRuntime runtime,final boolean showLoginPage) {
        // When the user is not logged in, nothing is sent and no observer is notified.
        if (ElnAppRuntime.isLoggedIn()){
            api.logout().enqueue(new ApiCallback<Void>(false) {
                @Override
                public void onSuccess(Call<Void> call, Response<Void> response, int httpCode) {
                    // Success and failure both clear local state and destroy the runtime, so the
                    // device logs out locally whatever the server answers; observers tell the two
                    // apart only by isSuccess.
                    clearLoginState(showLoginPage);
                    notifyObserver(true, "certification/center/logout", BusinessManager.NULL);
                    // runtime.onDestroy comes last, after clearing and notifying, and acts on the
                    // runtime passed in, while clearLoginState works on the field runtime.
                    runtime.onDestroy();

                }

                @Override
                public void onFailure(Call<Void> call, Throwable t, Response<Void> errResponse, int httpCode) {
                    clearLoginState(showLoginPage);
                    notifyObserver(false, "certification/center/logout", BusinessManager.NULL);
                    runtime.onDestroy();
                }
            });
        }
    }

    private void clearLoginState(boolean showLoginPage) {
        // Sets key_isOnline to false, blanks ticket and removes tenantId and is_alias_bind.
        // tenantCode, alias and the other keys written at login stay.
        AppPreferences.getInstance().putGlobalBoolean("key_isOnline", false).removeKey("tenantId").putGlobalString("ticket","").removeKey("is_alias_bind").commit();
        DownloadManager.getInstance().setAutoDownload(false);
        DownloadManager.getInstance().cancelAll();
        // showLoginPage is passed through to LoginActivity.launch; the session observer passes
        // false.
        LoginActivity.launch(BaseApplication.getInstance(), showLoginPage, false);
        ((BadgeManager) runtime.getManager(13)).setCount(0);
        AppForeground.setForeground(false);
        // The badge count and the user id both go back to 0.
        runtime.setUserId(0L);
    }

}
