/*
 * Stand-in for Facebook's Graph API (graph.facebook.com, reached through the hosts setting) as the
 * app and the real Facebook SDK ask it: GET /v2.2/me (HTTPS) answers the Facebook user that a test
 * has registered for the request's access token, and GET /<user id>/picture (HTTP) a placeholder
 * picture (picture.png on the class path, stubs/data) for a user it knows. An unknown token or
 * id, and any other path, get a Graph error.
 */
package standin;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class GraphStandIn implements HttpHandler {
	private final Map<String, Map<String, String>> users = new HashMap<>();
	private final byte[] picture = StandIns.data("picture.png");

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		// The SDK marks even a GET as gzip-encoded: there is no body to read.
		String token = StandIns.query(exchange.getRequestURI().getRawQuery()).get("access_token");
		String path = exchange.getRequestURI().getPath();
		String[] parts = path.split("/");
		if (parts.length == 3 && parts[2].equals("picture") && knows(parts[1])) {
			StandIns.send(exchange, 200, "image/png", picture);
			return;
		}
		Map<String, String> user = path.equals("/v2.2/me") ? user(token) : null;
		if (user != null) {
			StandIns.send(exchange, 200, new Gson().toJson(user));
		} else {
			StandIns.send(exchange, 400,
					"{\"error\":{\"message\":\"Invalid OAuth access token.\",\"type\":\"OAuthException\",\"code\":190}}");
		}
	}

	/** Registers the Facebook user that /me gives for this access token. */
	public synchronized void addUser(String token, String id, String username, String email) {
		Map<String, String> user = new LinkedHashMap<>();
		user.put("id", id);
		user.put("name", username);
		user.put("username", username);
		user.put("email", email);
		users.put(token, user);
	}

	/** The id of the Facebook user this access token belongs to, or null. */
	public String userId(String token) {
		Map<String, String> user = user(token);
		return user == null ? null : user.get("id");
	}

	private synchronized Map<String, String> user(String token) {
		return users.get(token);
	}

	private synchronized boolean knows(String id) {
		return users.values().stream().anyMatch(user -> user.get("id").equals(id));
	}

	public synchronized void reset() {
		users.clear();
	}
}
