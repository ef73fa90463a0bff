// Stand-in for a short-URL host (the "seid" links of push notifications), on http://127.0.0.1:{port}/
package standin.shorturl;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Properties;

/**
 * /{code} answers 301 with the code's target from stubs/data/shorturl/links.properties, resolved against the
 * base URL given at start; unknown codes answer 404.
 */
public final class ShortUrlServer {

	private static HttpServer server;
	private static String targetBase;

	private ShortUrlServer() {
	}

	/** Starts once; links resolve against targetBase. Returns the server's base URL. */
	public static synchronized String start(String targetBase) throws IOException {
		ShortUrlServer.targetBase = targetBase;
		if (server == null) {
			server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			server.createContext("/", ShortUrlServer::handle);
			server.start();
		}
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	private static void handle(HttpExchange ex) throws IOException {
		Properties links = new Properties();
		try (Reader in = Files.newBufferedReader(Paths.get("stubs/data/shorturl/links.properties"), StandardCharsets.UTF_8)) {
			links.load(in);
		}
		String target = links.getProperty(ex.getRequestURI().getPath().substring(1));
		synchronized (ShortUrlServer.class) {
			if (target != null) {
				ex.getResponseHeaders().set("Location", targetBase + target);
			}
		}
		ex.sendResponseHeaders(target != null ? 301 : 404, -1);
		ex.close();
	}
}
