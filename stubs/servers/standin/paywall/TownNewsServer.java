// Stand-in for the TownNews (BLOX) user web service: user/authenticate with the partner's Basic key.
package standin.paywall;

import com.sun.net.httpserver.HttpExchange;

import java.io.StringReader;
import java.util.Map;
import java.util.Properties;

import org.json.JSONObject;

public class TownNewsServer extends VendorServer {
	private final Properties partners = new Properties();

	public TownNewsServer() throws Exception {
		partners.load(new StringReader(data("townnews/partners.properties")));
	}

	@Override
	protected Reply answer(HttpExchange exchange, String path, Map<String, String> params, String body) throws Exception {
		String[] partner = basic(exchange);
		if (partner == null || !partner[1].equals(partners.getProperty(partner[0])))
			return error(403, "Invalid API credentials");
		if (!path.endsWith("/user/authenticate/") || !"POST".equals(exchange.getRequestMethod()))
			return error(404, "Unknown method");
		String user = params.get("user");
		if (!knows(user, params.get("password")))
			return error(401, "Failed to authenticate");
		return json(200, new JSONObject().put("id", Integer.toHexString(user.hashCode())).put("screen_name", user.split("@")[0]).put("screenname", user));
	}

	private static Reply error(int code, String message) throws Exception {
		return json(code, new JSONObject().put("code", code).put("status", "error").put("message", message));
	}
}
