// Stand-in for the EvteNo metering and subscription API: ticks per zone, the zone's border
// (catalogue), accounts, cards, print addresses and subscriptions. Only cards a test registers
// are accepted.
package standin.paywall;

import com.sun.net.httpserver.HttpExchange;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

public class EvteNoServer extends VendorServer {
	private final JSONObject zones;
	private final JSONObject borders;
	private final Set<String> cards = ConcurrentHashMap.newKeySet();
	private final Set<String> expired = ConcurrentHashMap.newKeySet();
	/** token → email */
	private final Map<String, String> tokens = new ConcurrentHashMap<>();
	private final Map<String, JSONObject> accounts = new ConcurrentHashMap<>();
	/** device and zone → contents ticked */
	private final Map<String, Set<String>> ticks = new ConcurrentHashMap<>();
	private final AtomicInteger ids = new AtomicInteger(1000);

	public EvteNoServer() throws Exception {
		JSONObject data = new JSONObject(data("evteno/zones.json"));
		zones = data.getJSONObject("zones");
		borders = data.getJSONObject("borders");
	}

	/** A card number the payment processor accepts. */
	public void registerCard(String number) {
		cards.add(number);
	}

	/** The user's subscriptions end. */
	public void expire(String email) {
		expired.add(email);
	}

	@Override
	public void register(String email, String password) {
		super.register(email, password);
		try {
			accounts.put(email, account(email, "", ""));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	protected Reply answer(HttpExchange exchange, String path, Map<String, String> params, String body) throws Exception {
		String token = exchange.getRequestHeaders().getFirst("X-EvteNo-Token");
		String email = token == null ? null : tokens.get(token);
		JSONObject account = email == null ? null : accounts.get(email);
		String[] parts = path.replaceFirst("^/v1/", "").split("/");
		if (parts[0].equals("zones") && parts.length == 3 && parts[2].equals("ticks"))
			return tick(parts[1], params.get("content"), params.get("device"), email);
		if (parts[0].equals("zones") && parts.length == 3 && parts[2].equals("border"))
			return zones.has(parts[1]) ? json(200, border(parts[1])) : error(404, "Unknown zone");
		if (path.endsWith("/sessions/logout")) {
			tokens.remove(params.get("token"));
			return json(200, new JSONObject());
		}
		if (path.endsWith("/sessions")) {
			email = params.get("email");
			if (!knows(email, params.get("password")))
				return error(401, "Email or password not recognized.");
			return json(200, session(email).put("authorized", hasAccess(email, params.get("zone"))));
		}
		if (path.endsWith("/accounts")) {
			email = params.get("email");
			if (accounts.containsKey(email))
				return error(409, "An account with this email already exists.");
			passwords.put(email, params.get("password"));
			accounts.put(email, account(email, params.get("first_name"), params.get("last_name")));
			return json(200, session(email));
		}
		if (account == null)
			return error(401, "Please sign in.");
		if (path.endsWith("/account/cards")) {
			String number = params.get("number");
			if (!cards.contains(number))
				return error(402, "Card declined.");
			account.getJSONArray("paymentMethods").put(new JSONObject().put("id", ids.incrementAndGet()).put("type", "Card")
					.put("lastFour", number.substring(number.length() - 4)).put("holder", params.get("holder")));
			return json(200, new JSONObject().put("account", account));
		}
		if (path.endsWith("/account/addresses")) {
			int id = ids.incrementAndGet();
			account.getJSONArray("addresses").put(new JSONObject().put("id", id)
					.put("fullName", params.get("first_name") + " " + params.get("last_name")).put("line1", params.get("line1"))
					.put("city", params.get("city")).put("state", params.get("state")).put("postal", params.get("postal"))
					.put("country", params.get("country")).put("phone", params.get("phone")));
			return json(200, new JSONObject().put("address_id", id).put("account", account));
		}
		if (path.endsWith("/account/subscriptions")) {
			JSONObject product = product(params.get("product"));
			if (product == null)
				return error(404, "Unknown product.");
			boolean free = "free".equals(product.optString("processor"));
			if (!free && account.getJSONArray("paymentMethods").length() == 0)
				return error(402, "No payment method on file.");
			int id = ids.incrementAndGet();
			account.getJSONArray("subscriptions").put(new JSONObject().put("id", id).put("product", product.getString("id"))
					.put("nextBillingDate", java.time.LocalDate.now().plusMonths(1).toString()));
			// only a paid plan opens the zone; a free one does not
			if (!free) {
				expired.remove(email);
				subscribers.add(email);
			}
			return json(200, new JSONObject().put("sub_id", id).put("account", account));
		}
		if (parts.length == 4 && parts[1].equals("subscriptions") && parts[3].equals("address")) {
			for (int i = 0; i < account.getJSONArray("subscriptions").length(); i++) {
				JSONObject subscription = account.getJSONArray("subscriptions").getJSONObject(i);
				if (String.valueOf(subscription.getInt("id")).equals(parts[2])) {
					subscription.put("address_id", params.get("address_id"));
					return json(200, new JSONObject().put("account", account));
				}
			}
			return error(404, "Unknown subscription.");
		}
		return error(404, "Not found.");
	}

	private Reply tick(String zone, String content, String device, String email) throws Exception {
		if (!zones.has(zone))
			return error(404, "Unknown zone");
		JSONObject reply = border(zone);
		Set<String> seen = ticks.computeIfAbsent(device + "/" + zone, k -> ConcurrentHashMap.newKeySet());
		if (hasAccess(email, zone))
			return json(200, reply.put("allowed", true).put("tick_count", seen.size()));
		int free = zones.getJSONObject(zone).getInt("free_ticks");
		boolean allowed = seen.contains(content) || seen.size() < free;
		if (allowed)
			seen.add(content);
		reply.put("allowed", allowed).put("tick_count", seen.size());
		if (!allowed)
			reply.put("access_status", email != null && expired.contains(email) ? 55 : 44);
		return json(200, reply);
	}

	/** A paying subscriber whose subscription is current, for a zone whose border sells it. */
	private boolean hasAccess(String email, String zone) throws Exception {
		return email != null && subscribers.contains(email) && !expired.contains(email) && zone != null && zones.has(zone);
	}

	private JSONObject border(String zone) throws Exception {
		String id = zones.getJSONObject(zone).getString("border_id");
		return new JSONObject().put("border_id", id).put("border", borders.getJSONObject(id));
	}

	private JSONObject product(String id) throws Exception {
		for (java.util.Iterator<String> border = borders.keys(); border.hasNext();) {
			JSONArray products = borders.getJSONObject(border.next()).getJSONArray("products");
			for (int i = 0; i < products.length(); i++)
				if (products.getJSONObject(i).getString("id").equals(id))
					return products.getJSONObject(i);
		}
		return null;
	}

	private JSONObject session(String email) throws Exception {
		String token = UUID.randomUUID().toString();
		tokens.put(token, email);
		return new JSONObject().put("token", token).put("account", accounts.get(email));
	}

	private JSONObject account(String email, String first, String last) throws Exception {
		return new JSONObject().put("email", email).put("accountId", "A" + ids.incrementAndGet()).put("fullName", (first + " " + last).trim())
				.put("addresses", new JSONArray()).put("paymentMethods", new JSONArray()).put("subscriptions", new JSONArray());
	}

	private static Reply error(int status, String message) throws Exception {
		return json(status, new JSONObject().put("error", message));
	}
}
