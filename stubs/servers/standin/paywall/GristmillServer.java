// Stand-in for the Gristmill paywall backend (paywall.php): login, check access and logout per
// mobile id, answered in XML with a response code.
package standin.paywall;

import com.sun.net.httpserver.HttpExchange;

import java.io.StringReader;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class GristmillServer extends VendorServer {
	private final int freeArticles;
	/** mobile id → signed-in user, "" when anonymous */
	private final Map<String, String> mobiles = new ConcurrentHashMap<>();
	private final Map<String, Set<String>> opened = new ConcurrentHashMap<>();
	private final Set<String> expired = ConcurrentHashMap.newKeySet();

	public GristmillServer() throws Exception {
		Properties meter = new Properties();
		meter.load(new StringReader(data("gristmill/meter.properties")));
		freeArticles = Integer.parseInt(meter.getProperty("freeArticles"));
	}

	public void expireSessions() {
		expired.addAll(mobiles.keySet());
		mobiles.clear();
	}

	@Override
	protected Reply answer(HttpExchange exchange, String path, Map<String, String> params, String body) throws Exception {
		if (!path.endsWith("/paywall.php"))
			return new Reply(404, "text/xml", xml(35, "Unknown service", ""));
		String mobile = params.get("mobile_id");
		boolean wasExpired = mobile != null && expired.contains(mobile);
		if (mobile == null || !mobiles.containsKey(mobile)) {
			mobile = UUID.randomUUID().toString();
			mobiles.put(mobile, "");
		}
		String user = mobiles.get(mobile);
		switch (String.valueOf(params.get("action"))) {
			case "login":
				if (!knows(params.get("username"), params.get("password")))
					return ok(30, "Invalid username or password", mobile);
				mobiles.put(mobile, params.get("username"));
				return subscribers.contains(params.get("username")) ? ok(10, "Welcome", mobile) : ok(20, "Upgrade required", mobile);
			case "logout":
				mobiles.put(mobile, "");
				return ok(11, "Logged out", mobile);
			case "checkaccess":
				if (wasExpired)
					return ok(22, "Session expired, please log in", mobile);
				if (!user.isEmpty())
					return subscribers.contains(user) ? ok(10, "Access granted", mobile) : ok(20, "Upgrade required", mobile);
				Set<String> articles = opened.computeIfAbsent(mobile, m -> ConcurrentHashMap.newKeySet());
				if (articles.contains(params.get("article_id")) || articles.size() < freeArticles) {
					articles.add(params.get("article_id"));
					return ok(14, (freeArticles - articles.size()) + " free articles left", mobile);
				}
				return ok(22, "Register to keep reading", mobile);
		}
		return ok(35, "Unknown action", mobile);
	}

	private static Reply ok(int code, String text, String mobile) {
		return new Reply(200, "text/xml", xml(code, text, mobile));
	}

	private static String xml(int code, String text, String mobile) {
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><response><code>" + code + "</code><responceText>" + text
				+ "</responceText><mobile_id>" + mobile + "</mobile_id></response>";
	}
}
