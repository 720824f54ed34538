package com.jalvidor.standin;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * Stand-in for the servers the app talks to (not the real services): an okhttp MockWebServer on 127.0.0.1 whose
 * Dispatcher hands each request to the routes in turn; each route answers the paths it knows from the JSON store
 * (stubs/test/resources/standin-data.json, or a file named on the command line) and from the request itself.
 */
public class StandInServer {

    /** Answers a request it knows, from the store; null when the path is not its own. */
    public interface Route {
        MockResponse answer(RecordedRequest request, String path, JsonObject store) throws Exception;
    }

    private final MockWebServer server = new MockWebServer();
    private final List<Route> routes = new ArrayList<>();
    private final JsonObject store;

    public StandInServer(JsonObject store) {
        this.store = store;
    }

    /** The store from a file, or the one in stubs/test/resources when the name is empty. */
    public static JsonObject load(String file) throws IOException {
        try (Reader in = file == null || file.isEmpty()
                ? new InputStreamReader(StandInServer.class.getResourceAsStream("/standin-data.json"), StandardCharsets.UTF_8)
                : Files.newBufferedReader(Paths.get(file), StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(in).getAsJsonObject();
        }
    }

    public StandInServer route(Route route) {
        routes.add(route);
        return this;
    }

    public JsonObject store() {
        return store;
    }

    public MockWebServer server() {
        return server;
    }

    /** The base URL, ending in '/'. */
    public String url() {
        return server.url("/").toString();
    }

    public StandInServer start() throws IOException {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                String path = request.getRequestUrl().encodedPath();
                try {
                    synchronized (store) {
                        for (Route route : routes) {
                            MockResponse answer = route.answer(request, path, store);
                            if (answer != null) {
                                return answer;
                            }
                        }
                    }
                    return json(404, "{\"code\":\"NOT_FOUND\",\"message\":\"no such path: " + path + "\"}");
                } catch (Exception e) {
                    return json(500, "{\"code\":\"SERVER_ERROR\",\"message\":\"" + e + "\"}");
                }
            }
        });
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        return this;
    }

    public void shutdown() throws IOException {
        server.shutdown();
    }

    public static MockResponse json(int status, String body) {
        return new MockResponse().setResponseCode(status).setHeader("Content-Type", "application/json; charset=utf-8").setBody(body);
    }
}
