/*
 * Stand-in for the shop's purchase log, cash_log.php on the game server (reached as
 * api.game-server.example and as api.shop.example): keeps each POSTed log line (the form body) and
 * answers {"r":1} when the line names a user and an item (userNo and itemCode, neither empty nor
 * 0), else {"r":0}.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ShopStandIn implements HttpHandler {
	private final List<String> lines = new ArrayList<>();

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String line = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		Map<String, String> fields = new HashMap<>();
		if ("POST".equals(exchange.getRequestMethod())) {
			synchronized (lines) {
				lines.add(line);
			}
			fields = StandIns.query(line);
		}
		StandIns.send(exchange, 200, names(fields.get("userNo")) && names(fields.get("itemCode")) ? "{\"r\":1}" : "{\"r\":0}");
	}

	private static boolean names(String value) {
		return value != null && !value.isEmpty() && !value.equals("0");
	}

	/** The log lines POSTed so far, oldest first. */
	public List<String> lines() {
		synchronized (lines) {
			return new ArrayList<>(lines);
		}
	}

	public void reset() {
		synchronized (lines) {
			lines.clear();
		}
	}
}
