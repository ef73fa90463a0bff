// Stand-in for the WSI radar status service at https://radar-status.example (stubs/hosts: 127.0.0.5)
package standin.map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.net.BindException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Answers from stubs/data/radar-status/:
 * <ul>
 * <li>/201303/{member}/{map}/radarinfo/status: GeoJSON of the map's radar sites ({member}/{map}/sites.csv);</li>
 * <li>/201303/{member}/{map}/{config}.xml: the map configuration files of the member's map;</li>
 * <li>/201303/overlays/{file}: the geo overlay data files;</li>
 * <li>/201303/ewsd/{service}/{storm}/stormcells.xml: one storm cell's details (ewsd/stormcells.csv);</li>
 * <li>/201303/ewsd/{service}/coastal/{zone}.txt: a coastal zone's marine forecast (ewsd/{service}/coastal/).</li>
 * </ul>
 * Unknown paths answer 404.
 */
public final class RadarStatusServer {

    private static final String DATA = "stubs/data/radar-status/";
    private static final Pattern STATUS = Pattern.compile("/201303/([\\w-]+)/([\\w-]+)/radarinfo/status");
    private static final Pattern CONFIG = Pattern.compile("/201303/([\\w-]+)/([\\w-]+)/(\\w+_map_config\\.xml)");
    private static final Pattern OVERLAY = Pattern.compile("/201303/overlays/([\\w-]+\\.xml)");
    private static final Pattern COASTAL = Pattern.compile("/201303/ewsd/([\\w-]+)/coastal/([\\w-]+\\.txt)");
    private static final Pattern STORM_CELL = Pattern.compile("/201303/ewsd/([\\w-]+)/([\\w-]+)/stormcells\\.xml");

    private static HttpsServer server;

    private RadarStatusServer() {
    }

    public static synchronized void start() throws IOException {
        if (server == null) {
            try {
                server = StandinTls.create("127.0.0.5");
            } catch (BindException e) {
                // already served by this class in another test sandbox of the JVM
                return;
            }
            server.createContext("/", StandinTls.guarded(RadarStatusServer::handle));
            server.start();
        }
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Matcher m;
        if ((m = STATUS.matcher(path)).matches()) {
            Path sites = Paths.get(DATA, m.group(1), m.group(2), "sites.csv");
            if (Files.exists(sites)) {
                StandinTls.send(exchange, 200, "application/json", statusJson(Files.readAllLines(sites)));
                return;
            }
        } else if ((m = CONFIG.matcher(path)).matches()) {
            if (sendFile(exchange, Paths.get(DATA, m.group(1), m.group(2), m.group(3)), "text/xml")) {
                return;
            }
        } else if ((m = OVERLAY.matcher(path)).matches()) {
            if (sendFile(exchange, Paths.get(DATA, "overlays", m.group(1)), "text/xml")) {
                return;
            }
        } else if ((m = COASTAL.matcher(path)).matches()) {
            if (sendFile(exchange, Paths.get(DATA, "ewsd", m.group(1), "coastal", m.group(2)), "text/plain")) {
                return;
            }
        } else if ((m = STORM_CELL.matcher(path)).matches()) {
            String cell = stormCellXml(m.group(1), m.group(2));
            if (cell != null) {
                StandinTls.send(exchange, 200, "text/xml", cell.getBytes(StandardCharsets.UTF_8));
                return;
            }
        }
        StandinTls.send(exchange, 404, "text/plain", new byte[0]);
    }

    private static boolean sendFile(HttpExchange exchange, Path file, String type) throws IOException {
        if (!Files.isRegularFile(file)) {
            return false;
        }
        StandinTls.send(exchange, 200, type, Files.readAllBytes(file));
        return true;
    }

    /**
     * sites.csv: site,status,lastUpdated,latitude,longitude,rangeKm,layerId (header line first).
     */
    private static byte[] statusJson(List<String> lines) {
        StringBuilder json = new StringBuilder("{\"type\":\"FeatureCollection\",\"features\":[");
        for (int i = 1; i < lines.size(); i++) {
            String[] f = lines.get(i).split(",");
            if (f.length < 7) {
                continue;
            }
            if (json.charAt(json.length() - 1) == '}') {
                json.append(',');
            }
            json.append(String.format(Locale.US,
                    "{\"type\":\"Feature\",\"geometry\":{\"type\":\"Point\",\"coordinates\":[%s,%s]},"
                            + "\"properties\":{\"site\":\"%s\",\"status\":\"%s\",\"lastUpdated\":\"%s\",\"range\":%s,\"layerId\":\"%s\"}}",
                    f[4].trim(), f[3].trim(), f[0].trim(), f[1].trim(), f[2].trim(), f[5].trim(), f[6].trim()));
        }
        return json.append("]}").toString().getBytes(StandardCharsets.UTF_8);
    }

    /**
     * ewsd/stormcells.csv: service,stormId, then the Cell attributes named in the header.
     */
    private static String stormCellXml(String service, String stormId) throws IOException {
        List<String> lines = Files.readAllLines(Paths.get(DATA, "ewsd", "stormcells.csv"));
        String[] header = lines.get(0).split(",");
        for (int i = 1; i < lines.size(); i++) {
            String[] f = lines.get(i).split(",");
            if (f.length == header.length && f[0].equals(service) && f[1].equals(stormId)) {
                StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<StormCells><Cell id=\"")
                        .append(stormId).append('"');
                for (int c = 2; c < header.length; c++) {
                    xml.append(' ').append(header[c]).append("=\"").append(f[c]).append('"');
                }
                return xml.append("/></StormCells>\n").toString();
            }
        }
        return null;
    }
}
