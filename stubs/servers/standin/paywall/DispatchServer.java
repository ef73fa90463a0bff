// Stand-in for the Dispatch paywall API: token login, user lookup, product authorization, logout.
package standin.paywall;

import com.sun.net.httpserver.HttpExchange;

import java.io.StringReader;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public class DispatchServer extends VendorServer {
	private final List<String> products;
	/** token → login */
	private final Map<String, String> tokens = new ConcurrentHashMap<>();

	public DispatchServer() throws Exception {
		Properties data = new Properties();
		data.load(new StringReader(data("dispatch/products.properties")));
		products = Arrays.asList(data.getProperty("products").split(","));
	}

	/** Ends every session: their tokens are no longer known. */
	public void expireSessions() {
		tokens.clear();
	}

	@Override
	protected Reply answer(HttpExchange exchange, String path, Map<String, String> params, String body) throws Exception {
		String login = params.get("token") == null ? null : tokens.get(params.get("token"));
		switch (path) {
			case "/user/login":
				if (!knows(params.get("login"), params.get("password")))
					return json(404, new JSONObject().put("error", "Incorrect login"));
				String token = UUID.randomUUID().toString();
				tokens.put(token, params.get("login"));
				return json(200, new JSONObject().put("token", token).put("login", params.get("login")));
			case "/user/get":
				return login == null ? json(404, new JSONObject().put("error", "Unknown token"))
						: json(200, new JSONObject().put("login", login));
			case "/user/isAuthorized":
				if (login == null)
					return json(404, new JSONObject().put("error", "Unknown token"));
				return products.contains(params.get("product")) && subscribers.contains(login) ? new Reply(200, "text/plain", "true")
						: json(403, new JSONObject().put("error", "Not authorized"));
			case "/user/logout":
				return login == null || tokens.remove(params.get("token")) == null ? json(404, new JSONObject().put("error", "Unknown token"))
						: new Reply(200, "text/plain", "ok");
		}
		return json(404, new JSONObject().put("error", "Not found"));
	}
}
