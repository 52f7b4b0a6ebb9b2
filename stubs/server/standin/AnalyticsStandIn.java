/*
 * Stands in for the analytics server at https://fingra.ph that HttpSender posts each queued event
 * to (POST /sdk/v09/android, a JSON body). It keeps every event it is sent and answers 200.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class AnalyticsStandIn implements HttpHandler {
	private final List<String> events = new CopyOnWriteArrayList<>();

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		int status = 404;
		if ("POST".equals(exchange.getRequestMethod()) && "/sdk/v09/android".equals(exchange.getRequestURI().getPath())) {
			events.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			status = 200;
		}
		exchange.sendResponseHeaders(status, -1);
		exchange.close();
	}

	/** The JSON events received, in the order they came. */
	public List<String> events() {
		return events;
	}

	public void reset() {
		events.clear();
	}
}
