package com.jalvidor.standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * Stand-in for the big-data side: the tracking config file (ServerUrls.bigDataUrl = server base, GET
 * static/warmart/bigdata.info, from the store's "bigdata" key) and the data-point report
 * (ServerUrls.dataPointUrl = server + "api/", POST maidian, appended to the store's "datapoint" list).
 */
public class BigDataRoutes implements StandInServer.Route {

    @Override
    public MockResponse answer(RecordedRequest request, String path, JsonObject store) {
        if ("/static/warmart/bigdata.info".equals(path) && "GET".equals(request.getMethod())) {
            return store.has("bigdata") ? StandInServer.json(200, store.get("bigdata").toString()) : null;
        }
        if ("/api/maidian".equals(path) && "POST".equals(request.getMethod())) {
            if (!store.has("datapoint")) {
                store.add("datapoint", new JsonArray());
            }
            store.getAsJsonArray("datapoint").add(JsonParser.parseString(request.getBody().readUtf8()));
            return StandInServer.json(200, "{}");
        }
        return null;
    }
}
