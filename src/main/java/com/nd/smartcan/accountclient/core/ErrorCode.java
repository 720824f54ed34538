/*
 * Immutable pairs of a server error code and a description: a fixed set of known constants, plus a
 * lookup that maps a server error body to one of them. The constructor is private, so instances
 * come only from the constants here and from of(). of() returns the shared constant for a known
 * code, NO_CODE for a null body, and a fresh instance for any other code.
 */
package com.nd.smartcan.accountclient.core;

import com.nd.smartcan.net.core.ServerErrorInfo;

/**
 * 错误码
 * 
 */
public final class ErrorCode {

	/**
	 * Returned by of() when there is no error body at all.
	 */
	public static final ErrorCode NO_CODE = new ErrorCode("NO_CODE",
			"NO_ERROR_INFO");

	/**
	 * Each description below is the code without its UC/ or WAF/ prefix; for these codes the
	 * server's own message is not kept.
	 */
	public static final ErrorCode SMS_SEND_FAILURE = new ErrorCode(
			"UC/SMS_SEND_FAILURE", "SMS_SEND_FAILURE");// 短信发送失败
	public static final ErrorCode PHONE_HAS_REGISTER = new ErrorCode(
			"UC/PHONE_HAS_REGISTER", "PHONE_HAS_REGISTER");// 手机号已被注册
	public static final ErrorCode SMS_EXPIRED = new ErrorCode("UC/SMS_EXPIRED",
			"SMS_EXPIRED");// 短信验证码已过期
	public static final ErrorCode SMS_INVALID = new ErrorCode("UC/SMS_INVALID",
			"SMS_INVALID");// 短信验证码错误
	public static final ErrorCode ACCOUNT_NOT_EXIST = new ErrorCode(
			"UC/ACCOUNT_NOT_EXIST", "ACCOUNT_NOT_EXIST");// 指定的用户不存在
	public static final ErrorCode PASSWORD_NOT_CORRECT = new ErrorCode(
			"UC/PASSWORD_NOT_CORRECT", "PASSWORD_NOT_CORRECT");// 密码错误
	public static final ErrorCode NONCE_INVALID = new ErrorCode(
			"UC/NONCE_INVALID", "NONCE_INVALID");// MAC_ID重放
	public static final ErrorCode AUTH_INVALID_TOKEN = new ErrorCode(
			"UC/AUTH_INVALID_TOKEN", "AUTH_INVALID_TOKEN");// 无效的TOKEN
	public static final ErrorCode AUTH_TOKEN_EXPIRED = new ErrorCode(
			"UC/AUTH_TOKEN_EXPIRED", "AUTH_TOKEN_EXPIRED");// TOKEN过期
	public static final ErrorCode AUTH_UNAVAILABLE_TOKEN = new ErrorCode(
			"UC/AUTH_UNAVAILABLE_TOKEN", "AUTH_UNAVAILABLE_TOKEN");// TOKEN不可使用
	public static final ErrorCode AUTH_INVALID_TIMESTAMP = new ErrorCode(
			"UC/AUTH_INVALID_TIMESTAMP", "AUTH_INVALID_TIMESTAMP");// 无效的TOKEN时间戳
	public static final ErrorCode MAC_SIGN_INVALID = new ErrorCode(
			"UC/MAC_SIGN_INVALID", "MAC_SIGN_INVALID");// MAC签名不正确
	public static final ErrorCode PASSWORD_INVALID = new ErrorCode(
			"UC/PASSWORD_INVALID", "PASSWORD_INVALID");// 密码不合规则
	public static final ErrorCode REQUIRE_ARGUMENT = new ErrorCode(
			"UC/REQUIRE_ARGUMENT", "REQUIRE_ARGUMENT");// 参数缺失
	public static final ErrorCode INVALID_ARGUMENT = new ErrorCode(
			"UC/INVALID_ARGUMENT", "INVALID_ARGUMENT");// 参数无效
	public static final ErrorCode USER_NOT_EXIST = new ErrorCode(
			"UC/USER_NOT_EXIST", "USER_NOT_EXIST");// 用户不存在
	public static final ErrorCode SMS_TYPE_INVALID = new ErrorCode(
			"UC/SMS_TYPE_INVALID", "SMS_TYPE_INVALID");// 短信验证码类型不正确
	public static final ErrorCode ORG_NOT_EXIST = new ErrorCode(
			"UC/ORG_NOT_EXIST", "ORG_NOT_EXIST");// 机构不存在
	public static final ErrorCode PHONE_NUMBER_FORMAT_INVALID = new ErrorCode(
			"UC/PHONE_NUMBER_FORMAT_INVALID", "PHONE_NUMBER_FORMAT_INVALID");// 手机号格式不正确
	public static final ErrorCode PASSWORD_SAME = new ErrorCode(
			"UC/PASSWORD_SAME", "PASSWORD_SAME");// 旧密码与新密码相同
	/**
	 * The only known code outside the UC/ namespace.
	 */
	public static final ErrorCode GUEST_ACCESS_DENIED = new ErrorCode(
			"WAF/GUEST_ACCESS_DENIED", "GUEST_ACCESS_DENIED");// 游客访问被拒绝

	/**
	 * Both fields start as empty strings, but the constructor always overwrites them with its
	 * arguments, so a null argument stays null.
	 */
	private String code = "";

	private String description = "";

	private ErrorCode(String code, String description) {
		this.code = code;
		this.description = description;
	}

	public String getCode() {
		return code;
	}

	public String getDescription() {
		return description;
	}

	/**
	 * Compares result.getCode() with each constant's code in turn using equals, so the body's code
	 * must be non-null; a null code throws NullPointerException at the first comparison.
	 */
	public static ErrorCode of(ServerErrorInfo result) {
		if (result == null) {
			return NO_CODE;
		}

		// Example: a body with code UC/SMS_EXPIRED returns the SMS_EXPIRED constant itself, so
		// callers can compare known codes with ==.
		if (result.getCode().equals(SMS_SEND_FAILURE.getCode())) {
			return SMS_SEND_FAILURE;
		}
		if (result.getCode().equals(PHONE_HAS_REGISTER.getCode())) {
			return PHONE_HAS_REGISTER;
		}
		if (result.getCode().equals(SMS_EXPIRED.getCode())) {
			return SMS_EXPIRED;
		}
		if (result.getCode().equals(SMS_INVALID.getCode())) {
			return SMS_INVALID;
		}
		if (result.getCode().equals(ACCOUNT_NOT_EXIST.getCode())) {
			return ACCOUNT_NOT_EXIST;
		}
		if (result.getCode().equals(PASSWORD_NOT_CORRECT.getCode())) {
			return PASSWORD_NOT_CORRECT;
		}
		if (result.getCode().equals(NONCE_INVALID.getCode())) {
			return NONCE_INVALID;
		}
		if (result.getCode().equals(AUTH_INVALID_TOKEN.getCode())) {
			return AUTH_INVALID_TOKEN;
		}
		if (result.getCode().equals(AUTH_TOKEN_EXPIRED.getCode())) {
			return AUTH_TOKEN_EXPIRED;
		}
		if (result.getCode().equals(AUTH_UNAVAILABLE_TOKEN.getCode())) {
			return AUTH_UNAVAILABLE_TOKEN;
		}
		if (result.getCode().equals(AUTH_INVALID_TIMESTAMP.getCode())) {
			return AUTH_INVALID_TIMESTAMP;
		}
		if (result.getCode().equals(MAC_SIGN_INVALID.getCode())) {
			return MAC_SIGN_INVALID;
		}
		if (result.getCode().equals(PASSWORD_INVALID.getCode())) {
			return PASSWORD_INVALID;
		}
		if (result.getCode().equals(REQUIRE_ARGUMENT.getCode())) {
			return REQUIRE_ARGUMENT;
		}
		if (result.getCode().equals(INVALID_ARGUMENT.getCode())) {
			return INVALID_ARGUMENT;
		}
		if (result.getCode().equals(USER_NOT_EXIST.getCode())) {
			return USER_NOT_EXIST;
		}
		if (result.getCode().equals(SMS_TYPE_INVALID.getCode())) {
			return SMS_TYPE_INVALID;
		}
		if (result.getCode().equals(ORG_NOT_EXIST.getCode())) {
			return ORG_NOT_EXIST;
		}
		if (result.getCode().equals(PHONE_NUMBER_FORMAT_INVALID.getCode())) {
			return PHONE_NUMBER_FORMAT_INVALID;
		}
		if (result.getCode().equals(PASSWORD_SAME.getCode())) {
			return PASSWORD_SAME;
		}
		if (result.getCode().equals(GUEST_ACCESS_DENIED.getCode())) {
			return GUEST_ACCESS_DENIED;
		}

		// Unknown codes, for example UC/SOMETHING_ELSE with message m, become new
		// ErrorCode(UC/SOMETHING_ELSE, m). Since equals is not overridden, such an instance never
		// equals a constant or another instance with the same code.
		return new ErrorCode(result.getCode(), result.getMessage());
	}
}
