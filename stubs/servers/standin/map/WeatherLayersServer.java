// Stand-in for the weather tile service at https://weather-layers.example (stubs/hosts: 127.0.0.6)
package standin.map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.BindException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * The products and their frames come from stubs/data/weather-layers/products.properties:
 * product=frames,intervalMinutes,futureFrames,color. A product's valid times are the last
 * frames multiples of its interval up to now, then futureFrames more.
 * <ul>
 * <li>/swarmweb/valid_frames?products=a,b&format=json: {"a":[times],"b":[times]},
 * unknown products left out;</li>
 * <li>/swarmweb/tile/{product}/{time}/{z}/{x}/{y}.png[?STYLE=]: a 256 px PNG in the product's color;</li>
 * <li>/swarmweb/comptile/{z}/{x}/{y}.png?LAYERS=a,b&TIMES=ta,tb[&STYLES=]: the products' tiles drawn in order.</li>
 * </ul>
 * A tile of an unknown product or of a time that is not valid answers 404.
 */
public final class WeatherLayersServer {

    private static final String DATA = "stubs/data/weather-layers/products.properties";
    private static final String TIME_PATTERN = "yyyy-MM-dd'T'HH:mm:ss";
    private static final Pattern TILE = Pattern.compile("/swarmweb/tile/([\\w-]+)/([\\w:-]+)/(\\d+)/(\\d+)/(\\d+)\\.png");
    private static final Pattern COMPTILE = Pattern.compile("/swarmweb/comptile/(\\d+)/(\\d+)/(\\d+)\\.png");
    private static final int TILE_SIZE = 256;

    private static HttpsServer server;
    private static final AtomicInteger tileRequests = new AtomicInteger();

    private WeatherLayersServer() {
    }

    public static synchronized void start() throws IOException {
        System.setProperty("java.awt.headless", "true");
        if (server == null) {
            try {
                server = StandinTls.create("127.0.0.6");
            } catch (BindException e) {
                // already served by this class in another test sandbox of the JVM
                return;
            }
            server.createContext("/swarmweb/", StandinTls.guarded(WeatherLayersServer::handle));
            server.start();
        }
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    /**
     * Tiles answered since the server class was loaded.
     */
    public static int getTileRequests() {
        return tileRequests.get();
    }

    private static Map<String, String[]> products() throws IOException {
        Properties properties = new Properties();
        try (InputStream in = new FileInputStream(DATA)) {
            properties.load(in);
        }
        Map<String, String[]> products = new LinkedHashMap<>();
        for (String name : properties.stringPropertyNames()) {
            products.put(name, properties.getProperty(name).split(","));
        }
        return products;
    }

    static List<String> validTimes(String[] product) {
        int frames = Integer.parseInt(product[0].trim());
        long interval = Long.parseLong(product[1].trim()) * 60_000L;
        int future = Integer.parseInt(product[2].trim());
        long latest = System.currentTimeMillis() / interval * interval;
        SimpleDateFormat format = new SimpleDateFormat(TIME_PATTERN, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        List<String> times = new ArrayList<>();
        for (int i = -frames + 1; i <= future; i++) {
            times.add(format.format(new Date(latest + i * interval)));
        }
        return times;
    }

    private static Map<String, String> query(HttpExchange exchange) throws IOException {
        Map<String, String> query = new LinkedHashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        }
        return query;
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = query(exchange);
        Map<String, String[]> products = products();
        Matcher m;
        if ("/swarmweb/valid_frames".equals(path)) {
            StringBuilder json = new StringBuilder("{");
            for (String name : query.getOrDefault("products", "").split(",")) {
                String[] product = products.get(name);
                if (product != null) {
                    if (json.length() > 1) {
                        json.append(',');
                    }
                    json.append('"').append(name).append("\":[");
                    List<String> times = validTimes(product);
                    for (int i = 0; i < times.size(); i++) {
                        json.append(i == 0 ? "" : ",").append('"').append(times.get(i)).append('"');
                    }
                    json.append(']');
                }
            }
            StandinTls.send(exchange, 200, "application/json", json.append('}').toString().getBytes(StandardCharsets.UTF_8));
            return;
        }
        List<String[]> layers = new ArrayList<>();
        int z = 0;
        int x = 0;
        int y = 0;
        if ((m = TILE.matcher(path)).matches()) {
            layers.add(new String[]{m.group(1), m.group(2)});
            z = Integer.parseInt(m.group(3));
            x = Integer.parseInt(m.group(4));
            y = Integer.parseInt(m.group(5));
        } else if ((m = COMPTILE.matcher(path)).matches()) {
            String[] names = query.getOrDefault("LAYERS", "").split(",");
            String[] times = query.getOrDefault("TIMES", "").split(",");
            if (names.length != times.length) {
                StandinTls.send(exchange, 400, "text/plain", new byte[0]);
                return;
            }
            for (int i = 0; i < names.length; i++) {
                layers.add(new String[]{names[i], times[i]});
            }
            z = Integer.parseInt(m.group(1));
            x = Integer.parseInt(m.group(2));
            y = Integer.parseInt(m.group(3));
        }
        if (layers.isEmpty() || x >= (1 << z) || y >= (1 << z)) {
            StandinTls.send(exchange, 404, "text/plain", new byte[0]);
            return;
        }
        BufferedImage image = new BufferedImage(TILE_SIZE, TILE_SIZE, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        for (String[] layer : layers) {
            String[] product = products.get(layer[0]);
            if (product == null || !validTimes(product).contains(layer[1])) {
                StandinTls.send(exchange, 404, "text/plain", new byte[0]);
                return;
            }
            Color color = Color.decode(product[3].trim());
            g.setColor(new Color(color.getRed(), color.getGreen(), color.getBlue(), 128));
            int inset = (x * 7 + y * 13 + z) % 64;
            g.fillRect(inset, inset, TILE_SIZE - 2 * inset, TILE_SIZE - 2 * inset);
        }
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        tileRequests.incrementAndGet();
        StandinTls.send(exchange, 200, "image/png", png.toByteArray());
    }
}
