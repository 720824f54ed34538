package com.jalvidor.standin;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * Stand-in for the e-learning account API (ServerUrls.accountUrl = server + "account/"): dynamic codes, login,
 * reset by mobile, password change and logout, over the users under the store's "account" key. Passwords are kept
 * as the app's PasswordUtil sends them (MD5 hex); a login gets a new ticket, which the later calls carry in the
 * "ticket" header. An unknown ticket is answered 401.
 */
public class AccountRoutes implements StandInServer.Route {

    private static final String PREFIX = "/account/";
    private final SecureRandom random = new SecureRandom();

    @Override
    public MockResponse answer(RecordedRequest request, String path, JsonObject store) throws Exception {
        if (!path.startsWith(PREFIX)) {
            return null;
        }
        JsonArray users = store.getAsJsonObject("account").getAsJsonArray("users");
        switch (path.substring(PREFIX.length())) {
            case "getDynamicCode": {
                JsonObject body = JsonParser.parseString(request.getBody().readUtf8()).getAsJsonObject();
                JsonObject user = find(users, "tenant_code", str(body, "tenant_code"), "mobile_phone", str(body, "mobile_phone"));
                if (user == null) {
                    return error(404, "USER_NOT_FOUND", "手机号未绑定账号");
                }
                user.addProperty("dynamic_code", String.format("%06d", random.nextInt(1000000)));
                return StandInServer.json(200, "{}");
            }
            case "certification/center/login":
                return login(JsonParser.parseString(request.getBody().readUtf8()).getAsJsonObject(), users);
            case "findPwdByMobile": {
                Map<String, String> form = form(request.getBody().readUtf8());
                JsonObject user = find(users, "tenant_code", form.get("tenant_code"), "mobile_phone", form.get("mobile_phone"));
                if (user == null) {
                    return error(404, "USER_NOT_FOUND", "手机号未绑定账号");
                }
                if (!takeCode(user, form.get("valid_code"))) {
                    return error(400, "INVALID_CODE", "验证码错误");
                }
                Map<String, String> result = new HashMap<>();
                result.put("tenantId", str(user, "tenantId"));
                result.put("ticket", newTicket(user));
                return StandInServer.json(200, new Gson().toJson(result));
            }
            case "account/changePassByBindedPhone": {
                JsonObject user = find(users, "ticket", request.getHeader("ticket"), null, null);
                if (user == null) {
                    return error(401, "AUTH_TOKEN_EXPIRED", "登录已失效");
                }
                JsonObject body = JsonParser.parseString(request.getBody().readUtf8()).getAsJsonObject();
                user.addProperty("password", str(body, "new_pass"));
                user.addProperty("needToChangePwd", false);
                return StandInServer.json(200, "{}");
            }
            case "certification/center/logout": {
                JsonObject user = find(users, "ticket", request.getHeader("ticket"), null, null);
                if (user == null) {
                    return error(401, "AUTH_TOKEN_EXPIRED", "登录已失效");
                }
                user.remove("ticket");
                return StandInServer.json(200, "{}");
            }
            default:
                return null;
        }
    }

    private MockResponse login(JsonObject body, JsonArray users) throws Exception {
        JsonObject user = find(users, "tenant_code", str(body, "tenant_code"), "user_name", str(body, "user_name"));
        String stored = user == null ? null : str(user, "password");
        String sent = str(body, "password");
        String type = str(body, "type");
        boolean ok;
        if ("4".equals(type) || "5".equals(type)) {
            // digest of the stored digest and the time stamp
            ok = stored != null && md5(stored + str(body, "time_stamp")).equals(sent);
        } else if ("2".equals(type)) {
            // type 2 sends the plain password
            ok = stored != null && sent != null && md5(sent).equals(stored);
        } else {
            ok = stored != null && stored.equals(sent);
        }
        if (!ok) {
            return error(400, "AUTH_FAILED", "用户名或密码错误");
        }
        if (body.has("code") && !takeCode(user, str(body, "code"))) {
            return error(400, "INVALID_CODE", "验证码错误");
        }
        JsonObject info = new JsonObject();
        info.addProperty("ticket", newTicket(user));
        info.addProperty("tenantId", str(user, "tenantId"));
        info.addProperty("alias", str(user, "alias"));
        info.addProperty("needToChangePwd", user.has("needToChangePwd") && user.get("needToChangePwd").getAsBoolean());
        return StandInServer.json(200, info.toString());
    }

    private static JsonObject find(JsonArray users, String key1, String value1, String key2, String value2) {
        if (value1 == null) {
            return null;
        }
        for (JsonElement element : users) {
            JsonObject user = element.getAsJsonObject();
            if (value1.equals(str(user, key1)) && (key2 == null || (value2 != null && value2.equals(str(user, key2))))) {
                return user;
            }
        }
        return null;
    }

    /** A dynamic code is good once. */
    private static boolean takeCode(JsonObject user, String code) {
        String issued = str(user, "dynamic_code");
        if (issued == null || !issued.equals(code)) {
            return false;
        }
        user.remove("dynamic_code");
        return true;
    }

    private static String newTicket(JsonObject user) {
        String ticket = UUID.randomUUID().toString();
        user.addProperty("ticket", ticket);
        return ticket;
    }

    private static String str(JsonObject object, String key) {
        JsonElement value = object.get(key);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    static Map<String, String> form(String body) throws Exception {
        Map<String, String> fields = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                fields.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return fields;
    }

    static String md5(String text) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }

    private static MockResponse error(int status, String code, String message) {
        JsonObject error = new JsonObject();
        error.addProperty("code", code);
        error.addProperty("message", message);
        return StandInServer.json(status, error.toString());
    }
}
