// Stand-ins for the ad SDK's own back ends, on the fixed hosts the code names (HTTPS, stubs/hosts):
// sdkconfig.example answers the remote config of the request's partner keyword (stubs/data/ads/partners.json),
// regions.example the waypoint regions near the request's encoded location (stubs/data/ads/waypoints.json),
// adsdk.sdk-vendor.example keeps the payloads and attribution events posted to it.
package com.garrotor.advert.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

import javax.net.ssl.SSLContext;

public final class SdkBackend {

    static final String CONFIG_ADDRESS = "127.0.0.30";
    static final String REGIONS_ADDRESS = "127.0.0.31";
    static final String DELIVERY_ADDRESS = "127.0.0.32";
    /** Waypoints farther than this from the request's location are left out. */
    static final double WAYPOINT_RADIUS_M = 50_000;

    private static SdkBackend instance;

    public final List<Map<String, String>> configRequests = new CopyOnWriteArrayList<>();
    public final List<Map<String, String>> waypointRequests = new CopyOnWriteArrayList<>();
    /** JSON bodies posted to /payload. */
    public final List<JsonObject> payloads = new CopyOnWriteArrayList<>();
    /** JSON bodies posted to /events, with the query's ui in "ui". */
    public final List<JsonObject> events = new CopyOnWriteArrayList<>();

    private SdkBackend() throws Exception {
        SSLContext ssl = StandinHttp.sslContext();
        serve(ssl, CONFIG_ADDRESS, this::handleConfig);
        serve(ssl, REGIONS_ADDRESS, this::handleRegions);
        serve(ssl, DELIVERY_ADDRESS, this::handleDelivery);
    }

    private interface Handler {
        void handle(HttpExchange exchange) throws IOException;
    }

    private static void serve(SSLContext ssl, String address, Handler handler) throws IOException {
        StandinHttp.release(address);
        HttpsServer server = HttpsServer.create(new InetSocketAddress(address, 443), 0);
        StandinHttp.takeOver(address, server);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", handler::handle);
        server.start();
    }

    /** Starts the servers once per run and returns them with their records cleared. */
    public static synchronized SdkBackend start() throws Exception {
        if (instance == null) {
            instance = new SdkBackend();
        }
        instance.configRequests.clear();
        instance.waypointRequests.clear();
        instance.payloads.clear();
        instance.events.clear();
        return instance;
    }

    private static JsonObject readData(String name) throws IOException {
        try (Reader in = new InputStreamReader(Files.newInputStream(AdServer.DATA.resolve(name)), StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(in).getAsJsonObject();
        }
    }

    private void handleConfig(HttpExchange exchange) throws IOException {
        Map<String, String> query = StandinHttp.query(exchange);
        configRequests.add(query);
        if (!exchange.getRequestURI().getPath().equals("/config")) {
            StandinHttp.send(exchange, 404, "text/plain", "not found");
            return;
        }
        String keyword = query.get("partnerKeyword");
        JsonObject partners = readData("partners.json").getAsJsonObject("partners");
        JsonObject answer = new JsonObject();
        JsonObject status = new JsonObject();
        if (keyword != null && partners.has(keyword)) {
            status.addProperty("code", 0);
            status.addProperty("message", "success");
            answer.add("configs", partners.get(keyword));
        } else {
            status.addProperty("code", 404);
            status.addProperty("message", "Unknown partner keyword " + keyword);
            answer.add("configs", new JsonObject());
        }
        answer.add("status", status);
        StandinHttp.send(exchange, 200, "application/json", answer.toString());
    }

    private void handleRegions(HttpExchange exchange) throws IOException {
        Map<String, String> query = StandinHttp.query(exchange);
        waypointRequests.add(query);
        double[] location = query.containsKey("ll") ? decodeLocation(query.get("ll")) : null;
        if (!exchange.getRequestURI().getPath().equals("/waypoints") || location == null) {
            StandinHttp.send(exchange, 400, "text/plain", "waypoints need a location (ll)");
            return;
        }
        JsonArray near = new JsonArray();
        for (JsonElement element : readData("waypoints.json").getAsJsonArray("waypoints")) {
            JsonObject waypoint = element.getAsJsonObject();
            double distance = distance(location[0], location[1],
                    waypoint.get("latitude").getAsDouble(), waypoint.get("longitude").getAsDouble());
            if (distance <= WAYPOINT_RADIUS_M) {
                near.add(waypoint);
            }
        }
        JsonObject answer = new JsonObject();
        answer.add("waypoints", near);
        StandinHttp.send(exchange, 200, "application/json", answer.toString());
    }

    private void handleDelivery(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (!"POST".equals(exchange.getRequestMethod()) || !(path.equals("/payload") || path.equals("/events"))) {
            StandinHttp.send(exchange, 404, "text/plain", "not found");
            return;
        }
        JsonObject body = JsonParser.parseString(StandinHttp.body(exchange)).getAsJsonObject();
        if (path.equals("/payload")) {
            payloads.add(body);
        } else {
            body.addProperty("ui", StandinHttp.query(exchange).get("ui"));
            events.add(body);
        }
        StandinHttp.send(exchange, 200, "application/json", "{\"status\":\"ok\"}");
    }

    /**
     * Reverses BaseRequest.encodeLocation: the digits stand for the characters a URL would mangle,
     * then each coordinate is a polyline-encoded number of 1e-5 degrees.
     */
    static double[] decodeLocation(String encoded) {
        String digits = "8021596374";
        String chars = "`{|}~@[\\]^";
        StringBuilder polyline = new StringBuilder();
        for (char c : encoded.toCharArray()) {
            int i = digits.indexOf(c);
            polyline.append(i >= 0 ? chars.charAt(i) : c);
        }
        double[] result = new double[2];
        int index = 0;
        for (int n = 0; n < 2; n++) {
            int shift = 0;
            int value = 0;
            int b;
            do {
                if (index >= polyline.length()) {
                    return null;
                }
                b = polyline.charAt(index++) - 63;
                value |= (b & 0x1f) << shift;
                shift += 5;
            } while (b >= 0x20);
            result[n] = ((value & 1) != 0 ? ~(value >> 1) : (value >> 1)) / 1e5;
        }
        return result;
    }

    static double distance(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }
}
