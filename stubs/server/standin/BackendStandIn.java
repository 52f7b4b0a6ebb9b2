/*
 * Stand-in for the game backend (http://www.gamebackend.example/rs and
 * http://www.backend.example/rs; the game's server is not part of this project). Accounts are kept
 * in memory, the game list comes from games.json on the class path (stubs/data), there is one ad
 * banner, and the push ids sent to /gcm/addGCM are kept. The fields come from the URL query and
 * the form body (the query wins). While it is set down, every call gets 503 with a JSON error
 * message. A Facebook account is kept by its Facebook user id, which the Graph API stand-in gives
 * for an access token. The JSON field names are those that com.veldevik.lib.user.User, games.Game
 * and banner.Banner map.
 */
package standin;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Predicate;

public class BackendStandIn implements HttpHandler {
	private static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ssZ";

	/** An account as the backend sends it; the password (SHA-1) stays here. */
	static class Account {
		String id;
		String nickname;
		String email;
		String birthday;
		String facebookId;
		boolean birthdayChanged;
		String createdAt;
		transient String password;
	}

	private final Gson gson = new Gson();
	private final String games;
	private final List<Account> accounts = new ArrayList<>();
	private final List<String> gcmIds = new ArrayList<>();
	private final List<String> requests = new ArrayList<>();
	private final Map<String, String> queries = new HashMap<>();
	private final Map<String, Object> banner = new LinkedHashMap<>();
	private boolean down;

	public BackendStandIn() {
		games = new String(StandIns.data("games.json"), StandardCharsets.UTF_8);
		reset();
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath().substring("/rs".length());
		Map<String, String> query = StandIns.query(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1));
		query.putAll(StandIns.query(exchange.getRequestURI().getRawQuery()));
		int status = 200;
		String body;
		synchronized (this) {
			requests.add(path);
			queries.put(path, exchange.getRequestURI().getRawQuery());
			try {
				if (down) {
					status = 503;
					body = "{\"message\":\"Service unavailable\"}";
				} else {
					body = answer(path, query);
				}
			} catch (IllegalArgumentException e) {
				status = 400;
				body = e.getMessage();
			}
		}
		StandIns.send(exchange, body == null ? 404 : status, body == null ? "" : body);
	}

	private String answer(String path, Map<String, String> q) {
		switch (path) {
		case "/user/createAccount":
			return gson.toJson(createAccount(q.get("nickname"), q.get("password"), q.get("email"), q.get("birthday"), null));
		case "/user/createAccountWithFacebook":
			return gson.toJson(createAccount(q.get("username"), null, q.get("email"), null, q.get("access_token")));
		case "/user/loginAccount":
			return gson.toJson(find(a -> a.password != null && a.nickname.equals(q.get("nickname"))
					&& a.password.equals(q.get("password"))));
		case "/user/loginAccountWithFacebook":
			String facebookId = facebookId(q.get("access_token"));
			Account account = find(a -> facebookId.equals(a.facebookId));
			return account == null ? "" : gson.toJson(account);
		case "/user/editAccount":
			return gson.toJson(editAccount(q));
		case "/game/listGames":
			return games;
		case "/banner/getAd":
			return gson.toJson(banner);
		case "/gcm/addGCM":
			gcmIds.add(required(q.get("gcmId"), "gcmId"));
			return "";
		default:
			return null;
		}
	}

	/**
	 * Makes an account: with a SHA-1 password, or for the Facebook user of an access token. Throws
	 * with a readable message when a field is empty, the token is unknown or the nickname is taken.
	 */
	public synchronized Account createAccount(String nickname, String password, String email, String birthday, String token) {
		required(nickname, "nickname");
		required(email, "email");
		required(token == null ? password : token, token == null ? "password" : "access_token");
		if (find(a -> a.nickname.equals(nickname)) != null) {
			throw new IllegalArgumentException("The nickname " + nickname + " is already taken");
		}
		Account account = new Account();
		account.id = String.valueOf(accounts.size() + 1);
		account.nickname = nickname;
		account.email = email;
		account.birthday = birthday(birthday);
		account.createdAt = new SimpleDateFormat(DATE_FORMAT, Locale.US).format(new Date());
		account.password = password;
		account.facebookId = token == null ? null : facebookId(token);
		accounts.add(account);
		return account;
	}

	/** The updated account when old_password matches (a Facebook account has none), else null. */
	private Account editAccount(Map<String, String> q) {
		Account account = find(a -> a.id.equals(q.get("id")));
		if (account == null || (account.facebookId == null && !account.password.equals(q.get("old_password")))) {
			return null;
		}
		if (account.facebookId == null && !isEmpty(q.get("password"))) {
			account.password = q.get("password");
		}
		if (!isEmpty(q.get("email"))) {
			account.email = q.get("email");
		}
		String birthday = birthday(q.get("birthday"));
		if (birthday != null && !birthday.equals(account.birthday)) {
			account.birthday = birthday;
			account.birthdayChanged = true;
		}
		return account;
	}

	/** A birthday given as yyyy-MM-dd (or with the time), in the format that User parses. */
	private static String birthday(String text) {
		if (isEmpty(text)) {
			return null;
		}
		try {
			Date day = new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(text);
			return new SimpleDateFormat(DATE_FORMAT, Locale.US).format(day);
		} catch (ParseException e) {
			throw new IllegalArgumentException("The birthday " + text + " is not a date");
		}
	}

	/** The Facebook user id that the Graph API gives for this access token. */
	private static String facebookId(String token) {
		String id = StandIns.GRAPH.userId(token);
		if (id == null) {
			throw new IllegalArgumentException("The access token is not valid");
		}
		return id;
	}

	private Account find(Predicate<Account> match) {
		return accounts.stream().filter(match).findFirst().orElse(null);
	}

	private static String required(String value, String name) {
		if (isEmpty(value)) {
			throw new IllegalArgumentException("The field " + name + " is empty");
		}
		return value;
	}

	private static boolean isEmpty(String value) {
		return value == null || value.isEmpty() || value.equals("null");
	}

	/** The push ids that /gcm/addGCM has kept. */
	public synchronized List<String> gcmIds() {
		return new ArrayList<>(gcmIds);
	}

	/** The paths asked for, below /rs. */
	public synchronized List<String> requests() {
		return new ArrayList<>(requests);
	}

	/** The URL query of the last request for a path below /rs. */
	public synchronized String lastQuery(String path) {
		return queries.get(path);
	}

	public synchronized void setBanner(int height, String content) {
		banner.put("height", height);
		banner.put("content", content);
	}

	/** Sets the backend down (every call answered 503) or up again. */
	public synchronized void setDown(boolean down) {
		this.down = down;
	}

	public synchronized void reset() {
		down = false;
		accounts.clear();
		gcmIds.clear();
		requests.clear();
		queries.clear();
		setBanner(50, "<b>Garden</b>: nowe ro&#347;liny co tydzie&#324;!");
	}
}
