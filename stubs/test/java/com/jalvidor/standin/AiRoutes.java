package com.jalvidor.standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * Stand-in for the AI connector's servers under server + "ai/", from the store's "ai" key: the server time
 * (AiEnvironment.apiBaseUrl, GET v0.93/server/time: this server's clock plus "time_offset_ms", or 503 while
 * "time_service_down" is true) and the token service (AiEnvironment.tokenUrl, POST v0.9/tokens: login_name,
 * password as the connector hashes it, and org_name must match one of "accounts"; a new token and MAC key valid for
 * "token_valid_days" are issued and added to "tokens").
 */
public class AiRoutes implements StandInServer.Route {

    private static final String PREFIX = "/ai/";

    @Override
    public MockResponse answer(RecordedRequest request, String path, JsonObject store) {
        if (!path.startsWith(PREFIX) || !store.has("ai")) {
            return null;
        }
        JsonObject ai = store.getAsJsonObject("ai");
        String method = request.getMethod();
        if (path.equals(PREFIX + "v0.93/server/time") && method.equals("GET")) {
            if (ai.has("time_service_down") && ai.get("time_service_down").getAsBoolean()) {
                return StandInServer.json(503, "{\"code\":\"AI/SERVICE_UNAVAILABLE\",\"message\":\"time service down\"}");
            }
            long now = System.currentTimeMillis() + ai.get("time_offset_ms").getAsLong();
            return StandInServer.json(200, "{\"ms_format\":" + now + "}");
        }
        if (path.equals(PREFIX + "v0.9/tokens") && method.equals("POST")) {
            JsonObject body = JsonParser.parseString(request.getBody().readUtf8()).getAsJsonObject();
            for (JsonElement element : ai.getAsJsonArray("accounts")) {
                JsonObject account = element.getAsJsonObject();
                if (same(account, body, "login_name") && same(account, body, "password") && same(account, body, "org_name")) {
                    return StandInServer.json(201, issue(ai, account).toString());
                }
            }
            return StandInServer.json(401, "{\"code\":\"AI/INVALID_ACCOUNT\",\"message\":\"login failed\"}");
        }
        return null;
    }

    private static JsonObject issue(JsonObject ai, JsonObject account) {
        long expires = System.currentTimeMillis() + TimeUnit.DAYS.toMillis(ai.get("token_valid_days").getAsLong());
        JsonObject token = new JsonObject();
        token.addProperty("login_name", account.get("login_name").getAsString());
        token.addProperty("access_token", UUID.randomUUID().toString().replace("-", ""));
        token.addProperty("mac_key", UUID.randomUUID().toString().replace("-", ""));
        token.addProperty("expires_at", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.ROOT).format(new Date(expires)));
        if (!ai.has("tokens")) {
            ai.add("tokens", new JsonArray());
        }
        ai.getAsJsonArray("tokens").add(token);
        return token;
    }

    private static boolean same(JsonObject a, JsonObject b, String key) {
        return b.has(key) && a.get(key).getAsString().equals(b.get(key).getAsString());
    }
}
