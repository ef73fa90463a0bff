// Stand-in for the ad server (http://ads.sdk.example/banner?b=<partner keyword>, the SDK's default): answers an ad request with the
// <ad> XML of the partner's creative for the requested ad unit and size (stubs/data/ads/ads.json), or "no ad"
// (empty text/plain) when there is none; serves the creatives' images and counts the tracking beacons it gets.
package com.garrotor.advert.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public final class AdServer {

    static final Path DATA = Paths.get("stubs/data/ads");
    public static final String HOST = "ads.sdk.example";
    static final String ADDRESS = "127.0.0.33";

    private static AdServer instance;

    /** Query parameters of every ad request, in order. */
    public final List<Map<String, String>> adRequests = new CopyOnWriteArrayList<>();
    /** Query parameters of every tracking beacon, in order. */
    public final List<Map<String, String>> beacons = new CopyOnWriteArrayList<>();

    private final HttpServer server;
    private final AtomicInteger requestIds = new AtomicInteger();

    private AdServer() throws IOException {
        StandinHttp.release(ADDRESS);
        server = HttpServer.create(new InetSocketAddress(ADDRESS, 80), 0);
        StandinHttp.takeOver(ADDRESS, server);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts the server once per run and returns it with its records cleared. */
    public static synchronized AdServer start() throws IOException {
        if (instance == null) {
            instance = new AdServer();
        }
        instance.adRequests.clear();
        instance.beacons.clear();
        return instance;
    }

    public String baseUrl() {
        return "http://" + HOST + "/";
    }

    /** The ad request URL of a partner, as an app's VerveAdApi base URL. */
    public String adUrl(String partnerKeyword) {
        return baseUrl() + "banner?b=" + partnerKeyword;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = StandinHttp.query(exchange);
        if (path.endsWith("/banner")) {
            adRequests.add(query);
            answerAd(exchange, query);
        } else if (path.startsWith("/track")) {
            beacons.add(query);
            StandinHttp.send(exchange, 200, "text/plain", "");
        } else {
            Path file = DATA.resolve(path.substring(1)).normalize();
            if (file.startsWith(DATA) && Files.isRegularFile(file)) {
                String name = file.toString();
                String type = name.endsWith(".png") ? "image/png" : name.endsWith(".xml") ? "text/xml" : "text/html";
                StandinHttp.send(exchange, 200, type, Files.readAllBytes(file));
            } else {
                StandinHttp.send(exchange, 404, "text/plain", "not found: " + path);
            }
        }
    }

    private void answerAd(HttpExchange exchange, Map<String, String> query) throws IOException {
        String adUnit = query.getOrDefault("adunit", "banner");
        // Inline requests name no size: their ads are medium rectangles
        String size = query.getOrDefault("size", "inline".equals(query.get("pos")) ? "300x250" : "320x50");
        JsonObject creative = findCreative(query.get("b"), adUnit, size);
        String requestId = "r" + requestIds.incrementAndGet();
        exchange.getResponseHeaders().set("x-vrv-request-id", requestId);
        exchange.getResponseHeaders().set("x-vrv-network-id", "standin");
        if (creative == null) {
            StandinHttp.send(exchange, 200, "text/plain", "");
            return;
        }
        String type = creative.get("type").getAsString();
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><ad>");
        if ("raw".equals(type) || "mraid".equals(type)) {
            String markup = new String(Files.readAllBytes(DATA.resolve(creative.get("file").getAsString())), StandardCharsets.UTF_8);
            if ("mraid".equals(type)) {
                markup = "<script src=\"mraid.js\"></script>" + markup;
            }
            xml.append("<raw><![CDATA[").append(markup).append("]]></raw>");
        } else {
            xml.append("<url>").append(escape(creative.get("url").getAsString())).append("</url>");
            xml.append("<image>").append(escape(baseUrl() + creative.get("image").getAsString())).append("</image>");
            xml.append("<text>").append(escape(creative.get("text").getAsString())).append("</text>");
            if ("tracking".equals(type)) {
                xml.append("<tracking>").append(escape(baseUrl() + "track?r=" + requestId + "&b=" + query.get("b")))
                        .append("</tracking>");
            }
        }
        xml.append("</ad>");
        StandinHttp.send(exchange, 200, "text/xml; charset=UTF-8", xml.toString());
    }

    private JsonObject findCreative(String partner, String adUnit, String size) throws IOException {
        JsonObject data;
        try (Reader in = new InputStreamReader(Files.newInputStream(DATA.resolve("ads.json")), StandardCharsets.UTF_8)) {
            data = JsonParser.parseReader(in).getAsJsonObject();
        }
        JsonArray creatives = partner != null && data.getAsJsonObject("partners").has(partner)
                ? data.getAsJsonObject("partners").getAsJsonArray(partner) : new JsonArray();
        for (JsonElement element : creatives) {
            JsonObject creative = element.getAsJsonObject();
            if (adUnit.equals(creative.get("adunit").getAsString()) && size.equals(creative.get("size").getAsString())) {
                return creative;
            }
        }
        return null;
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
