// Stand-in for the Wehco account verification service: GET with email and password, or a POST of
// username and password, answered {"Valid": true|false}.
package standin.paywall;

import com.sun.net.httpserver.HttpExchange;

import java.util.Map;

import org.json.JSONObject;

public class WehcoServer extends VendorServer {
	@Override
	protected Reply answer(HttpExchange exchange, String path, Map<String, String> params, String body) throws Exception {
		String user = "POST".equals(exchange.getRequestMethod()) ? params.get("username") : params.get("email");
		return json(200, new JSONObject().put("Valid", knows(user, params.get("password"))));
	}
}
