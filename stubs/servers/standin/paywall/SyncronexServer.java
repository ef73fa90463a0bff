// Stand-in for the Syncronex PayMeter service: metered authorize per session, sign-in with Basic auth.
package standin.paywall;

import com.sun.net.httpserver.HttpExchange;

import java.io.StringReader;
import java.net.URLDecoder;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public class SyncronexServer extends VendorServer {
	private final int freeViews;
	/** session id → signed-in user, "" when anonymous */
	private final Map<String, String> sessions = new ConcurrentHashMap<>();
	private final Map<String, Integer> views = new ConcurrentHashMap<>();
	private final Set<String> expired = ConcurrentHashMap.newKeySet();

	public SyncronexServer() throws Exception {
		Properties meter = new Properties();
		meter.load(new StringReader(data("syncronex/meter.properties")));
		freeViews = Integer.parseInt(meter.getProperty("freeViews"));
	}

	/** Ends every session the service handed out. */
	public void expireSessions() {
		expired.addAll(sessions.keySet());
		sessions.clear();
	}

	@Override
	protected Reply answer(HttpExchange exchange, String path, Map<String, String> params, String body) throws Exception {
		if (path.equals("/authorize"))
			return authorize(params.get("sessionId"));
		if (path.startsWith("/signin/")) {
			String[] login = basic(exchange);
			String user = URLDecoder.decode(path.substring(8), "UTF-8");
			if (login == null || !login[0].equals(user) || !knows(login[0], login[1]))
				return json(401, new JSONObject().put("statusMsg", "Username or password not found."));
			String session = newSession(user);
			return json(200, new JSONObject().put("status", "authenticated").put("sessionIdentifier", session).put("subscriberInfo", info(user)));
		}
		return json(404, new JSONObject().put("statusMsg", "Not found"));
	}

	private Reply authorize(String session) throws Exception {
		JSONObject reply = new JSONObject();
		if (session != null && expired.contains(session))
			return json(200, reply.put("status", "loginRequired").put("statusMsg", "Session expired").put("sessionIdentifier", newSession("")));
		if (session == null || !sessions.containsKey(session))
			session = newSession("");
		reply.put("sessionIdentifier", session);
		String user = sessions.get(session);
		if (!user.isEmpty())
			return json(200, subscribers.contains(user) ? reply.put("status", "authorized").put("subscriberInfo", info(user))
					: reply.put("status", "insufficientSubscription").put("statusMsg", "No active subscription"));
		int count = views.merge(session, 1, Integer::sum);
		reply.put("viewsLeft", Math.max(0, freeViews - count));
		if (count < freeViews)
			return json(200, reply.put("status", "authorized"));
		if (count == freeViews)
			return json(200, reply.put("status", "warning").put("statusMsg", "This is your last free article"));
		return json(200, reply.put("status", "loginRequired").put("statusMsg", "Please sign in"));
	}

	/** The subscriber a signed-in session's answers name. */
	private static JSONObject info(String user) throws Exception {
		return new JSONObject().put("iD", "S" + Math.abs(user.hashCode())).put("userName", user);
	}

	private String newSession(String user) {
		String session = UUID.randomUUID().toString();
		sessions.put(session, user);
		return session;
	}
}
