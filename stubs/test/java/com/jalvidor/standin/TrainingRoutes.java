package com.jalvidor.standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Base64;

import okio.Buffer;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * Stand-in for the e-learning training API (ServerUrls.trainingUrl = server + "training/"), over the store's
 * "training" key: the enrolment lists ("enroll": {"wait": [...], "aready": [...]}, filtered by the keyword in the
 * item names, with the total), the training plans ("plans", looked up by id; an unknown id is answered like the
 * real service, 404 "计划状态不存在"), a plan's certificates, the ranking config ("ranking"), the expiry
 * confirmation (marks the task finished and clicked, kept in "expire_confirms") and the images ("images": name to
 * base64 PNG, served under training/images/; a plan's relative image names are answered as URLs on this server).
 */
public class TrainingRoutes implements StandInServer.Route {

    private static final String PREFIX = "/training/";

    @Override
    public MockResponse answer(RecordedRequest request, String path, JsonObject store) {
        if (!path.startsWith(PREFIX) || !store.has("training")) {
            return null;
        }
        JsonObject training = store.getAsJsonObject("training");
        String[] parts = path.substring(PREFIX.length()).split("/");
        String method = request.getMethod();
        if (parts[0].equals("enroll") && parts.length == 2 && method.equals("GET")) {
            JsonObject lists = training.getAsJsonObject("enroll");
            if (lists == null || !lists.has(parts[1])) {
                return null;
            }
            String keyword = request.getRequestUrl().queryParameter("keyword");
            JsonArray items = new JsonArray();
            for (JsonElement item : lists.getAsJsonArray(parts[1])) {
                if (keyword == null || item.getAsJsonObject().get("name").getAsString().contains(keyword)) {
                    items.add(item);
                }
            }
            JsonObject result = new JsonObject();
            result.addProperty("total", items.size());
            result.add("items", items);
            return StandInServer.json(200, result.toString());
        }
        if (parts[0].equals("ranking") && parts.length == 2 && parts[1].equals("config") && method.equals("GET")) {
            return training.has("ranking") ? StandInServer.json(200, training.get("ranking").toString()) : null;
        }
        if (parts[0].equals("images") && parts.length == 2 && method.equals("GET")) {
            JsonObject images = training.getAsJsonObject("images");
            if (images == null || !images.has(parts[1])) {
                return null;
            }
            return new MockResponse().setHeader("Content-Type", "image/png")
                    .setBody(new Buffer().write(Base64.getDecoder().decode(images.get(parts[1]).getAsString())));
        }
        if (!parts[0].equals("plans") || parts.length < 2) {
            return null;
        }
        JsonObject plan = null;
        if (training.has("plans")) {
            for (JsonElement element : training.getAsJsonArray("plans")) {
                if (element.getAsJsonObject().get("id").getAsString().equals(parts[1])) {
                    plan = element.getAsJsonObject();
                }
            }
        }
        if (plan == null) {
            return StandInServer.json(404, "{\"code\":\"PLAN_NOT_FOUND\",\"message\":\"计划状态不存在\"}");
        }
        if (parts.length == 2 && method.equals("GET")) {
            JsonObject answer = plan.deepCopy();
            answer.remove("certificates");
            imageUrl(request, answer, "plan_img_url");
            if (answer.get("my_task_items") instanceof JsonArray) {
                for (JsonElement item : answer.getAsJsonArray("my_task_items")) {
                    imageUrl(request, item.getAsJsonObject(), "task_img_url");
                }
            }
            return StandInServer.json(200, answer.toString());
        }
        if (parts.length == 3 && parts[2].equals("certificates") && method.equals("GET")) {
            JsonArray certificates = plan.has("certificates") ? plan.getAsJsonArray("certificates").deepCopy() : new JsonArray();
            for (JsonElement certificate : certificates) {
                imageUrl(request, certificate.getAsJsonObject(), "certificate_img_url");
            }
            JsonObject result = new JsonObject();
            result.add("items", certificates);
            return StandInServer.json(200, result.toString());
        }
        if (parts.length == 3 && parts[2].equals("expire_confirm") && method.equals("POST")) {
            JsonObject body = JsonParser.parseString(request.getBody().readUtf8()).getAsJsonObject();
            long taskId = body.get("task_id").getAsLong();
            for (JsonElement element : plan.getAsJsonArray("my_task_items")) {
                JsonObject item = element.getAsJsonObject();
                if (item.get("task_id").getAsLong() == taskId) {
                    item.addProperty("valid_click", true);
                    item.addProperty("is_finished", true);
                    if (!training.has("expire_confirms")) {
                        training.add("expire_confirms", new JsonArray());
                    }
                    body.addProperty("plan_id", plan.get("id").getAsLong());
                    training.getAsJsonArray("expire_confirms").add(body);
                    JsonObject result = new JsonObject();
                    result.addProperty("planId", plan.get("id").getAsLong());
                    result.addProperty("taskId", taskId);
                    return StandInServer.json(200, result.toString());
                }
            }
            return StandInServer.json(404, "{\"code\":\"TASK_NOT_FOUND\",\"message\":\"任务不存在\"}");
        }
        return null;
    }

    /** A relative image name in the store is an image on this server. */
    private static void imageUrl(RecordedRequest request, JsonObject object, String key) {
        if (object.has(key) && !object.get(key).getAsString().contains("://")) {
            object.addProperty(key, request.getRequestUrl().resolve(PREFIX + "images/" + object.get(key).getAsString()).toString());
        }
    }
}
