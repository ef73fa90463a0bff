// Stand-in for the ELNOTEC API (https://elnotec.sdk-vendor.example): nearby lookups, log uploads, location posts
// and the action webhooks its answers point at. Apps and their signals and actions come from stubs/data/elnotec/apps.json.
package com.elnotec.server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class ElnotecServer {
    public static final String HOST = "elnotec.sdk-vendor.example";
    static final String ADDRESS = "127.0.0.20";
    static final String DATA = "stubs/data/elnotec/apps.json";

    /** One request the server took: its path, application id header and JSON body. */
    public static final class Received {
        public final String path;
        public final String applicationId;
        public final JsonObject body;

        Received(String path, String applicationId, JsonObject body) {
            this.path = path;
            this.applicationId = applicationId;
            this.body = body;
        }
    }

    private static ElnotecServer instance;

    public final List<Received> nearbyCalls = new CopyOnWriteArrayList<>();
    public final List<Received> logs = new CopyOnWriteArrayList<>();
    public final List<Received> locations = new CopyOnWriteArrayList<>();
    public final List<Received> webhooks = new CopyOnWriteArrayList<>();

    private final HttpsServer server;

    private ElnotecServer() throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("stubs/tls/standin.p12")) {
            keys.load(in, "standin".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, "standin".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        server = HttpsServer.create(new InetSocketAddress(ADDRESS, 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts the server once per test run and returns it with its records cleared. */
    public static synchronized ElnotecServer start() throws Exception {
        if (instance == null) {
            instance = new ElnotecServer();
        }
        instance.nearbyCalls.clear();
        instance.logs.clear();
        instance.locations.clear();
        instance.webhooks.clear();
        return instance;
    }

    public static String baseUrl() {
        return "https://" + HOST;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            if (!"POST".equals(exchange.getRequestMethod())) {
                answer(exchange, 405, error("only POST is served"));
                return;
            }
            JsonObject body;
            try {
                body = JsonParser.parseString(read(exchange.getRequestBody())).getAsJsonObject();
            } catch (RuntimeException e) {
                answer(exchange, 400, error("the body is not a JSON object"));
                return;
            }
            String applicationId = exchange.getRequestHeaders().getFirst("X-Elnotec-Application-Id");
            Received received = new Received(path, applicationId, body);

            if (path.startsWith("/webhooks/")) {
                webhooks.add(received);
                JsonObject reply = new JsonObject();
                reply.addProperty("action_id", path.substring("/webhooks/".length()));
                reply.add("trigger", body.get("trigger"));
                answer(exchange, 200, reply);
                return;
            }

            JsonObject app = app(applicationId);
            if (app == null) {
                answer(exchange, 401, error("unknown application id " + applicationId));
                return;
            }
            switch (path) {
                case "/api/v2/nearby":
                    nearbyCalls.add(received);
                    answer(exchange, 200, nearby(app, body));
                    break;
                case "/api/v2/logs":
                    logs.add(received);
                    answer(exchange, 200, counts(body));
                    break;
                case "/api/v2/location":
                    if (!body.has("location")) {
                        answer(exchange, 400, error("no location"));
                        return;
                    }
                    locations.add(received);
                    JsonObject reply = new JsonObject();
                    reply.add("correlation_id", body.getAsJsonObject("location").get("correlation_id"));
                    answer(exchange, 200, reply);
                    break;
                default:
                    answer(exchange, 404, error("no such endpoint " + path));
            }
        } catch (RuntimeException e) {
            answer(exchange, 500, error(e.toString()));
        }
    }

    private static JsonObject app(String applicationId) throws IOException {
        if (applicationId == null) {
            return null;
        }
        try (Reader reader = new InputStreamReader(new FileInputStream(DATA), StandardCharsets.UTF_8)) {
            JsonObject apps = JsonParser.parseReader(reader).getAsJsonObject().getAsJsonObject("apps");
            return apps.has(applicationId) ? apps.getAsJsonObject(applicationId) : null;
        }
    }

    /**
     * The app's signals, geofences limited to those within nearby_radius_m of the request's
     * location, and the actions that still have a signal; webhook paths become urls of this server.
     */
    private static JsonObject nearby(JsonObject app, JsonObject request) {
        JsonObject location = request.has("location") ? request.getAsJsonObject("location") : null;
        double radius = app.get("nearby_radius_m").getAsDouble();

        JsonArray signals = new JsonArray();
        List<String> dropped = new ArrayList<>();
        for (JsonElement element : app.getAsJsonArray("signals")) {
            JsonObject signal = element.getAsJsonObject();
            if (location != null && "geofence".equals(signal.get("type").getAsString())) {
                JsonObject centre = signal.getAsJsonObject("location");
                double distance = distance(location.get("lat").getAsDouble(), location.get("lon").getAsDouble(),
                        centre.get("lat").getAsDouble(), centre.get("lon").getAsDouble());
                if (distance > radius) {
                    dropped.add(signal.get("id").getAsString());
                    continue;
                }
            }
            signals.add(signal);
        }

        JsonArray actions = new JsonArray();
        for (JsonElement element : app.getAsJsonArray("actions")) {
            JsonObject action = element.getAsJsonObject().deepCopy();
            boolean kept = false;
            for (JsonElement id : action.getAsJsonArray("signals")) {
                kept |= !dropped.contains(id.getAsString());
            }
            if (!kept) {
                continue;
            }
            if (action.has("url") && action.get("url").getAsString().startsWith("/")) {
                action.addProperty("url", baseUrl() + action.get("url").getAsString());
            }
            actions.add(action);
        }

        JsonObject answer = new JsonObject();
        answer.add("features", app.get("features"));
        answer.add("signals", signals);
        answer.add("tags", app.get("tags"));
        answer.add("actions", actions);
        return answer;
    }

    private static double distance(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /** How many entries of each kind an uploaded log batch holds. */
    private static JsonObject counts(JsonObject logs) {
        JsonObject received = new JsonObject();
        for (String key : logs.keySet()) {
            JsonElement value = logs.get(key);
            received.addProperty(key, value.isJsonArray() ? value.getAsJsonArray().size()
                    : value.isJsonObject() ? value.getAsJsonObject().size() : 1);
        }
        JsonObject answer = new JsonObject();
        answer.add("received", received);
        return answer;
    }

    private static JsonObject error(String message) {
        JsonObject error = new JsonObject();
        error.addProperty("error", message);
        return error;
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toString("UTF-8");
    }

    private static void answer(HttpExchange exchange, int status, JsonObject body) throws IOException {
        byte[] bytes = new Gson().toJson(body).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
