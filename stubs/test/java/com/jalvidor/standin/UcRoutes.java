package com.jalvidor.standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Locale;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * Stand-in for the UC (user-center) server under the GlobalParams key UCBaseUrl (".../v0.93/"): the
 * users resource of the store's "uc" key. A request that carries an Authorization header must carry
 * "Bearer " + the stored token.
 */
public class UcRoutes implements StandInServer.Route {

    private static final String BASE = "/v0.93/";

    @Override
    public MockResponse answer(RecordedRequest request, String path, JsonObject store) {
        if (!path.startsWith(BASE)) {
            return null;
        }
        JsonObject uc = store.getAsJsonObject("uc");
        String auth = request.getHeader("Authorization");
        if (auth != null && !auth.equals("Bearer " + uc.get("token").getAsString())) {
            return StandInServer.json(401, "{\"code\":\"UC/AUTH_TOKEN_EXPIRED\",\"message\":\"token expired\"}");
        }
        String[] parts = path.substring(BASE.length()).split("/");
        if (!parts[0].equals("users")) {
            return null;
        }
        JsonArray users = uc.getAsJsonArray("users");
        String method = request.getMethod();
        if (parts.length == 1 && method.equals("GET")) {
            return StandInServer.json(200, listUsers(request, uc, users).toString());
        }
        if (parts.length == 1 && method.equals("POST")) {
            JsonObject user = JsonParser.parseString(request.getBody().clone().readUtf8()).getAsJsonObject();
            long id = 1000;
            for (JsonElement e : users) {
                id = Math.max(id, e.getAsJsonObject().get("user_id").getAsLong());
            }
            user.addProperty("user_id", id + 1);
            users.add(user);
            return StandInServer.json(201, user.toString());
        }
        if (parts.length == 2) {
            for (int i = 0; i < users.size(); i++) {
                JsonObject user = users.get(i).getAsJsonObject();
                if (user.get("user_id").getAsString().equals(parts[1])) {
                    if (method.equals("DELETE")) {
                        users.remove(i);
                    }
                    return StandInServer.json(200, user.toString());
                }
            }
            return StandInServer.json(404, "{\"code\":\"UC/USER_NOT_FOUND\",\"message\":\"no user " + parts[1] + "\"}");
        }
        return null;
    }

    /**
     * One page ($offset, $limit) of the users whose nick name holds the "name" parameter.
     */
    private static JsonObject listUsers(RecordedRequest request, JsonObject uc, JsonArray users) {
        String name = request.getRequestUrl().queryParameter("name");
        String offset = request.getRequestUrl().queryParameter("$offset");
        String limit = request.getRequestUrl().queryParameter("$limit");
        JsonArray found = new JsonArray();
        for (JsonElement e : users) {
            String nick = e.getAsJsonObject().get("nick_name").getAsString().toLowerCase(Locale.ROOT);
            if (name == null || nick.contains(name.toLowerCase(Locale.ROOT))) {
                found.add(e);
            }
        }
        int from = offset == null ? 0 : Integer.parseInt(offset);
        int count = limit == null ? found.size() : Integer.parseInt(limit);
        JsonArray items = new JsonArray();
        for (int i = from; i < Math.min(found.size(), from + count); i++) {
            items.add(found.get(i));
        }
        JsonObject page = new JsonObject();
        page.add("items", items);
        page.addProperty("count", found.size());
        page.add("update_time", uc.get("update_time"));
        return page;
    }
}
