/*
 * Signs outgoing requests for the current user and recovers from authentication errors, holding
 * the token state in a process-wide singleton. The constructor registers two things with
 * SecurityDelegate: a send hook that adds a MAC Authorization header and a user-id-tagged
 * User-Agent, and an error handler. The error handler maps server codes to a token refresh, a
 * server-time refresh, a bounded retry, or invalidation. In the main process the session is loaded
 * from and saved to local storage, and refreshes go to the network under one shared lock. In other
 * processes refreshes are requested from a bound service, and the session is pulled from it by
 * syncSession on each getSession call.
 */
package com.nd.uc.authentication;

import android.os.RemoteException;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Base64;

import com.nd.smartcan.log.Log2;
import com.nd.smartcan.json.StringUtils;
import com.nd.smartcan.frame.dao.GlobalParams;
import com.nd.smartcan.frame.init.AppContext;
import com.nd.smartcan.net.core.ApiException;
import com.nd.smartcan.net.core.ClientResource;
import com.nd.smartcan.net.core.Logger;
import com.nd.smartcan.net.core.ServerErrorInfo;
import com.nd.smartcan.net.core.ClientResourceUtils;
import com.nd.smartcan.net.handler.Callback;
import com.nd.smartcan.net.handler.ErrorHandler;
import com.nd.smartcan.net.handler.FinalSendHandler;
import com.nd.smartcan.net.handler.HttpRequest;
import com.nd.smartcan.net.handler.Request;
import com.nd.smartcan.net.handler.SecurityDelegate;
import com.nd.smartcan.api2.KeyProvider;
import com.nd.smartcan.datalayer.util.SdkRegistry;
import com.nd.uc.authentication.model.GetServerTimeResult;
import com.nd.uc.authentication.model.LoginResult;
import com.nd.uc.authentication.model.TokenInfo;
import com.nd.smartcan.accountclient.AccountCallback;
import com.nd.smartcan.accountclient.service.UcCallback;
import com.nd.uc.authentication.service.UcServiceClient;
import com.nd.uc.authentication.storage.CurrentUserDao;
import com.nd.uc.authentication.storage.CurrentUserDaoLocalImpl;
import com.nd.uc.authentication.util.UCUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 自签名管理器
 *
 */
public final class AuthenticationManager {

    private static final String TAG = "UCAuthenticationManager";

    /**
     * The current user's state, or null when no user is stored or after invalidation. Every
     * signing and refresh path checks it before acting.
     */
    protected AuthState session;
    private int unavailableCount = 0;//Token维持不可用次数
    /**
     * Runs before each request is sent. Authorization and User-Agent changes happen only while a
     * session exists, but SDP-MIGRATED is set on every request that reaches this hook.
     */
    private FinalSendHandler signer = new FinalSendHandler() {
        @Override
        public void process(HttpRequest request) throws ApiException {
            if (session != null) {
                // A snapshot used for the user id below; the Authorization header reads the
                // session separately through getSession.
                AuthState session = AuthenticationManager.this.session;
                // getAuthorizationHeader returns null here when the session has no token.
                request.setHeader("Authorization", AuthenticationManager.this.getAuthorizationHeader(request));
                // The existing User-Agent, or "" when there is none, gets the Base64 text of the
                // decimal user id appended by ClientResourceUtils.
                request.setHeader("User-Agent",
                        ClientResourceUtils.appendUserAgent(AuthenticationManager.this.getUserAgent(request.getHeaders()),
                                Base64.encodeToString(String.valueOf(session.getUserId()).getBytes(), Base64.NO_WRAP)));

                // Sent when the facade switch is on; buildMacJson then also signs the sdp-* header
                // values.
                if (AuthFacade.getInstance().switchOn) {
                    request.setHeader("auth-header-switch", "true");
                }
            }
            request.setHeader("SDP-MIGRATED", "true");
        }

    };

    /**
     * Compares header names case-insensitively. If several User-Agent headers exist the last one
     * wins, and a null list or no match gives "".
     */
    private String getUserAgent(List<Header> headers) {
        String userAgent = "";
        if (headers != null) {
            for (Header header : headers) {
                if (StringUtils.equalsIgnoreCase(header.getName(), "User-Agent")) {
                    userAgent = header.getValue();
                }
            }

        }
        return userAgent;
    }

    /**
     * An empty callback registered as SecurityDelegate's callback; it overrides nothing.
     */
    private Callback fallbackHandler = new Callback() {
    };

    /**
     * Returns 1 only after a successful token or time refresh, or while an unavailable-token error
     * is under its limit. Every other case returns 0, including errors without a code and calls
     * when there is no session.
     */
    private ErrorHandler errorHandler = new ErrorHandler() {
        @Override
        public int handle(Request request, ApiException error) {
            ServerErrorInfo errorInfo = error.getErrorInfo();
            if (errorInfo == null || TextUtils.isEmpty(errorInfo.getCode())) {
                return 0;
            }
            if (session != null) {
                if (errorInfo.getCode().equals("UC/AUTH_TOKEN_EXPIRED")) {
                    // The refresh request itself passes through this handler. Refreshing again
                    // after that request expires would loop, so the session is invalidated
                    // instead.
                    if (!request.getPath().contains("/actions/refresh?persist=1")) {
                        try {
                            //如果错误码为token过期，则调用token刷新接口去刷新token
                            refreshToken();
                            return 1;
                        } catch (ApiException e) {
                            Log2.debug(TAG, "ErrorHandler.handle:" + e.getMessage());
                            return 0;
                        }
                    } else {
                        onInvalidToken();
                        return 0;
                    }
                } else if (errorInfo.getCode().equals("UC/AUTH_INVALID_TIMESTAMP")) {
                    try {
                        //更新时间
                        refreshServerTime();
                        return 1;
                    } catch (ApiException e) {
                        Log2.debug(TAG, "ErrorHandler.handle:" + e.getMessage());
                        return 0;
                    }
                } else if(errorInfo.getCode().equals("UC/AUTH_INVALID_TOKEN")) {
                    onInvalidToken();
                    return 0;
                } else if(errorInfo.getCode().equals("UC/AUTH_UNAVAILABLE_TOKEN")){
                    // The counter is reset only here. Counts 0 through 50 each return 1 and
                    // increment, so 51 such errors are retried and the 52nd since the last reset
                    // invalidates the session.
                    if(unavailableCount <= 50){
                        unavailableCount ++;
                        Log2.debug(TAG, "AUTH_UNAVAILABLE_TOKEN次数："+unavailableCount);
                        return 1;
                    } else {
                        Log2.debug(TAG, "AUTH_UNAVAILABLE_TOKEN次数："+unavailableCount+"，超过50,通知Token失效");
                        unavailableCount = 0;
                        onInvalidToken();
                        return 0;
                    }
                }
            }
            return 0;
        }
    };

    /**
     * Persistent store for the session. saveSession, removeStoredUser and loadSession touch it
     * only when mainProcess is true.
     */
    private CurrentUserDao storage = new CurrentUserDaoLocalImpl();
    /**
     * Overwritten in the constructor from UCUtil.isMainProcess. It chooses between local storage
     * with direct network refresh and delegation to the bound service.
     */
    private boolean mainProcess = true;

    /*当前用户token修改锁*/
    private final ReentrantLock tokenLock = new ReentrantLock();

    /**
     * Called by onInvalidToken after the session is cleared, when it is not null.
     */
    private AccountCallback invalidListener = null;

    private static volatile AuthenticationManager instance = null;
    /**
     * Double-checked lazy singleton. The first call runs the constructor, which reads storage or
     * binds the service and registers the global delegates.
     */
    public static AuthenticationManager getInstance() {
        if (instance == null) {
            synchronized (AuthenticationManager.class) {
                if (instance == null) {
                    instance = new AuthenticationManager();
                }
            }
        }
        return instance;
    }

    private AuthenticationManager() {
        // Requests use this value through the ${UCBaseUrlV10} placeholder. A value already present
        // in GlobalParams is kept.
        if (GlobalParams.getParam("UCBaseUrlV10") == null) {
            GlobalParams.putParam("UCBaseUrlV10", ApiEndpoints.getBaseUrl() + "v1.0/");
        }
        mainProcess = UCUtil.isMainProcess();
        Log2.debug(TAG, "进程名：" + UCUtil.getProcessName() + ",主进程：" + mainProcess);
        // Only the main process owns storage; other processes bind the UC service and later copy
        // its session in syncSession.
        if (mainProcess) {
            loadSession();
        } else {
            serviceClient = UcServiceClient.bind(AppContext.getContext());
        }
        // The user id and the key are both the current user id as text, or "0" with no session.
        // The value is read on each call, so it follows session changes.
        SdkRegistry.getInstance().setSession(new KeyProvider() {
            public String getUserId() {
                return String.valueOf(session == null ? 0 : session.getUserId());
            }

            @Override
            public String getKey() {
                return getUserId();
            }
        });
        // From here on, every request sent through SecurityDelegate is signed with this manager's
        // session and checked by errorHandler.
        registerDelegates();
    }
    /**
     * Set only in non-main processes by the constructor's bind call.
     */
    private UcServiceClient.ClientHandle serviceClient;//UC 服务端连接

    private void registerDelegates() {
        SecurityDelegate.getInstance().setCallback(fallbackHandler);
        SecurityDelegate.getInstance().setFinalSendHandler(signer);
        SecurityDelegate.getInstance().addErrorHandler(errorHandler);
        Logger.warn(TAG, "initSecurityDelegate success === ");
    }

    /**
     * Deletes the stored record first (main process only), because the user id is lost once the
     * field is null.
     */
    private void clearSession() {
        if (session != null) {
            removeStoredUser(session.getUserId());
        }
        session = null;
    }

    /**
     * 去刷新access token，如果失败则抛出ApiException异常。
     *
     * @throws ApiException
     */
    public void refreshToken() throws ApiException {
        Log2.debug(TAG, "刷新accessToken start");
        if (mainProcess) {
            // Without a session, token or refresh token, the call returns without doing anything
            // and without throwing.
            if (getSession() != null && getSession().getToken() != null && !TextUtils.isEmpty(getSession().getToken().getRefreshToken())) {
                //Token写锁，如果锁定说明其他线程正在刷新 Token
                boolean canLock = tokenLock.tryLock();
                // tokenLock is shared with refreshServerTime, so only one of the two network
                // updates runs at a time, and tryLock lets the first caller do the work.
                if (canLock) {
                    Log2.debug(TAG, "Token写锁定");
                    try {
                        String refreshToken = getSession().getToken().getRefreshToken();
                        // The refresh token is part of the path. errorHandler recognises this
                        // request by its "/actions/refresh?persist=1" part.
                        final String url = "${UCBaseUrlV10}tokens/" + refreshToken + "/actions/refresh?persist=1";
                        ClientResource cr = new ClientResource(url);
                        cr.setTraceEnabled(false);
                        cr.addHeader("uc-coll", UCUtil.getUserAgent(AppContext.getContext()));
                        // A failed fetch throws ApiException, which leaves the session unchanged
                        // and propagates after the lock is released.
                        LoginResult loginResult = cr.fetchWithUri(null, new LoginResult.LoginResultConverter());
                        TokenInfo token = new TokenInfo();
                        token.setAccessToken(loginResult.getAccessToken());
                        token.setRefreshToken(loginResult.getRefreshToken());
                        token.setExpiresAt(loginResult.getExpiresAt());
                        token.setMacKey(loginResult.getMacKey());
                        token.setMacAlgorithm(loginResult.getMacAlgorithm());
                        token.setServerTime(loginResult.getServerTime());
                        this.session.setToken(token);
                        // Records device uptime at the moment the new server time is stored;
                        // buildMacJson ages that server time from this point.
                        this.session.setSyncTime(SystemClock.elapsedRealtime());
                        saveSession(session, true);
                        //删除已经使用过的RefreshToken
                        deleteRefreshToken(refreshToken);
                        Log2.debug(TAG, "刷新accessToken end");
                    } finally {
                        Log2.debug(TAG, "Token写解锁");
                        tokenLock.unlock();
                    }
                } else {
                    // Locking then unlocking blocks until the holder finishes. This caller then
                    // returns without refreshing and relies on the other thread's result, which
                    // may have been a server-time update instead.
                    Log2.debug(TAG, "token正在刷新中，忽略本次调用");
                    //其他线程刷新 Token没完成，挂住线程，等待刷新完成后继续执行
                    tokenLock.lock();
                    tokenLock.unlock();
                }
            }
        } else {
            Log2.debug(TAG, "非主进程通过服务刷新accessToken ");
            // Success, failure and a 10-second timeout all return normally here. The new token
            // reaches this process later through syncSession.
            final CountDownLatch latch = new CountDownLatch(1);
            UcServiceClient.refreshToken(new UcCallback.UcCallbackStub() {
                @Override
                public void onSuccess() throws RemoteException {
                    latch.countDown();
                }

                @Override
                public void onFailure() throws RemoteException {
                    latch.countDown();
                }
            });
            try {
                latch.await(10L, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Log2.debug(TAG, "UcServiceClient.refreshToken： " + e.getMessage());
            }
            Log2.warn(TAG, "非主进程通过服务刷新accessToken 结束 ");
        }
        Log2.debug(TAG, "刷新accessToken end");
    }

    /**
     * Best effort: one retry, and an ApiException is only logged.
     */
    private void deleteRefreshToken(String refreshToken) {
        ClientResource cr = new ClientResource("${UCBaseUrlV10}refresh_tokens/${refresh_token}");
        cr.setTraceEnabled(false);
        try {
            cr.setRetryCount(1);
            cr.addUriParam("refresh_token", refreshToken);
            cr.deleteAsString();
        } catch (ApiException e) {
            Log2.debug(TAG, "删除RefreshToken失败，不影响使用" + e.getMessage());
        }
    }

    /**
     * 获取当前用户信息
     */
    public AuthState getSession() {
        // In non-main processes this first pulls the service's copy, so each call may cross
        // processes.
        syncSession();
        return session;
    }


    /**
     * 计算 mac
     *
     * @param host
     * @param path
     * @param httpMethod
     * @param nonce
     * @param macKey
     * @param identityHeaders
     * @return
     */
    protected String computeMac(String host, String path, String httpMethod, String nonce, String macKey, String[] identityHeaders) {

        // Signed text is nonce, method, path and host, each followed by a newline, for example
        // "n\nGET\n/p\nh\n", then each identity header value plus a newline.
        StringBuilder sb = new StringBuilder();
        sb.append(nonce).append('\n').append(httpMethod).append('\n').append(path).append('\n')
                .append(host).append('\n');

        if (identityHeaders != null && identityHeaders.length >= 1) {
            // Sorts the array in place by value, so the signed order depends on the values and not
            // on the name order collectSdpHeaders produced.
            Arrays.sort(identityHeaders);
            for (String header : identityHeaders) {
                sb.append(header).append('\n');
            }
        }

        // Yields "" when the MAC cannot be computed.
        return hmacSha256(sb.toString(), macKey);
    }

    /**
     * 计算MAC：{"access_token":"...","mac":"...","nonce":"..."}
     *
     * @param host   域名
     * @param path   请求路径
     * @param method http method
     * @return MAC
     */
    String buildMacJson(String host, String path,
                        String method, List<Header> headers) {
        String[] identityHeaders = null;
        AuthState session = getSession();
        if (session != null && session.getToken() != null) {
            String accessToken = session.getToken().getAccessToken();

            //前者是服务器的时间
            long diff = SystemClock.elapsedRealtime() - session.getSyncTime();
            // The nonce is the estimated current server time in milliseconds, a colon, and 8
            // random characters.
            String nonce = (session.getToken().getServerTime().getTime() + diff) + ":" + UCUtil.randomString(8);
            if (AuthFacade.getInstance().switchOn) {
                identityHeaders = collectSdpHeaders(headers);
            }
            String mac = computeMac(host, path,
                    method, nonce,
                    session.getToken().getMacKey(),
                    identityHeaders);
            // getAuthorizationHeader parses this string back into its three fields.
            String auth = "{\"access_token\":\"%s\",\"mac\":\"%s\",\"nonce\":\"%s\"}";
            return String.format(auth, accessToken, mac, nonce);
        } else {
            // No session or no token means no Authorization value.
            return null;
        }
    }

    /**
     * Used only outside the main process. It adopts the service's user when there is no local one,
     * or when both have tokens whose server times differ; a null answer keeps the local session.
     */
    private void syncSession() {
        if (!mainProcess) {
            //非主进程，监听主进程更新信息
            AuthState currentUser = UcServiceClient.getCurrentUser();
            if (currentUser != null) {
                if (session == null) {
                    session = currentUser;
                } else if (currentUser.getToken() != null && session.getToken() != null) {
                    // Each main-process refresh stores a new server time, so a differing value
                    // marks an update made there.
                    if (currentUser.getToken().getServerTime().getTime() != session.getToken().getServerTime().getTime()) {
                        session = currentUser;
                    }
                }
            }
        }
    }

    /**
     * Same lock pattern as refreshToken, but this updates only the existing token's server time
     * and sync anchor. A session without a token still fetches the time but stores nothing.
     */
    void refreshServerTime() throws ApiException {
        Log2.debug(TAG, "更新服务器时间 start");
        if (mainProcess) {
            if (this.session != null) {
                // Snapshot, so the update below lands on the session that passed the null check.
                final AuthState session = this.session;
                boolean canLock = tokenLock.tryLock();
                if (canLock) {
                    Log2.debug(TAG, "Token写锁定");
                    try {
                        final String url = "${UCBaseUrlV10}server/time";
                        ClientResource cr = new ClientResource(url);
                        cr.setTraceEnabled(false);
                        Date serverTime = cr.fetchAsType(new GetServerTimeResult.GetServerTimeResultConverter());
                        if (session.getToken() != null) {
                            session.getToken().setServerTime(serverTime);
                            session.setSyncTime(SystemClock.elapsedRealtime());
                            saveSession(session, true);
                        }
                    } finally {
                        Log2.debug(TAG, "Token写解锁");
                        tokenLock.unlock();
                    }
                } else {
                    Log2.debug(TAG, "更新服务器时间中，忽略本次调用");
                    //其他线程更新没完成，挂住线程，等待完成后继续执行
                    tokenLock.lock();
                    tokenLock.unlock();
                }
            }
        } else {
            Log2.debug(TAG, "非主进程通过服务更新服务器时间");
            final CountDownLatch latch = new CountDownLatch(1);
            // Non-main processes ask the service through renewToken and wait at most 10 seconds;
            // success, failure and timeout all return normally.
            UcServiceClient.renewToken(new UcCallback.UcCallbackStub() {
                @Override
                public void onSuccess() throws RemoteException {
                    latch.countDown();
                }

                @Override
                public void onFailure() throws RemoteException {
                    latch.countDown();
                }
            });
            try {
                latch.await(10L, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Log2.debug(TAG, "UcServiceClient.updateServerTime： " + e.getMessage());
            }
            Log2.warn(TAG, "非主进程通过服务更新服务器时间 结束 ");

        }
        Log2.debug(TAG, "更新服务器时间 end");
    }
    private String getAuthorizationHeader(HttpRequest request) {
        if (request == null) {
            return null;
        }
        // Host, path, the method name from UCUtil.httpMethodName and the headers feed
        // buildMacJson.
        String json = buildMacJson(request.getHost(), request.getPath(), UCUtil.httpMethodName(request.getPort()), request.getHeaders());
        String value = null;
        if (!TextUtils.isEmpty(json)) {
            try {
                JSONObject obj = new JSONObject(json);
                String access_token = obj.getString("access_token");
                String mac = obj.getString("mac");
                String nonce = obj.getString("nonce");
                // Produces " MAC id=\"<token>\",nonce=\"<nonce>\",mac=\"<mac>\"" with a leading
                // space. The value stays null when the JSON is empty or cannot be parsed.
                value = " MAC id=\"" + access_token + "\",nonce=\"" + nonce + "\",mac=\"" + mac + "\"";
            } catch (JSONException e) {
                Log2.debug(TAG, "getMACContent:" + e.getMessage());
            }
        }
        return value;
    }

    /**
     * Returns the values of headers whose lowercased name matches the sdp- pattern, ordered by
     * name case-insensitively. A null or empty list, or no matches, gives an empty array, which
     * computeMac skips.
     */
    private static String[] collectSdpHeaders(List<Header> headers) {
        List<String> arrList = new ArrayList<>();
        // A name is "sdp-", a letter, then up to 15 letters, digits, '_' or '-', so at most 20
        // characters. "SDP-App-Id" matches, "sdp-1x" does not.
        final String pattern = "^sdp-[a-zA-Z][a-zA-Z0-9_-]{0,15}$";
        final List<Header> list = new ArrayList<>();

        if (headers != null && !headers.isEmpty()) {
            for (final Header sdpHeader : headers) {
                String name = sdpHeader.getName().toLowerCase();
                if (matches(name, pattern)) {
                    list.add(sdpHeader);
                }
            }

            if (!list.isEmpty()) {
                Collections.sort(list, new Comparator<Header>() {
                    @Override
                    public int compare(Header lhs, Header rhs) {
                        return lhs.getName().toLowerCase().compareToIgnoreCase(rhs.getName());
                    }
                });

                for (final Header header : list) {
                    arrList.add(header.getValue());
                }
            }
        }

        return arrList.toArray(new String[arrList.size()]);
    }

    /**
     * Compiles the pattern on every call and requires the whole string to match.
     */
    private static boolean matches(String s, String expr) {
        Pattern pattern = Pattern.compile(expr);
        java.util.regex.Matcher m = pattern.matcher(s);
        return m.matches();
    }

    /**
     * 当前用户失效
     */
    private void onInvalidToken() {
        // The session is cleared before the listener runs, so the listener sees no session.
        clearSession();
        if (invalidListener != null) {
            Log2.warn(TAG, "onInvalidToken start");
            long timestamp = System.currentTimeMillis();
            try {
                // Listener exceptions are logged and not passed on; the time the listener took is
                // logged below.
                invalidListener.onDone();
            } catch (Exception e) {
                Log2.info(TAG, "onInvalidToken error" + e.getMessage());
            }
            timestamp = System.currentTimeMillis() - timestamp;
            Log2.warn(TAG, "onInvalidToken end, time=" + timestamp + "ms");
        }
    }

    private static String hmacSha256(String value, String key) {
        try {
            // The key bytes use the platform default charset, as does the signed text below.
            SecretKey secretKey = new SecretKeySpec(key.getBytes(), "HmacSHA256");
            Mac mac = Mac.getInstance(secretKey.getAlgorithm());
            mac.init(secretKey);
            byte[] result = mac.doFinal(value.getBytes());
            // Base64.DEFAULT ends the output with a newline; trim removes it, leaving 44
            // characters for the 32-byte result.
            return Base64.encodeToString(result, Base64.DEFAULT).trim();
        } catch (Exception ex) {
            Log2.debug(TAG, ex.getMessage());
        }
        return "";
    }

    /**
     * Returns on null and persists only in the main process; the isAutoLogin argument is not read.
     */
    private void saveSession(AuthState session, boolean isAutoLogin) {
        if (session == null) {
            return;
        }
        if (mainProcess) {
            storage.saveCurrentUser(session);
        }
    }

    private void removeStoredUser(long userId) {
        if (mainProcess) {
            storage.deleteByAccountId(userId);
        }
    }

    private void loadSession() {
        if (mainProcess) {
            // Null when storage holds no current user, which leaves signing and refresh inactive
            // until a session is set.
            session = storage.getCurrentUser();
        }
    }
}
