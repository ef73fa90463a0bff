// Stand-in for the STL (BLOX tncms) web services: user authenticate with the partner's Basic key,
// and the user's authorizations as a JSON array.
package standin.paywall;

import com.sun.net.httpserver.HttpExchange;

import java.io.StringReader;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class StlServer extends VendorServer {
	private final Properties partners = new Properties();
	/** user id → login */
	private final Map<String, String> ids = new ConcurrentHashMap<>();

	public StlServer() throws Exception {
		partners.load(new StringReader(data("stl/partners.properties")));
	}

	/** Forgets every user id handed out at login. */
	public void expireSessions() {
		ids.clear();
	}

	@Override
	protected Reply answer(HttpExchange exchange, String path, Map<String, String> params, String body) throws Exception {
		if (path.equals("/tncms/webservice/v1/user/authenticate/")) {
			// a refusal is answered in the body, with no user id, for the login dialog to show
			String[] partner = basic(exchange);
			if (partner == null || !partner[1].equals(partners.getProperty(partner[0])))
				return json(200, new JSONObject().put("code", 403).put("status", "error").put("message", "Invalid API credentials"));
			String user = params.get("user");
			if (!knows(user, params.get("password")))
				return json(200, new JSONObject().put("code", 401).put("status", "error").put("message", "Failed to authenticate"));
			String id = "u" + Math.abs(user.hashCode());
			ids.put(id, user);
			return json(200, new JSONObject().put("id", id).put("screen_name", user.split("@")[0]).put("status", "success"));
		}
		if (path.equals("/tncms/webservice/v1/user/authorization/")) {
			String user = ids.get(String.valueOf(params.get("user_id")));
			JSONArray services = new JSONArray();
			if (user != null && subscribers.contains(user))
				services.put(new JSONObject().put("service", params.get("app_key")).put("user_id", params.get("user_id")));
			return json(200, services);
		}
		return json(404, new JSONObject().put("message", "Not found"));
	}
}
