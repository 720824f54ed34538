package com.jalvidor.standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * Stand-in for the content service's direct download under the GlobalParams key ContentDownBaseUrl (".../v0.1/"):
 * GET download/actions/direct?dentryId=..&serviceName=.. answers the file of the store's "content" key with that
 * dentryId and serviceName (404 when there is none). A file with "scope": "private" needs a session= listed in
 * "sessions" or a token=&policy=&expireAt= equal to an entry of "tokens" (403 otherwise). "Range: bytes=N-" is answered
 * 206 from byte N, unless the file has "ranges": false (then the whole file is sent, as by a server without range
 * support). A file's "rate" (bytes per second) slows its body down like a slow link.
 */
public class ContentRoutes implements StandInServer.Route {

    private static final String PATH = "/v0.1/download/actions/direct";
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-");

    @Override
    public MockResponse answer(RecordedRequest request, String path, JsonObject store) {
        if (!PATH.equals(path) || !"GET".equals(request.getMethod())) {
            return null;
        }
        JsonObject content = store.getAsJsonObject("content");
        HttpUrl url = request.getRequestUrl();
        JsonObject file = null;
        for (JsonElement e : content.getAsJsonArray("files")) {
            JsonObject f = e.getAsJsonObject();
            if (f.get("dentryId").getAsString().equals(url.queryParameter("dentryId"))
                    && f.get("serviceName").getAsString().equals(url.queryParameter("serviceName"))) {
                file = f;
            }
        }
        if (file == null) {
            return StandInServer.json(404, "{\"code\":\"CS/DENTRY_NOT_FOUND\",\"message\":\"no dentry " + url.queryParameter("dentryId") + "\"}");
        }
        if (file.has("scope") && "private".equals(file.get("scope").getAsString()) && !authorized(url, content)) {
            return StandInServer.json(403, "{\"code\":\"CS/AUTH_DENIED\",\"message\":\"session or token needed\"}");
        }
        byte[] body = file.get("content").getAsString().getBytes(StandardCharsets.UTF_8);
        int from = 0;
        String range = request.getHeader("Range");
        Matcher m = range == null || file.has("ranges") && !file.get("ranges").getAsBoolean() ? null : RANGE.matcher(range);
        if (m != null && m.matches()) {
            from = Integer.parseInt(m.group(1));
            if (from >= body.length) {
                return new MockResponse().setResponseCode(416).setHeader("Content-Range", "bytes */" + body.length);
            }
        }
        okio.Buffer buffer = new okio.Buffer().write(body, from, body.length - from);
        MockResponse response = new MockResponse().setHeader("Content-Type", "application/octet-stream").setBody(buffer);
        if (from > 0) {
            response.setResponseCode(206).setHeader("Content-Range", "bytes " + from + "-" + (body.length - 1) + "/" + body.length);
        }
        if (file.has("rate")) {
            long perTenth = Math.max(1, file.get("rate").getAsLong() / 10);
            response.throttleBody(perTenth, 100, TimeUnit.MILLISECONDS);
        }
        return response;
    }

    private static boolean authorized(HttpUrl url, JsonObject content) {
        String session = url.queryParameter("session");
        if (session != null && content.has("sessions")) {
            for (JsonElement s : content.getAsJsonArray("sessions")) {
                if (s.getAsString().equals(session)) {
                    return true;
                }
            }
        }
        String token = url.queryParameter("token");
        if (token != null && content.has("tokens")) {
            for (JsonElement e : content.getAsJsonArray("tokens")) {
                JsonObject t = e.getAsJsonObject();
                if (t.get("token").getAsString().equals(token)
                        && t.get("policy").getAsString().equals(url.queryParameter("policy"))
                        && t.get("expire_at").getAsString().equals(url.queryParameter("expireAt"))) {
                    return true;
                }
            }
        }
        return false;
    }
}
