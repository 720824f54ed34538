package com.jalvidor.standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Iterator;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * Stand-in for the push API (ServerUrls.pushUrl = server + "push/") and the message centre's read mark
 * (ServerUrls.trainingUrl = server + "training/"), for the account whose ticket the request carries (the users under
 * the store's "account" key); an unknown ticket is answered 401. Kept under the store's "push" key: "bindings" (a
 * push device token bound to an account's alias, one per token) and "messages" (each with the alias it was sent to
 * and whether it is read).
 */
public class PushRoutes implements StandInServer.Route {

    @Override
    public MockResponse answer(RecordedRequest request, String path, JsonObject store) {
        boolean bind = path.equals("/push/alias/bind");
        if (!(bind || path.equals("/training/message/read")) || !request.getMethod().equals("POST")) {
            return null;
        }
        JsonObject user = null;
        String ticket = request.getHeader("ticket");
        for (JsonElement e : store.getAsJsonObject("account").getAsJsonArray("users")) {
            JsonObject u = e.getAsJsonObject();
            if (ticket != null && u.has("ticket") && u.get("ticket").getAsString().equals(ticket)) {
                user = u;
            }
        }
        if (user == null) {
            return StandInServer.json(401, "{\"code\":\"AUTH_TOKEN_EXPIRED\",\"message\":\"登录已失效\"}");
        }
        String alias = user.get("alias").getAsString();
        JsonObject push = store.getAsJsonObject("push");
        JsonElement body = JsonParser.parseString(request.getBody().readUtf8());
        if (!bind) {
            for (JsonElement read : body.getAsJsonArray()) {
                for (JsonElement e : push.getAsJsonArray("messages")) {
                    JsonObject message = e.getAsJsonObject();
                    if (message.get("message_id").getAsInt() == read.getAsJsonObject().get("message_id").getAsInt()
                            && message.get("alias").getAsString().equals(alias)) {
                        message.addProperty("read", true);
                    }
                }
            }
            return StandInServer.json(200, "{}");
        }
        JsonObject req = body.getAsJsonObject();
        if (!req.has("device_token") || req.get("device_token").getAsString().isEmpty()) {
            return StandInServer.json(400, "{\"code\":\"INVALID_ARGUMENT\",\"message\":\"device_token is empty\"}");
        }
        String token = req.get("device_token").getAsString();
        JsonArray bindings = push.getAsJsonArray("bindings");
        for (Iterator<JsonElement> it = bindings.iterator(); it.hasNext(); ) {
            if (it.next().getAsJsonObject().get("device_token").getAsString().equals(token)) {
                it.remove();
            }
        }
        JsonObject binding = new JsonObject();
        binding.addProperty("device_token", token);
        binding.addProperty("alias", alias);
        bindings.add(binding);
        return StandInServer.json(200, "{\"success\":true}");
    }
}
