package com.jalvidor.standin;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * Stand-in for the UC (user-center) server under the GlobalParams keys UCBaseUrl (".../v0.93/") and UCBaseUrlV10
 * (".../v1.0/"), over the store's "uc" key:
 * - the users resource ("users"); a request that carries an Authorization must carry "Bearer " + the stored "token"
 *   or a good MAC (below);
 * - the MAC tokens ("tokens"): refresh (a new pair; the old one stays until its refresh token is deleted),
 *   refresh-token delete, server time;
 * - with a MAC Authorization (checked against "tokens": known token, not expired, nonce time within five minutes,
 *   HMAC-SHA256 over nonce, method, path and host): a user's profile (users/{id}?realm=), an organization, its
 *   node and user lists since an update time ("update_time" is the org's last change), and its full dump
 *   (orgdata: the node and user files as of "dump_time", kept under "dentries" and downloaded from
 *   ".../download/actions/direct?dentryId=&serviceName=&session=", the content service's path).
 * Errors are {"code","message"} with the UC/... codes the client reacts to.
 */
public class UcRoutes implements StandInServer.Route {

    private static final Pattern BASE = Pattern.compile("^/(v0\\.93|v1\\.0)/(.*)$");
    private static final Pattern MAC_FIELD = Pattern.compile("(\\w+)=\"([^\"]*)\"");
    private static final long NONCE_WINDOW = 5 * 60 * 1000L;
    private final SecureRandom random = new SecureRandom();

    @Override
    public MockResponse answer(RecordedRequest request, String path, JsonObject store) throws Exception {
        JsonObject uc = store.getAsJsonObject("uc");
        if (path.endsWith("/download/actions/direct")) {
            return download(request, uc);
        }
        Matcher base = BASE.matcher(path);
        if (!base.matches()) {
            return null;
        }
        String[] parts = base.group(2).split("/");
        String method = request.getMethod();
        if (parts[0].equals("tokens") && parts.length == 4 && method.equals("POST")) {
            return refresh(uc, parts[1]);
        }
        if (parts[0].equals("refresh_tokens") && parts.length == 2 && method.equals("DELETE")) {
            JsonObject token = find(uc.getAsJsonArray("tokens"), "refresh_token", parts[1]);
            if (token == null) {
                return error(404, "UC/AUTH_INVALID_TOKEN", "no refresh token " + parts[1]);
            }
            uc.getAsJsonArray("tokens").remove(token);
            return StandInServer.json(200, "{}");
        }
        if (base.group(2).equals("server/time")) {
            JsonObject time = new JsonObject();
            time.addProperty("server_time", format(System.currentTimeMillis()));
            return StandInServer.json(200, time.toString());
        }
        String auth = request.getHeader("Authorization");
        boolean profile = parts[0].equals("users") && request.getRequestUrl().queryParameter("realm") != null;
        boolean macOnly = parts[0].equals("organizations") || profile;
        if (auth != null && auth.startsWith("Bearer ") && !macOnly) {
            if (!auth.equals("Bearer " + uc.get("token").getAsString())) {
                return error(401, "UC/AUTH_TOKEN_EXPIRED", "token expired");
            }
        } else if (auth != null || macOnly) {
            MockResponse denied = checkMac(request, uc, auth);
            if (denied != null) {
                return denied;
            }
        }
        if (macOnly) {
            return profile ? profile(uc, parts[1]) : organization(request, uc, parts);
        }
        if (!parts[0].equals("users")) {
            return null;
        }
        JsonArray users = uc.getAsJsonArray("users");
        if (parts.length == 1 && method.equals("GET")) {
            return StandInServer.json(200, listUsers(request, uc, users).toString());
        }
        if (parts.length == 1 && method.equals("POST")) {
            String body = request.getBody().clone().readUtf8();
            JsonObject user = body.startsWith("{") ? JsonParser.parseString(body).getAsJsonObject()
                    : new Gson().toJsonTree(AccountRoutes.form(body)).getAsJsonObject();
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
            return error(404, "UC/USER_NOT_FOUND", "no user " + parts[1]);
        }
        return null;
    }

    /**
     * One page ($offset, $limit) of the users whose nick name holds the "name" parameter.
     */
    private static JsonObject listUsers(RecordedRequest request, JsonObject uc, JsonArray users) {
        String name = request.getRequestUrl().queryParameter("name");
        JsonArray found = new JsonArray();
        for (JsonElement e : users) {
            String nick = e.getAsJsonObject().get("nick_name").getAsString().toLowerCase(Locale.ROOT);
            if (name == null || nick.contains(name.toLowerCase(Locale.ROOT))) {
                found.add(e);
            }
        }
        JsonObject page = page(request, found);
        page.addProperty("count", found.size());
        page.add("update_time", uc.get("update_time"));
        return page;
    }

    private static JsonObject page(RecordedRequest request, JsonArray found) {
        String offset = request.getRequestUrl().queryParameter("$offset");
        String limit = request.getRequestUrl().queryParameter("$limit");
        int from = offset == null ? 0 : Integer.parseInt(offset);
        int count = limit == null ? found.size() : Integer.parseInt(limit);
        JsonArray items = new JsonArray();
        for (int i = from; i < Math.min(found.size(), from + count); i++) {
            items.add(found.get(i));
        }
        JsonObject page = new JsonObject();
        page.add("items", items);
        return page;
    }

    /** A new token pair for the holder of the refresh token; the old pair stays until its refresh token is deleted. */
    private MockResponse refresh(JsonObject uc, String refreshToken) {
        JsonObject old = find(uc.getAsJsonArray("tokens"), "refresh_token", refreshToken);
        if (old == null) {
            return error(401, "UC/AUTH_INVALID_TOKEN", "no refresh token " + refreshToken);
        }
        JsonObject token = new JsonObject();
        token.add("user_id", old.get("user_id"));
        token.addProperty("access_token", UUID.randomUUID().toString());
        token.addProperty("refresh_token", UUID.randomUUID().toString());
        token.addProperty("mac_key", Long.toHexString(random.nextLong()));
        token.addProperty("mac_algorithm", "hmac-sha-256");
        token.addProperty("expires_at", format(System.currentTimeMillis() + 7 * 24 * 3600 * 1000L));
        uc.getAsJsonArray("tokens").add(token);
        JsonObject answer = token.deepCopy();
        answer.addProperty("server_time", format(System.currentTimeMillis()));
        return StandInServer.json(201, answer.toString());
    }

    /** Null when the MAC Authorization is good, else the error the UC server gives. */
    private static MockResponse checkMac(RecordedRequest request, JsonObject uc, String auth) throws Exception {
        if (auth == null || !auth.trim().startsWith("MAC ")) {
            return error(401, "UC/AUTH_INVALID_TOKEN", "MAC authorization required");
        }
        JsonObject fields = new JsonObject();
        Matcher m = MAC_FIELD.matcher(auth);
        while (m.find()) {
            fields.addProperty(m.group(1), m.group(2));
        }
        JsonObject token = find(uc.getAsJsonArray("tokens"), "access_token", str(fields, "id"));
        if (token == null) {
            return error(401, "UC/AUTH_INVALID_TOKEN", "unknown token");
        }
        if (parse(str(token, "expires_at")) < System.currentTimeMillis()) {
            return error(401, "UC/AUTH_TOKEN_EXPIRED", "token expired");
        }
        String nonce = str(fields, "nonce");
        long time = nonce == null || !nonce.contains(":") ? 0 : Long.parseLong(nonce.substring(0, nonce.indexOf(':')));
        if (Math.abs(time - System.currentTimeMillis()) > NONCE_WINDOW) {
            return error(401, "UC/AUTH_INVALID_TIMESTAMP", "nonce time out of range");
        }
        String signed = nonce + "\n" + request.getMethod() + "\n" + request.getPath() + "\n" + request.getHeader("Host") + "\n";
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(str(token, "mac_key").getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        String expected = Base64.getEncoder().encodeToString(mac.doFinal(signed.getBytes(StandardCharsets.UTF_8)));
        if (!expected.equals(str(fields, "mac"))) {
            return error(401, "UC/MAC_SIGN_INVALID", "mac does not match");
        }
        return null;
    }

    /** The user's document in a realm: its org membership as org_exinfo, its other fields as realm_exinfo. */
    private static MockResponse profile(JsonObject uc, String userId) {
        JsonObject user = find(uc.getAsJsonArray("users"), "user_id", userId);
        if (user == null) {
            return error(404, "UC/USER_NOT_EXIST", "no user " + userId);
        }
        JsonObject realm = user.deepCopy();
        realm.remove("user_id");
        JsonObject profile = new JsonObject();
        profile.add("user_id", user.get("user_id"));
        profile.add("realm_exinfo", realm);
        for (JsonElement org : uc.getAsJsonArray("orgs")) {
            JsonObject member = find(org.getAsJsonObject().getAsJsonArray("users"), "user_id", userId);
            if (member != null) {
                JsonObject exinfo = member.deepCopy();
                exinfo.remove("user_id");
                exinfo.remove("update_time");
                exinfo.add("org_id", org.getAsJsonObject().get("org_id"));
                profile.add("org_exinfo", exinfo);
            }
        }
        return StandInServer.json(200, profile.toString());
    }

    private MockResponse organization(RecordedRequest request, JsonObject uc, String[] parts) throws Exception {
        JsonObject org = find(uc.getAsJsonArray("orgs"), "org_id", parts.length > 1 ? parts[1] : null);
        if (org == null) {
            return error(404, "UC/ORG_NOT_EXIST", "no organization");
        }
        if (parts.length == 2) {
            JsonObject answer = new JsonObject();
            answer.add("org_id", org.get("org_id"));
            answer.add("org_name", org.get("org_name"));
            answer.add("org_exinfo", new JsonObject());
            return StandInServer.json(200, answer.toString());
        }
        if (parts.length == 3 && parts[2].equals("orgdata")) {
            return orgdata(uc, org);
        }
        if (parts.length == 3 && (parts[2].equals("orgnodes") || parts[2].equals("users"))) {
            String since = request.getRequestUrl().queryParameter("update_time");
            JsonArray found = new JsonArray();
            for (JsonObject row : rows(org, parts[2])) {
                if (since == null || row.get("update_time").getAsLong() > Long.parseLong(since)) {
                    found.add(row);
                }
            }
            JsonObject page = page(request, found);
            // the org's update time comes with the last page only: the client asks the next page since the tick it gets
            String offset = request.getRequestUrl().queryParameter("$offset");
            if ((offset == null ? 0 : Integer.parseInt(offset)) + page.getAsJsonArray("items").size() >= found.size()) {
                page.add("update_time", org.get("update_time"));
            }
            return StandInServer.json(200, page.toString());
        }
        return null;
    }

    /**
     * The org's node rows, or its user rows flat as the org lists give them ("org.node_id", ...), sorted by id.
     */
    private static List<JsonObject> rows(JsonObject org, String kind) {
        List<JsonObject> rows = new ArrayList<>();
        boolean nodes = kind.equals("orgnodes");
        for (JsonElement e : org.getAsJsonArray(nodes ? "nodes" : "users")) {
            JsonObject row = new JsonObject();
            if (nodes) {
                row = e.getAsJsonObject().deepCopy();
                row.add("org_id", org.get("org_id"));
            } else {
                for (String key : e.getAsJsonObject().keySet()) {
                    boolean own = key.equals("user_id") || key.equals("update_time");
                    row.add(own ? key : "org." + key, e.getAsJsonObject().get(key));
                }
                row.add("org.org_id", org.get("org_id"));
            }
            rows.add(row);
        }
        String id = nodes ? "node_id" : "user_id";
        rows.sort((a, b) -> Long.compare(a.get(id).getAsLong(), b.get(id).getAsLong()));
        return rows;
    }

    /**
     * Writes the node and user dumps (the rows as of the org's "dump_time") as downloadable dentries of a new
     * session and names them.
     */
    private static MockResponse orgdata(JsonObject uc, JsonObject org) throws Exception {
        if (!uc.has("dentries")) {
            uc.add("dentries", new JsonObject());
        }
        String session = UUID.randomUUID().toString();
        JsonObject answer = new JsonObject();
        answer.addProperty("service_name", "uc_org");
        answer.addProperty("session_id", session);
        long dumpTime = org.get("dump_time").getAsLong();
        for (String kind : new String[]{"orgnodes", "users"}) {
            List<JsonObject> rows = rows(org, kind);
            rows.removeIf(row -> row.get("update_time").getAsLong() > dumpTime);
            String id = UUID.randomUUID().toString();
            JsonObject dentry = new JsonObject();
            dentry.addProperty("service_name", "uc_org");
            dentry.addProperty("session", session);
            dentry.addProperty("data", Base64.getEncoder().encodeToString(dump(dumpTime, rows)));
            uc.getAsJsonObject("dentries").add(id, dentry);
            answer.addProperty(kind.equals("orgnodes") ? "node_dentry_id" : "user_dentry_id", id);
        }
        return StandInServer.json(200, answer.toString());
    }

    /** gzip of: long update time, int count, then per row int index, int length, the row's UTF-8 JSON. */
    private static byte[] dump(long updateTime, List<JsonObject> rows) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(new GZIPOutputStream(bytes))) {
            out.writeLong(updateTime);
            out.writeInt(rows.size());
            for (int i = 0; i < rows.size(); i++) {
                byte[] json = rows.get(i).toString().getBytes(StandardCharsets.UTF_8);
                out.writeInt(i);
                out.writeInt(json.length);
                out.write(json);
            }
        }
        return bytes.toByteArray();
    }

    /** A dump written by orgdata, for the session it was written under; other dentries are not this route's. */
    private static MockResponse download(RecordedRequest request, JsonObject uc) {
        String id = request.getRequestUrl().queryParameter("dentryId");
        if (id == null || !uc.has("dentries") || !uc.getAsJsonObject("dentries").has(id)) {
            return null;
        }
        JsonObject dentry = uc.getAsJsonObject("dentries").getAsJsonObject(id);
        if (!str(dentry, "session").equals(request.getRequestUrl().queryParameter("session"))
                || !str(dentry, "service_name").equals(request.getRequestUrl().queryParameter("serviceName"))) {
            return error(403, "CS/ACCESS_DENIED", "session does not own " + id);
        }
        okio.Buffer body = new okio.Buffer().write(Base64.getDecoder().decode(str(dentry, "data")));
        return new MockResponse().setResponseCode(200).setHeader("Content-Type", "application/octet-stream").setBody(body);
    }

    private static JsonObject find(JsonArray items, String key, String value) {
        if (items == null || value == null) {
            return null;
        }
        for (JsonElement e : items) {
            if (value.equals(str(e.getAsJsonObject(), key))) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    private static String str(JsonObject object, String key) {
        JsonElement value = object.get(key);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    /** The date form the client's DateFormats parses, e.g. 2024-01-02T03:04:05.678+0800. */
    static String format(long time) {
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US).format(new Date(time));
    }

    static long parse(String date) throws ParseException {
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US).parse(date).getTime();
    }

    private static MockResponse error(int status, String code, String message) {
        JsonObject error = new JsonObject();
        error.addProperty("code", code);
        error.addProperty("message", message);
        return StandInServer.json(status, error.toString());
    }
}
