// Base of the weather stand-ins: HTTP(S) servers on loopback that answer each request from the weather data set.
package standin.weather;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public abstract class WeatherServer {

    /** An answer: status, content type and body. */
    static final class Reply {
        final int status;
        final String type;
        final String body;

        Reply(int status, String type, String body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }
    }

    final WeatherData data;
    private final List<HttpServer> servers = new ArrayList<>();

    WeatherServer() throws IOException {
        data = new WeatherData();
    }

    /**
     * Listens on one more address; port 0 takes a free port, whose number is returned.
     */
    public int listen(String address, int port, boolean https) throws IOException {
        InetSocketAddress socket = new InetSocketAddress(address, port);
        HttpServer server;
        if (https) {
            HttpsServer tls = HttpsServer.create(socket, 0);
            tls.setHttpsConfigurator(new HttpsConfigurator(tlsContext()));
            server = tls;
        } else {
            server = HttpServer.create(socket, 0);
        }
        server.createContext("/", exchange -> {
            Reply reply;
            try {
                reply = answer(exchange.getRequestURI().getPath(), query(exchange.getRequestURI().getRawQuery()));
            } catch (Exception e) {
                reply = new Reply(500, "text/plain", String.valueOf(e));
            }
            send(exchange, reply);
        });
        server.start();
        servers.add(server);
        return server.getAddress().getPort();
    }

    public void stop() {
        for (HttpServer server : servers) {
            server.stop(0);
        }
        servers.clear();
    }

    abstract Reply answer(String path, Map<String, String> params) throws Exception;

    static Map<String, String> query(String raw) throws UnsupportedEncodingException {
        Map<String, String> params = new LinkedHashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                if (!pair.isEmpty()) {
                    String[] kv = pair.split("=", 2);
                    params.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
                }
            }
        }
        return params;
    }

    static String xml(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static void send(HttpExchange exchange, Reply reply) throws IOException {
        byte[] bytes = reply.body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", reply.type + "; charset=utf-8");
        exchange.sendResponseHeaders(reply.status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static SSLContext tlsContext() throws IOException {
        try (InputStream in = new FileInputStream("stubs/tls/standin.p12")) {
            KeyStore keys = KeyStore.getInstance("PKCS12");
            keys.load(in, "standin".toCharArray());
            KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            factory.init(keys, "standin".toCharArray());
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(factory.getKeyManagers(), null, null);
            return context;
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }
}
