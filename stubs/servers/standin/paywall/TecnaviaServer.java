// Stand-in for the Tecnavia metered paywall server (include_android4.php): config, signed
// validations per machine, user validation, logout and the popup pages with their login form.
package standin.paywall;

import com.sun.net.httpserver.HttpExchange;

import java.math.BigInteger;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public class TecnaviaServer extends VendorServer {
	private static final String SCRIPT = "/include_android4.php";
	private final JSONObject config;
	/** machine id → session string of its config, signing its requests */
	private final Map<String, String> sessions = new ConcurrentHashMap<>();
	/** machine id → signed-in user */
	private final Map<String, String> logins = new ConcurrentHashMap<>();
	private final Map<String, Set<String>> accessed = new ConcurrentHashMap<>();

	public TecnaviaServer() throws Exception {
		config = new JSONObject(data("tecnavia/config.json"));
	}

	/** Ends every machine's session: its signed requests are refused until it fetches the config again. */
	public void expireSessions() {
		sessions.clear();
	}

	@Override
	protected Reply answer(HttpExchange exchange, String path, Map<String, String> params, String body) throws Exception {
		String host = exchange.getRequestHeaders().getFirst("Host");
		String appId = host.substring(0, host.indexOf('.'));
		String machine = params.get("ta_MACHINE_ID");
		String service = params.get("service");
		if (!SCRIPT.equals(path) || machine == null || service == null)
			return json(404, error(-3, appId));
		if (service.equals("get_config")) {
			String session = UUID.randomUUID().toString();
			sessions.put(machine, session);
			return json(200, error(0, appId).put("outcome", new JSONObject(config.toString()).put("sessionString", session)));
		}
		if (service.equals("popups"))
			return popup(appId, machine, params);
		String raw = exchange.getRequestURI().getRawQuery();
		String signed = raw.substring(raw.indexOf('&') + 1, raw.lastIndexOf("&mac="));
		String session = sessions.get(machine);
		if (session == null || !md5(md5(signed) + session).equals(params.get("mac")))
			return json(200, error(-4, appId).put("ACI", params.get("ACI")));
		String user = logins.get(machine);
		switch (service) {
			case "validate":
				return json(200, validate(appId, machine, user, params.get("ACI"), params.get("productType")));
			case "user_validate":
				return json(200, error(0, appId).put("outcome", new JSONObject().put("isLogged", params.get("user").equals(user))));
			case "logout":
				logins.remove(machine);
				return json(200, error(0, appId));
		}
		return json(404, error(-3, appId));
	}

	private JSONObject validate(String appId, String machine, String user, String aci, String productType) throws Exception {
		JSONObject outcome = new JSONObject().put("productType", productType);
		JSONObject reply = error(0, appId).put("ACI", aci).put("outcome", outcome);
		if (user != null && subscribers.contains(user))
			return reply.put("outcome", outcome.put("productsLeft", "unlimited"));
		int limit = config.getJSONObject(user == null ? "UNREGISTERED" : "REGISTERED").optInt(productType);
		Set<String> seen = accessed.computeIfAbsent(machine, m -> ConcurrentHashMap.newKeySet());
		if (!seen.contains(aci) && seen.size() >= limit)
			return reply.put("outcome", outcome.put("productsLeft", -1));
		seen.add(aci);
		return reply.put("outcome", outcome.put("productsLeft", limit - seen.size()));
	}

	private Reply popup(String appId, String machine, Map<String, String> params) throws Exception {
		String popup = params.get("popup");
		String aci = params.containsKey("ACI") ? params.get("ACI") : "";
		String form = SCRIPT + "?service=popups&popup=login&ta_MACHINE_ID=" + machine + "&ACI=" + URLEncoder.encode(aci, "UTF-8");
		String page;
		switch (popup) {
			case "login":
				String user = params.get("user");
				if (!knows(user, params.get("password"))) {
					page = "<p class=\"error\">Wrong user name or password</p>" + loginForm(form);
					break;
				}
				logins.put(machine, user);
				String location = "local://user_login?app_id=" + appId + "&user=" + URLEncoder.encode(user, "UTF-8")
						+ "&user_subscription=" + (subscribers.contains(user) ? "SUBSCRIBER" : "REGISTERED")
						+ (aci.isEmpty() ? "" : "&ACI=" + URLEncoder.encode(aci, "UTF-8"));
				return new Reply(302, "text/html", "<a href=\"" + location + "\">continue</a>").header("Location", location);
			case "loginForm":
				page = loginForm(form);
				break;
			case "paywall":
				page = "<p>You have read all your free articles.</p><a href=\"" + SCRIPT + "?service=popups&popup=loginForm&ta_MACHINE_ID="
						+ machine + "&ACI=" + URLEncoder.encode(aci, "UTF-8") + "\">Sign in</a> <a href=\"local://user_give_up?app_id=" + appId + "\">No thanks</a>";
				break;
			case "productsLeft":
				page = "<p>" + params.get("productsLeft") + " free articles left.</p><a href=\"local://closeButton\">Close</a>";
				break;
			case "paymentAlert":
				page = "<p>Welcome. Some articles are for subscribers.</p><a href=\"local://closeButton\">Close</a>";
				break;
			case "userProfile":
				page = "<p>Signed in as " + params.get("user") + "</p><a href=\"local://user_logout?app_id=" + appId + "&user="
						+ URLEncoder.encode(params.get("user"), "UTF-8") + "\">Sign out</a>";
				break;
			default:
				return new Reply(404, "text/html", "<p>Unknown popup</p>");
		}
		return new Reply(200, "text/html", "<html><body>" + page + "</body></html>");
	}

	private static String loginForm(String action) {
		return "<form method=\"post\" action=\"" + action + "\"><input name=\"user\"/><input name=\"password\" type=\"password\"/>"
				+ "<input type=\"submit\" value=\"Sign in\"/></form>";
	}

	private static JSONObject error(int status, String appId) throws Exception {
		return new JSONObject().put("error", new JSONObject().put("status", status)).put("app_id", appId);
	}

	private static String md5(String input) throws Exception {
		return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(input.getBytes("UTF-8"))));
	}
}
