// Base of the paywall vendors' stand-in servers: HTTP(S) on loopback, with only the users and
// subscriptions that a test registers.
package standin.paywall;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public abstract class VendorServer {
	protected final Map<String, String> passwords = new ConcurrentHashMap<>();
	protected final Set<String> subscribers = ConcurrentHashMap.newKeySet();
	private HttpServer server;

	/** A user that the stand-in accepts. */
	public void register(String user, String password) {
		passwords.put(user, password);
	}

	/** A registered user who has paid. */
	public void subscribe(String user) {
		subscribers.add(user);
	}

	protected boolean knows(String user, String password) {
		return user != null && password != null && password.equals(passwords.get(user));
	}

	/** Listens on 127.0.0.1, a free port; the base URL. */
	public String start(boolean https) throws Exception {
		start("127.0.0.1", 0, https);
		return (https ? "https://localhost:" : "http://127.0.0.1:") + server.getAddress().getPort();
	}

	public void start(String address, int port, boolean https) throws Exception {
		InetSocketAddress socket = new InetSocketAddress(address, port);
		if (https) {
			HttpsServer tls = HttpsServer.create(socket, 0);
			tls.setHttpsConfigurator(new HttpsConfigurator(tlsContext()));
			server = tls;
		} else {
			server = HttpServer.create(socket, 0);
		}
		server.createContext("/", exchange -> {
			try {
				Map<String, String> params = query(exchange.getRequestURI().getRawQuery());
				String body = read(exchange.getRequestBody());
				if (!body.isEmpty() && !body.startsWith("{"))
					params.putAll(query(body));
				Reply reply = answer(exchange, exchange.getRequestURI().getPath(), params, body);
				for (Map.Entry<String, String> header : reply.headers.entrySet())
					exchange.getResponseHeaders().set(header.getKey(), header.getValue());
				send(exchange, reply.status, reply.type, reply.body);
			} catch (Exception e) {
				send(exchange, 500, "text/plain", String.valueOf(e));
			}
		});
		server.start();
	}

	public void stop() {
		if (server != null)
			server.stop(0);
	}

	protected abstract Reply answer(HttpExchange exchange, String path, Map<String, String> params, String body) throws Exception;

	/** user and password of an HTTP Basic header, or null. */
	protected static String[] basic(HttpExchange exchange) {
		String header = exchange.getRequestHeaders().getFirst("Authorization");
		if (header == null || !header.startsWith("Basic "))
			return null;
		String[] pair = new String(Base64.getMimeDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8).split(":", 2);
		return pair.length == 2 ? pair : null;
	}

	protected static String data(String path) throws IOException {
		return new String(Files.readAllBytes(Paths.get("stubs/data", path)), StandardCharsets.UTF_8);
	}

	protected static Reply json(int status, Object body) {
		return new Reply(status, "application/json", String.valueOf(body));
	}

	protected static Map<String, String> query(String raw) throws UnsupportedEncodingException {
		Map<String, String> params = new LinkedHashMap<>();
		if (raw != null)
			for (String pair : raw.split("&")) {
				if (pair.isEmpty())
					continue;
				String[] kv = pair.split("=", 2);
				params.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
			}
		return params;
	}

	private static String read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) > 0;)
			out.write(buffer, 0, n);
		return out.toString("UTF-8");
	}

	private static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	private static SSLContext tlsContext() throws Exception {
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream("stubs/tls/standin.p12")) {
			keys.load(in, "standin".toCharArray());
		}
		KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		factory.init(keys, "standin".toCharArray());
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(factory.getKeyManagers(), null, null);
		return context;
	}

	public static class Reply {
		final int status;
		final String type;
		final String body;
		final Map<String, String> headers = new LinkedHashMap<>();

		public Reply(int status, String type, String body) {
			this.status = status;
			this.type = type;
			this.body = body;
		}

		public Reply header(String name, String value) {
			headers.put(name, value);
			return this;
		}
	}
}
