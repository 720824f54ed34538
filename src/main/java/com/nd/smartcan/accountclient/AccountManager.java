/*
 * Keeps the signed-in account for the app and signs every outgoing request with it. The
 * constructor seeds default base URLs, then either loads the stored user (main process) or
 * connects to a service client (other processes), and finally registers a request interceptor and
 * an error handler with the network SecurityDelegate. The interceptor adds a MAC Authorization
 * header from the access token, a nonce derived from server time, and an HMAC-SHA256 signature.
 * The error handler maps auth error codes to a token refresh, a server time sync, a retry count,
 * or logout plus listener notification. Refresh and time sync share one lock.
 */
package com.nd.smartcan.accountclient;

import android.content.Context;
import android.content.Intent;
import android.os.RemoteException;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Base64;

import com.nd.smartcan.accountclient.core.ErrorCode;
import com.nd.smartcan.accountclient.core.LoginResult;
import com.nd.smartcan.accountclient.core.ServerTimeResult;
import com.nd.smartcan.accountclient.core.ServerUrls;
import com.nd.smartcan.accountclient.core.Session;
import com.nd.smartcan.accountclient.cache.CurrentUserDao;
import com.nd.smartcan.accountclient.cache.CurrentUserLocalDao;
import com.nd.smartcan.accountclient.callback.UcMarker;
import com.nd.smartcan.accountclient.util.UcExceptionReporterHelper;
import com.nd.smartcan.accountclient.service.UcCallback;
import com.nd.smartcan.accountclient.service.UcServiceClient;
import com.nd.smartcan.log.Log2;
import com.nd.smartcan.json.StringUtils;
import com.nd.smartcan.frame.init.AppContext;
import com.nd.smartcan.frame.dao.GlobalParams;
import com.nd.smartcan.net.core.ClientResource;
import com.nd.smartcan.net.core.ClientResourceUtils;
import com.nd.smartcan.net.core.Logger;
import com.nd.smartcan.net.core.ServerErrorInfo;
import com.nd.smartcan.net.handler.Callback;
import com.nd.smartcan.net.handler.ErrorHandler;
import com.nd.smartcan.net.handler.FinalSendHandler;
import com.nd.smartcan.net.handler.HttpRequest;
import com.nd.smartcan.net.handler.Request;
import com.nd.smartcan.datalayer.util.SdkRegistry;
import com.nd.smartcan.api2.KeyProvider;

import java.util.Date;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements Callback so this single, lazily created instance can be handed to SecurityDelegate as
 * its callback.
 */
public final class AccountManager implements Callback {
	/**
	 * Volatile so the double-checked creation in getInstance publishes a fully constructed object
	 * to other threads.
	 */
	private static volatile AccountManager instance;

	private String pendingCaptchaUrl = null;

	// 保存当前用户
	private CurrentUserDao sessionStore = new CurrentUserLocalDao();
	/**
	 * Null means nobody is logged in, which the interceptor and error handler test on every
	 * request.
	 */
	private Account session; // 当前用户信息
	private Marker cachedSession = null;
	/**
	 * Starts false; only when true, and only in the main process, does syncSessionFromCache
	 * replace the in-memory account from the store.
	 */
	private boolean sessionCacheEnabled = false;
	/**
	 * Used only while nobody is logged in: when guestAccessEnabled is set and orgName is
	 * non-empty, the interceptor sends orgName as an Orgname header.
	 */
	private String orgName;
	private boolean guestAccessEnabled;

	public static AccountManager getInstance() {
		if (instance == null) {
			synchronized (AccountManager.class) {
				if (instance == null) {
					instance = new AccountManager();
				}
			}
		}
		return instance;
	}

	/**
	 * Decides whether the account is read from and written to the local store (true) or pulled
	 * from the service client (false); set once in the constructor.
	 */
	private boolean mainProcess = true; // 是否主进程的标志位

	private AccountManager() {
		// Each base URL is written only if absent, so values put into GlobalParams before the
		// first getInstance call are kept; UCBaseUrl is what the ${UCBaseUrl} URLs below refer to.
		if (GlobalParams.getParam("UCBaseUrl") == null) {
			GlobalParams.putParam("UCBaseUrl",
					ServerUrls.getApiBaseUrl() + "v0.93/");
		}
		
		if (GlobalParams.getParam("CSSessionUrl") == null) {
			GlobalParams.putParam("CSSessionUrl",
					ServerUrls.getCommonBaseUrl() + "v0.1/");
		}

		if (GlobalParams.getParam("ContentBaseUrl") == null) {
			GlobalParams.putParam("ContentBaseUrl",
					ServerUrls.getCsBaseUrl() + "v0.1/");
		}

		if (GlobalParams.getParam("CaptchaBaseUrl") == null) {
			setCaptchaBaseUrl("https://captcha.platform.example/v0.1/");
		}

		mainProcess = UcUtil.isMainProcess();
		Log2.debug("UCManager", "进程名：" + UcUtil.getProcessName() + ",主进程："
				+ mainProcess);
		if (mainProcess) {
			this.initSessionCache();
		} else {
			serviceClient = UcServiceClient.connect(AppContext.getContext());
		}

		// The key is the current user id as text, so with no session it is "0".
		SdkRegistry.getInstance().setSession(new KeyProvider() {

			public String userIdString() {
				return String.valueOf(getUserId());
			}

			@Override
			public String getKey() {
				return userIdString();
			}
		});

		// Hooks this manager into SecurityDelegate so requests pass through the interceptor and
		// failures through the error handler.
		initSecurityDelegates();
	}

	@Deprecated
	public void initSecurityDelegates() {
		// Both handlers are created only on the first call, so later calls register the same
		// objects again.
		initRequestInterceptor();
		initResponseErrorHandler();

		com.nd.smartcan.net.handler.SecurityDelegate.getInstance().setCallback(
				this);
		com.nd.smartcan.net.handler.SecurityDelegate.getInstance()
				.setFinalSendHandler(requestInterceptor);
		com.nd.smartcan.net.handler.SecurityDelegate.getInstance()
				.addErrorHandler(responseErrorHandler);

		Logger.warn("UCManager", "initSecurityDelegate success === ");
	}

	// 将网络层异常转换为账户异常
	private static com.nd.smartcan.accountclient.core.ApiException toAccountException(
			com.nd.smartcan.net.core.ApiException e) {
		return new com.nd.smartcan.accountclient.core.ApiException(
				e.getErrorCode(), e.getErrorInfo());
	}

	@Deprecated
	public void reset() {
		// Counts as a user-initiated logout, so a logout broadcast is sent when a session exists.
		logout(true);
	}

	@Deprecated
	public void logout(boolean isUserInitiated) {
		// The stored record and broadcast depend on an existing session and must run before
		// clearSession, since both read the current account; the in-memory session is cleared
		// either way.
		if (session != null) {
			removeStoredUser(getUserId());
			// 用户主动退出时，发送广播
			if (isUserInitiated) {
				sendLogoutBroadcast(AppContext.getContext());
			}
		}
		clearSession();
	}

	@Deprecated
	public void clearSession() {
		this.session = null;
	}

	private void sendLogoutBroadcast(Context context) {
		final Intent intent = new Intent();
		intent.setAction("com.nd.smartcan.account.logout.success");
		intent.putExtra("current_user", getInstance().getSession());
		Log2.warn("UCManager", " send broadcast login success ");
		context.sendBroadcast(intent);
	}

	// token 刷新锁
	private final ReentrantLock tokenLock = new ReentrantLock();

	/**
	 * 刷新token，有刷新操作返回true，失败抛异常
	 * 
	 * @return
	 * @throws com.nd.smartcan.accountclient.core.ApiException
	 */
	public boolean refreshAccessToken()
			throws com.nd.smartcan.accountclient.core.ApiException {
		Log2.debug("UCManager", "刷新accessToken start");
		if (mainProcess) {
			if (getSession() != null
					&& getSession().getCredentials() != null
					&& !TextUtils
							.isEmpty(getSession().getCredentials()
									.getRefreshToken())) {
				// The first caller refreshes; a concurrent caller takes the else branch, blocks on
				// lock/unlock until that refresh ends, and returns false without refreshing again.
				if (tokenLock.tryLock()) {
					Log2.debug("UCManager", "Token写锁定");
					try {

						String refreshToken = getSession().getCredentials()
								.getRefreshToken();
						// The "/actions/refresh?persist=1" suffix is also matched by the error
						// handler to recognise this request.
						String url = "${UCBaseUrl}tokens/" + refreshToken
								+ "/actions/refresh?persist=1";
						ClientResource clientResource = new ClientResource(url);
						clientResource.setTraceEnabled(false);
						UcUtil.addUcCollHeader(clientResource);
						try {
							LoginResult loginResult = clientResource
									.fetchWithUri(null,
											new LoginResult.LoginResultParser());
							// New credentials are paired with lastSync set to the current elapsed
							// time, which buildMacAuthorization needs to extrapolate the server
							// clock.
							Session session = new Session();
							session.setAccessToken(loginResult.getAccessToken());
							session.setRefreshToken(loginResult.getRefreshToken());
							session.setExpiresAt(loginResult.getExpiresAt());
							session.setMacKey(loginResult.getMacKey());
							session.setMacAlgorithm(loginResult.getMacAlgorithm());
							session.setServerTime(loginResult.getServerTime());
							this.session.setCredentials(session);
							this.session.setLastSync(SystemClock.elapsedRealtime());
							// The account is stored first; the old refresh token is then deleted
							// on the server, and failures there are only logged.
							saveSession(this.session, true);
							deleteRefreshToken(refreshToken);
							Log2.debug("UCManager", "刷新accessToken end");
							return true;
						} catch (com.nd.smartcan.net.core.ApiException e) {
							UcExceptionReporterHelper.reportException(
									clientResource.getTraceId(), e);
							Log2.debug("UCManager",
									"refreshToken error:" + e.getMessage());
							// The exception propagates after the finally block releases the lock.
							throw toAccountException(e);
						}
					} finally {
						Log2.debug("UCManager", "Token写解锁");
						tokenLock.unlock();
					}
				} else {
					Log2.debug("UCManager", "token正在刷新中，忽略本次调用");
					tokenLock.lock();
					tokenLock.unlock();
				}
			}

		} else {
			// Other processes ask the service and wait up to 10 seconds for either callback; the
			// result is always false, and new credentials arrive through syncSessionFromService on
			// the next getSession.
			Log2.debug("UCManager", "非主进程通过服务刷新accessToken ");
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
				latch.await(10, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				Log2.debug("UCManager", "UcServiceClient.refreshToken： "
						+ e.getMessage());
			}
			Log2.warn("UCManager", "非主进程通过服务刷新accessToken 结束 ");
		}
		Log2.debug("UCManager", "刷新accessToken end");
		// Also reached in the main process when there is no account or no refresh token.
		return false;
	}

	private void deleteRefreshToken(String refreshToken) {
		String url = "${UCBaseUrl}refresh_tokens/${refresh_token}";
		ClientResource clientResource = new ClientResource(url);
		clientResource.setTraceEnabled(false);
		try {
			// Best effort: one retry, and any failure is logged without affecting the caller.
			clientResource.setRetryCount(1);
			clientResource.addUriParam("refresh_token", refreshToken);
			clientResource.deleteAsString();
			// 只删除吧，不影响使用
		} catch (com.nd.smartcan.net.core.ApiException e) {
			UcExceptionReporterHelper.reportException(
					clientResource.getTraceId(), e);
			Log2.debug("UCManager", "删除RefreshToken失败，不影响使用" + e.getMessage());
		}
	}

	public Account getSession() {
		// In non-main processes this first replaces the in-memory account with the service copy
		// when it differs.
		syncSessionFromService();
		return session;
	}

	public long getUserId() {
		Account session = getSession();
		// Returns 0 when nobody is logged in.
		return session != null ? session.getAccountId() : 0;
	}

	@Deprecated
	public void setSession(Account session) {
		this.session = session;
	}

	/**
	 * 生成鉴权串MAC-Authorization
	 */
	public String buildMacAuthorization(Request request,
			boolean selectSpecifiedLoginMethod) {
		syncSessionFromCache();
		syncSessionFromService();
		Account session = getSession();
		if (session != null && session.getCredentials() != null) {

			String accessToken = session.getCredentials().getAccessToken();
			// Example: server time 1,000,000 ms at lastSync 5,000, elapsed now 8,000, gives offset
			// 3,000 and currenttime 1,003,000, so nonce is "1003000:" plus 8 random characters.
			long offset = SystemClock.elapsedRealtime() - session.getLastSync();
			long servertime = session.getCredentials().getServerTime()
					.getTime();
			long currenttime = servertime + offset;
			String nonce = currenttime + ":" + UcUtil.randomString(8);

			// The method name is what UcUtil.httpMethodName returns for request.getPort().
			String httpMethodName = UcUtil.httpMethodName(request.getPort());
			String mac = computeMac(request.getHost(), request.getPath(),
					httpMethodName, nonce, session.getCredentials()
							.getMacKey());
			// Returned as JSON text; getMacContent parses it back into the header form.
			return String.format(
					"{\"access_token\":\"%s\",\"mac\":\"%s\",\"nonce\":\"%s\"}",
					accessToken, mac, nonce);
		}
		return null;
	}

	protected String computeMac(String requestHost, String requestUri,
			String httpMethodName, String timestamp, String macKey) {
		// Signed text is nonce, method, URI and host, each followed by a newline, HMAC'd with the
		// session's mac key.
		String expectedString = timestamp + "\n" + httpMethodName + "\n"
				+ requestUri + "\n" + requestHost + "\n";
		return hmacSha256(expectedString, macKey);
	}

	/**
	 * 从本地缓存读取用户信息
	 */
	private void syncSessionFromCache() {
		if (sessionCacheEnabled && mainProcess) {
			final Account cachedUser = sessionStore.getCurrentUser();
			// Replaces only when there is no in-memory account, or when both have credentials
			// whose server times differ; a cached user without credentials never replaces an
			// existing account.
			if (cachedUser != null
					&& (getSession() == null
							|| cachedUser.getCredentials() != null
							&& getSession().getCredentials() != null
							&& cachedUser.getCredentials().getServerTime().getTime() != getSession()
									.getCredentials().getServerTime().getTime())) {
				setSession(cachedUser);
			}
		}
	}

	/**
	 * 非主进程从服务同步用户信息
	 */
	private void syncSessionFromService() {
		if (!mainProcess) {
			Account serviceUser = UcServiceClient.getCurrentUser();
			// Same replacement rule as syncSessionFromCache, applied to the service's copy and
			// assigned directly.
			if (serviceUser != null
					&& (session == null || serviceUser.getCredentials() != null
							&& session.getCredentials() != null
							&& serviceUser.getCredentials().getServerTime().getTime() != session
									.getCredentials().getServerTime().getTime())) {
				this.session = serviceUser;
			}
		}

	}

	/**
	 * 更新服务器的时间
	 * 
	 * @return 成功返回true，失败抛异常
	 * @throws com.nd.smartcan.accountclient.core.ApiException
	 */
	public boolean updateServerTime()
			throws com.nd.smartcan.accountclient.core.ApiException {
		Log2.debug("UCManager", "更新服务器时间 start");
		if (mainProcess) {
			// No account means no network call and false.
			if (getSession() == null) {
				return false;
			}
			if (tokenLock.tryLock()) {
				Log2.debug("UCManager", "Token写锁定");
				try {

					ClientResource clientResource = new ClientResource(
							"${UCBaseUrl}server/time");
					clientResource.setTraceEnabled(false);
					try {
						Date serverTime = clientResource.fetchAsType(
								new ServerTimeResult.ServerTimeParser());
						// The fetched time is applied and saved only if the account still has
						// credentials; true is returned after unlocking either way.
						if (session != null
								&& session.getCredentials() != null) {
							session.getCredentials().setServerTime(serverTime);
							session.setLastSync(SystemClock.elapsedRealtime());
							saveSession(session, true);
						}
					} catch (com.nd.smartcan.net.core.ApiException e) {
						UcExceptionReporterHelper.reportException(
								clientResource.getTraceId(), e);
						Log2.debug("UCManager", e.getMessage());
						throw toAccountException(e);
					}
				} finally {
					Log2.debug("UCManager", "Token写解锁");
					tokenLock.unlock();
				}
				return true;
			} else {
				// A concurrent caller waits for the running update and returns false.
				Log2.debug("UCManager", "更新服务器时间中，忽略本次调用");
				tokenLock.lock();
				tokenLock.unlock();
			}
		} else {
			Log2.debug("UCManager", "非主进程通过服务更新服务器时间");
			final CountDownLatch latch = new CountDownLatch(1);
			// Other processes ask the service to force a token refresh, wait up to 10 seconds, and
			// return false.
			UcServiceClient.forceRefreshToken(new UcCallback.UcCallbackStub() {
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
				latch.await(10, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				Log2.debug("UCManager", "UcServiceClient.updateServerTime： "
						+ e.getMessage());
			}
			Log2.warn("UCManager", "非主进程通过服务更新服务器时间 结束 ");
		}
		Log2.debug("UCManager", "更新服务器时间 end");
		return false;
	}

	private String getMacContent(Request request) {
		String macContent = buildMacAuthorization(request, false);
		if (!TextUtils.isEmpty(macContent)) {
			try {
				JSONObject json = new JSONObject(macContent);
				String accessToken = json.getString("access_token");
				String macString = json.getString("mac");
				String nonce = json.getString("nonce");
				// Header value form: leading space, then MAC id, nonce and mac fields; null is
				// returned when there is no account or the JSON cannot be parsed.
				return " MAC id=\"" + accessToken + "\",nonce=\"" + nonce
						+ "\",mac=\"" + macString + "\"";
			} catch (JSONException e) {
				Log2.debug("UCManager", "getMACContent:" + e.getMessage());
			}
		}
		return null;
	}

	// 对所有请求加上HTTP签名
	private FinalSendHandler requestInterceptor;
	// 请求错误判断
	private ErrorHandler responseErrorHandler;
	// 游客访问被拒绝时的回调
	private AccountListener guestAccessListener;

	private void initRequestInterceptor() {
		if (requestInterceptor == null) {
			requestInterceptor = new FinalSendHandler() {

				@Override
				public void process(HttpRequest httpRequest)
						throws com.nd.smartcan.net.core.ApiException {

					// Reads the session field directly, so no service sync happens per request.
					if (session == null) {
						// 如果匿名访问开启
						if (guestAccessEnabled && !TextUtils.isEmpty(orgName)) {
							httpRequest.setHeader("Orgname", orgName);
						}
					} else {
						// 用户已登录时，加上MAC鉴权头和带用户id的User-Agent
						final Account account = session;
						httpRequest.setHeader("Authorization",
								getMacContent(httpRequest));
						String userAgent = getUserAgent(httpRequest.getHeaders());
						httpRequest
								.setHeader(
										"User-Agent",
										ClientResourceUtils.appendUserAgent(
												userAgent,
												Base64.encodeToString(
														String.valueOf(
																account.getAccountId())
																.getBytes(),
														Base64.NO_WRAP)));

					}
				}
			};
		}
	}

	private String getUserAgent(List<Header> headers) {
		// The last header whose name matches User-Agent ignoring case wins; an empty value is
		// returned when none matches.
		String userAgent = "";
		if (headers != null) {
			for (Header header : headers) {
				if (StringUtils.equalsIgnoreCase(header.getName(),
						"User-Agent")) {
					userAgent = header.getValue();
				}
			}
		}
		return userAgent;
	}

	// 超过一定次数后，置空用户信息到调用下一个接口
	private final int maxUnavailableTokenCount = 50;
	/**
	 * Never reset on success; it rises from 0 to 51 over 51 retried errors, and the 52nd error
	 * resets it and notifies.
	 */
	private int unavailableTokenCount = 0;

	private void initResponseErrorHandler() {
		if (responseErrorHandler == null) {
			responseErrorHandler = new ErrorHandler() {

				@Override
				public int handle(Request request,
						com.nd.smartcan.net.core.ApiException e) {
					// Returns 1 after a recovery action and 0 otherwise; errors without a code are
					// ignored.
					ServerErrorInfo errorInfo = e.getErrorInfo();
					if (errorInfo == null
							|| TextUtils.isEmpty(errorInfo.getCode())) {
						return 0;
					}

					// While nobody is logged in the result is always 0; the guest listener runs
					// only for the guest-denied code with guest access on, and its exceptions are
					// logged.
					if (session == null) {
						// 如果匿名访问开启
						if (guestAccessEnabled
								&& errorInfo
										.getCode()
										.equals(ErrorCode.GUEST_ACCESS_DENIED
												.getCode())) {
							if (guestAccessListener != null) {
								Log2.warn("UCManager",
										"onGuestAccessDenied start");
								long start = System.currentTimeMillis();
								try {
									guestAccessListener.onComplete();
								} catch (Exception ex) {
									Log2.info("UCManager",
											"onGuestAccessDenied error"
													+ ex.getMessage());
								}
								Log2.warn("UCManager",
										"onGuestAccessDenied end, time="
												+ (System.currentTimeMillis() - start)
												+ "ms");
							}
							return 0;
						} else {
							return 0;
						}
					}


					if (errorInfo.getCode().equals(
							ErrorCode.AUTH_TOKEN_EXPIRED.getCode())) {
						// 刷新token的请求本身过期时，直接通知token失效
						if (request.getPath().contains("/actions/refresh?persist=1")) {
							notifyInvalidToken();
							return 0;
						}

						// Returns 1 even when refreshAccessToken returned false; a thrown failure
						// falls through to 0.
						try {
							refreshAccessToken();
							return 1;
						} catch (com.nd.smartcan.accountclient.core.ApiException apiError) {
							Log2.debug("UCManager",
									"ErrorHandler.handle:"
											+ apiError.getErrorDescription());
						}
					}

					else if (errorInfo.getCode().equals(
							ErrorCode.AUTH_INVALID_TIMESTAMP.getCode())) {
						try {
							updateServerTime();
							return 1;
						} catch (com.nd.smartcan.accountclient.core.ApiException apiError) {
							Log2.debug("UCManager",
									"ErrorHandler.handle:"
											+ apiError.getErrorDescription());
						}
					} else if (errorInfo.getCode().equals(
							ErrorCode.AUTH_INVALID_TOKEN.getCode())) {
						// Clears the session, notifies, and returns 0.
						notifyInvalidToken();
					} else if (errorInfo.getCode().equals(
							ErrorCode.AUTH_UNAVAILABLE_TOKEN.getCode())) {
						if (unavailableTokenCount <= maxUnavailableTokenCount) {
							unavailableTokenCount++;
							Log2.debug("UCManager",
									"AUTH_UNAVAILABLE_TOKEN次数："
											+ unavailableTokenCount);
							return 1;
						} else {
							Log2.debug("UCManager", "AUTH_UNAVAILABLE_TOKEN次数："
									+ unavailableTokenCount
									+ "，超过50,通知Token失效");
							unavailableTokenCount = 0;
							notifyInvalidToken();
						}
					}
					return 0;
				}

			};
		}
	}

	private AccountCallback invalidTokenListener = null;

	/**
	 * reset logs out as user-initiated, so the logout broadcast is sent before the listener runs;
	 * listener exceptions are logged with the elapsed time.
	 */
	private void notifyInvalidToken() {
		reset();
		if (invalidTokenListener != null) {
			Log2.warn("UCManager", "onInvalidToken start");
			long start = System.currentTimeMillis();
			try {
				invalidTokenListener.onDone();
			} catch (Exception ex) {
				Log2.info("UCManager", "onInvalidToken error" + ex.getMessage());
			}
			Log2.warn("UCManager",
					"onInvalidToken end, time="
							+ (System.currentTimeMillis() - start) + "ms");
		}
	}

	/**
	 * Key and data use the platform default charset; Base64.DEFAULT adds a line break, which trim
	 * removes.
	 */
	private static String hmacSha256(String data, String key) {

		try {
			SecretKey skey = new SecretKeySpec(key.getBytes(), "HmacSHA256");
			Mac mac = Mac.getInstance(skey.getAlgorithm());
			mac.init(skey);
			byte[] raw = mac.doFinal(data.getBytes());
			return Base64.encodeToString(raw, Base64.DEFAULT)
					.trim();
		} catch (Exception ex) {
			Log2.debug("UCManager", ex.getMessage());
		}
		return "";
	}

	private UcMarker tokenCallback = null;

	/**
	 * 保存当前登录用户
	 * 
	 * @param session
	 */
	@Deprecated
	public void saveSession(Account session, boolean notify) {
		// Null is ignored, and only the main process writes to the store.
		if (session == null) {
			return;
		}
		if (mainProcess) {
			sessionStore.saveUser(session);
		}

	}

	private void removeStoredUser(long userId) {
		if (mainProcess) {
			sessionStore.removeUser(userId);
		}
	}

	/**
	 * 初始化sessionCache
	 */
	@Deprecated
	public void initSessionCache() {
		// Loads the stored user, which may be null, into memory.
		if (mainProcess) {
			setSession(sessionStore.getCurrentUser());
		}
	}

	private UcServiceClient.ServiceWrapper serviceClient;

	public void setCaptchaBaseUrl(String url) {
		GlobalParams.putParam("CaptchaBaseUrl", url);
	}
}
