/*
 * Starts the server stand-ins on the address that the hosts setting (-Djdk.net.hosts.file, see
 * the README) gives the code's server names: HTTP on port 80 for the game backend (/rs/...), the
 * shop (/cash_log.php) and Facebook's pictures (the rest), HTTPS on port 443 for the analytics
 * endpoint (/sdk/...) and Facebook's Graph API (the rest). Used by the tests and by the start.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import com.android.vending.billing.PlayBillingStandIn;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StandIns {
	public static final BackendStandIn BACKEND = new BackendStandIn();
	public static final ShopStandIn SHOP = new ShopStandIn();
	public static final AnalyticsStandIn ANALYTICS = new AnalyticsStandIn();
	public static final GraphStandIn GRAPH = new GraphStandIn();

	private static HttpServer http;
	private static HttpsServer https;

	private StandIns() {
	}

	/**
	 * Starts both servers once per class loader. Robolectric may load this class again in another
	 * sandbox: the servers of the earlier one are then stopped, so the ports serve this one.
	 */
	public static synchronized void start() throws Exception {
		if (http == null) {
			stopServer("standin.http");
			http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("www.gamebackend.example"), 80), 0);
			http.createContext("/rs/", BACKEND);
			http.createContext("/cash_log.php", SHOP);
			http.createContext("/", GRAPH);
			http.setExecutor(Executors.newCachedThreadPool());
			http.start();
			System.getProperties().put("standin.http", http);
		}
		startHttps();
	}

	/** Starts the HTTPS server again after stopHttps(). */
	public static synchronized void startHttps() throws Exception {
		if (https == null) {
			stopServer("standin.https");
			char[] password = System.getProperty("standin.password").toCharArray();
			KeyStore keyStore = KeyStore.getInstance("PKCS12");
			try (InputStream in = new FileInputStream(System.getProperty("standin.keystore"))) {
				keyStore.load(in, password);
			}
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(keyStore, password);
			SSLContext ssl = SSLContext.getInstance("TLS");
			ssl.init(kmf.getKeyManagers(), null, null);
			https = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("fingra.ph"), 443), 0);
			https.setHttpsConfigurator(new HttpsConfigurator(ssl));
			https.createContext("/sdk/", ANALYTICS);
			https.createContext("/", GRAPH);
			https.setExecutor(Executors.newCachedThreadPool());
			https.start();
			System.getProperties().put("standin.https", https);
		}
	}

	/** Takes the HTTPS stand-ins off the network, as a server that cannot be reached. */
	public static synchronized void stopHttps() {
		stopServer("standin.https");
		https = null;
	}

	/** Puts the device's Play Store in place: its billing stand-in answers the app's bind intent. */
	public static PlayBillingStandIn installPlayStore(Application app) {
		PlayBillingStandIn playStore = new PlayBillingStandIn(app);
		Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
				new ComponentName("com.android.vending", "InAppBillingService"), playStore);
		return playStore;
	}

	/** Forgets what every stand-in has kept. */
	public static void reset() {
		BACKEND.reset();
		SHOP.reset();
		ANALYTICS.reset();
		GRAPH.reset();
	}

	private static void stopServer(String key) {
		Object server = System.getProperties().remove(key);
		if (server instanceof HttpServer) {
			((HttpServer) server).stop(0);
		}
	}

	/** A data file of the stand-ins (stubs/data, on the class path). */
	static byte[] data(String name) {
		try (InputStream in = StandIns.class.getResourceAsStream("/" + name)) {
			return in.readAllBytes();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The fields of a query or form body. */
	static Map<String, String> query(String raw) {
		Map<String, String> query = new HashMap<>();
		if (raw != null) {
			for (String pair : raw.split("&")) {
				String[] kv = pair.split("=", 2);
				query.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
						kv.length < 2 ? "" : URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
			}
		}
		return query;
	}

	static void send(HttpExchange exchange, int status, String body) throws IOException {
		send(exchange, status, "application/json; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
	}

	static void send(HttpExchange exchange, int status, String type, byte[] bytes) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
