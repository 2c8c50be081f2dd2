/*
 * Stand-in for the game's own server, which can't be had: a plain in-memory HTTP server (JDK
 * com.sun.net.httpserver) on 127.0.0.1. It answers the paths of the *_url templates in
 * res/values/strings.xml from what was posted to it. Start it with GameServer.start(port) (0 = any
 * free port) and point the "ServerIPSetting" at "127.0.0.1:" + port(). Routing is on the path;
 * parameters come from the query string and the JSON body. The "hash" parameter of POSTs is not
 * checked. Unknown items answer 404, unreadable requests 400, and the client takes both as null.
 */
package gameserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GameServer {

	private interface Route {
		Object answer(Map<String, String> q, JSONObject b) throws Exception;
	}

	private static final String[] STATS = {"xp", "wins", "losses", "draws", "hits", "shots", "damageDealt", "damageTaken", "shipsDestroyed", "timesDestroyed", "powerUps"};
	private static final String[] RESULTS = {"wins", "losses", "draws"};
	// the names EditPlayerShip shows for equipment properties 1 to 4
	private static final String[] PROP_NAMES = {"Fuel", "Sensor", "Firepower", "Hull"};
	// player and ship fields only the server changes: from stats, credits and scraps
	private static final List<String> PLAYER_OWN = Arrays.asList("playerID", "found", "name", "xp", "credits", "wins", "losses", "draws", "tutorialsComplete");
	private static final List<String> SHIP_OWN = Arrays.asList("ID", "PlayerID", "XP", "Hits", "Shots", "DamageDealt", "DamageTaken", "ShipsDestroyed",
			"TimesDestroyed", "PowerUpsCollected", "Wins", "Losses", "Draws", "Chardsy", "Caps");
	private static final String[] REPLAY_DATA = {"finalState", "initialState", "levelDef", "replayData", "ships"};

	private final HttpServer http;
	private final Map<String, Route> routes = new HashMap<>();
	private final Map<Integer, JSONObject> players = new LinkedHashMap<>(), ships = new LinkedHashMap<>(), games = new LinkedHashMap<>(),
			replays = new LinkedHashMap<>(), maps = new LinkedHashMap<>(), messages = new HashMap<>(), unlocks = new HashMap<>();
	private final Map<Integer, byte[]> images = new HashMap<>();
	private final Map<Integer, Set<Integer>> friends = new HashMap<>(), messagesShown = new HashMap<>();
	private final Map<Integer, Map<Integer, Integer>> ratings = new HashMap<>();
	// stats as submitted, each {t, pid, sid (0 = the player's own totals, else a ship id), STATS...}
	private final List<JSONObject> events = new ArrayList<>();
	private final JSONArray bases = new JSONArray(), customisations = new JSONArray();
	private int nextID = 1, latestVersion;

	public static GameServer start(int port) throws IOException {
		try {
			return new GameServer(port);
		} catch (JSONException e) {
			throw new IOException(e);
		}
	}

	public int port() {
		return http.getAddress().getPort();
	}

	public void stop() {
		http.stop(0);
	}

	/** An admin message as the game's operators post it; clients learn its id from a "msg" push. Link and image may be null. */
	public synchronized int postAdminMessage(String message, String url, String imageUrl) throws JSONException {
		messages.put(nextID, obj("message", message, "url", url == null ? "" : url, "imageUrl", imageUrl == null ? "" : imageUrl));
		return nextID++;
	}

	private GameServer(int port) throws IOException, JSONException {
		seed();
		playerRoutes();
		shipRoutes();
		gameRoutes();
		socialRoutes();
		statsRoutes();
		replayAndMapRoutes();
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		http.createContext("/", this::handle);
		http.start();
	}

	private synchronized void handle(HttpExchange ex) throws IOException {
		URI uri = ex.getRequestURI();
		String path = uri.getPath().substring(1);
		Map<String, String> q = new HashMap<>();
		if (uri.getRawQuery() != null) {
			for (String pair : uri.getRawQuery().split("&")) {
				String[] kv = pair.split("=", 2);
				q.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
			}
		}
		// a path whose last part is a placeholder value, e.g. api/player/12, goes to api/player/*
		Route route = routes.get(path);
		if (route == null && path.indexOf('/') > 0) {
			q.put("*", path.substring(path.lastIndexOf('/') + 1));
			route = routes.get(path.substring(0, path.lastIndexOf('/')) + "/*");
		}
		Object out = null;
		int code = 404;
		try {
			String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			timeOuts();
			if (route != null) out = route.answer(q, body.trim().isEmpty() ? new JSONObject() : new JSONObject(body));
		} catch (Exception e) {
			e.printStackTrace();
			code = 400;
		}
		byte[] bytes = out == null ? new byte[0] : out instanceof byte[] ? (byte[]) out : out.toString().getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", out instanceof byte[] ? "image/png" : "application/json; charset=UTF-8");
		ex.sendResponseHeaders(out != null ? 200 : code, bytes.length == 0 ? -1 : bytes.length);
		ex.getResponseBody().write(bytes);
		ex.close();
	}

	private void on(String path, Route r) {
		routes.put(path, r);
	}

	// ---- players

	private void playerRoutes() {
		on("api/player/google/*", (q, b) -> {
			for (JSONObject p : players.values()) {
				if (q.get("*").equals(p.optString("googleUserID", null))) return copy(p).put("found", true);
			}
			return obj("found", false);
		});
		on("api/player/*", (q, b) -> {
			JSONObject p = players.get(num(q, "*"));
			return p == null ? obj("found", false) : copy(p).put("found", true);
		});
		// playerID 0 registers a new player, an unknown one fails; the call sign comes as "name" on registration
		on("api/player/update", (q, b) -> {
			JSONObject p = players.get(b.optInt("playerID"));
			if (p == null && b.optInt("playerID") != 0) return obj("success", false, "error", "Unknown player " + b.optInt("playerID"));
			if (p == null) {
				p = obj("playerID", nextID++, "xp", 0, "credits", 0, "wins", 0, "losses", 0, "draws", 0, "walkthroughProgress", 0,
						"tutorialsComplete", new JSONArray());
				players.put(p.getInt("playerID"), p);
				// a new player owns one Training Vessel (base 7), built from the base as EditPlayerShip builds a new ship
				JSONObject s = copy(bases.getJSONObject(bases.length() - 1));
				JSONArray props = s.getJSONArray("equipProps");
				for (int i = 0; i < props.length(); i++) props.getJSONObject(i).put("Value", props.getJSONObject(i).getInt("InitValue"));
				s.put("ShipBaseID", s.get("ID")).put("BaseName", s.get("Name")).put("CreditsSpent", s.get("Cost")).put("ID", 0);
				saveShip(p.getInt("playerID"), s, true);
			}
			if (b.has("name")) p.put("callSign", b.get("name"));
			for (Iterator<String> k = b.keys(); k.hasNext(); ) {
				String key = k.next();
				if (!PLAYER_OWN.contains(key)) p.put(key, b.get(key));
			}
			return obj("playerID", p.getInt("playerID"));
		});
		on("api/player/unregister", (q, b) -> {
			int pid = b.getInt("playerID");
			ships.values().removeIf(s -> s.optInt("PlayerID") == pid);
			return obj("success", players.remove(pid) != null);
		});
		on("api/player/image", (q, b) -> {
			int pid = b.getInt("playerID");
			if (!players.containsKey(pid)) return obj("success", false);
			images.put(pid, Base64.getMimeDecoder().decode(b.getString("profileImage")));
			return obj("success", true);
		});
		on("api/player/image/*", (q, b) -> images.get(num(q, "*")));
		// the newest app version any client has reported (init_game version, minVersion of maps and replays), and its store page
		on("api/version", (q, b) -> obj("latestVersion", latestVersion, "url", "market://details?id=fenvetix.postero"));
	}

	// ---- ships, bases, customisations, credits

	private void shipRoutes() {
		on("api/shipbases", (q, b) -> bases);
		on("api/ships", (q, b) -> {
			JSONArray a = new JSONArray();
			for (JSONObject s : ships.values()) {
				if (s.getInt("PlayerID") == num(q, "playerid")) a.put(s);
			}
			return a;
		});
		on("api/ships/update", (q, b) -> {
			JSONObject s = saveShip(num(q, "playerid"), b, true);
			return s == null ? obj("error", "Ship " + b.optInt("ID") + " is not this player's") : obj("PlayerShipID", s.getInt("ID"));
		});
		on("api/ships/upgrade", (q, b) -> obj("success", saveShip(num(q, "playerid"), b, false) != null));
		on("api/ships/scrap", (q, b) -> {
			int pid = num(q, "playerid");
			JSONObject s = ships.get(b.getInt("ID")), p = players.get(pid);
			if (s == null || p == null || s.getInt("PlayerID") != pid) return obj("error", "Ship " + b.getInt("ID") + " is not this player's");
			ships.remove(s.getInt("ID"));
			p.put("credits", p.getInt("credits") + b.getInt("ScrapValue"));
			return obj("success", true);
		});
		on("api/customisations", (q, b) -> {
			JSONObject mine = unlocks.get(num(q, "playerid")), r = new JSONObject();
			for (int t = 1; t <= 4; t++) r.put("type" + t, new JSONArray());
			for (int i = 0; i < customisations.length(); i++) {
				JSONObject c = copy(customisations.getJSONObject(i));
				String id = String.valueOf(c.getInt("id"));
				if (mine != null && mine.has(id)) c.put("unlockedForShips", mine.getJSONArray(id));
				if (mine != null && mine.has("all" + id)) c.put("globalUnlocked", true);
				r.getJSONArray("type" + c.getInt("type")).put(c);
			}
			return r;
		});
		// unlocked for the ship given, or for all ships when no ship is given
		on("api/customisations/unlock", (q, b) -> {
			int pid = num(q, "playerid"), cid = b.getInt("customisationID");
			boolean known = false;
			for (int i = 0; i < customisations.length(); i++) known |= customisations.getJSONObject(i).getInt("id") == cid;
			if (!known || !players.containsKey(pid)) return obj("success", false, "error", "No customisation " + cid + " for player " + pid);
			JSONObject mine = unlocks.computeIfAbsent(pid, k -> new JSONObject());
			if (!b.has("shipID")) {
				mine.put("all" + cid, true);
			} else {
				if (!mine.has(String.valueOf(cid))) mine.put(String.valueOf(cid), new JSONArray());
				mine.getJSONArray(String.valueOf(cid)).put(b.getInt("shipID"));
			}
			return obj("success", true);
		});
		on("api/credits", (q, b) -> {
			JSONObject p = players.get(num(q, "playerid"));
			if (p != null) p.put("credits", p.getInt("credits") + b.getInt("deltaCredits"));
			return obj("success", p != null);
		});
	}

	// a ship with ID 0 or an unknown ID is new and gets an id; a known one must be the player's and keeps its counters
	private JSONObject saveShip(int pid, JSONObject b, boolean create) throws JSONException {
		JSONObject s = ships.get(b.optInt("ID"));
		boolean isNew = s == null;
		if ((isNew && !create) || (!isNew && s.getInt("PlayerID") != pid) || !players.containsKey(pid)) return null;
		if (isNew) {
			s = obj("ID", nextID++);
			ships.put(s.getInt("ID"), s);
		}
		for (Iterator<String> k = b.keys(); k.hasNext(); ) {
			String key = k.next();
			if (isNew ? !key.equals("ID") : !SHIP_OWN.contains(key)) s.put(key, b.get(key));
		}
		return s.put("PlayerID", pid);
	}

	// ---- games and turns

	private void gameRoutes() {
		// the creator sits first and moves first; statusID 4 until the first move, then 0; 1 once over; 3 declined; 5 timed out
		on("api/game/init", (q, b) -> {
			int pid = b.getInt("playerID"), gid = nextID++;
			latestVersion = Math.max(latestVersion, b.optInt("version"));
			JSONArray seats = new JSONArray().put(obj("id", pid, "teamID", b.optInt("teamID", 1), "accepted", true, "alive", true, "ships", b.optJSONArray("ships")));
			JSONArray inv = b.optJSONArray("invitePlayers");
			for (int i = 0; inv != null && i < inv.length(); i++) {
				JSONObject v = inv.getJSONObject(i);
				seats.put(obj("id", v.optInt("invPlayerID"), "teamID", v.optInt("invTeamID"), "accepted", false, "alive", true,
						"vacancy", v.optBoolean("randomPlayer") ? true : null));
			}
			JSONObject g = obj("gameID", gid, "statusID", 4, "currentPlayer", 0, "firstPlayer", pid, "levelDef", b.getString("levelDef"),
					"version", b.optInt("version"), "mapID", b.optInt("mapID"), "maxPower", b.opt("maxPower"), "players", seats);
			games.put(gid, g);
			allAccepted(g);
			return obj("gameID", gid, "message", (seats.length() - 1) + " player(s) invited");
		});
		// seats the player in the first open random seat of a game that is still being set up
		on("api/game/find", (q, b) -> {
			int pid = num(q, "playerid");
			for (JSONObject g : games.values()) {
				for (JSONObject s : seats(g)) {
					if (g.getInt("statusID") == 4 && s.has("vacancy") && seat(g, pid) == null) {
						s.remove("vacancy");
						s.put("id", pid);
						return obj("success", true, "gameID", g.getInt("gameID"));
					}
				}
			}
			return obj("success", false);
		});
		on("api/game/respond", (q, b) -> {
			JSONObject g = games.get(b.getInt("gameID")), s = g == null ? null : seat(g, b.getInt("playerID"));
			if (s == null || g.getInt("statusID") != 4) return obj("startGame", false, "allAccepted", false);
			boolean accept = b.getBoolean("accept");
			s.put("accepted", accept).put("ships", b.opt("ships"));
			if (!accept) g.put("statusID", 3);
			boolean all = accept && allAccepted(g);
			return obj("startGame", all && g.getInt("firstPlayer") == s.getInt("id"), "allAccepted", all);
		});
		on("api/game/*", (q, b) -> {
			JSONObject g = games.get(num(q, "*"));
			if (g == null) return new JSONObject(); // a game that is gone has no fields
			// until its first move a game is open to all its players: each sees who goes first
			JSONObject r = obj("gameID", g.get("gameID"), "statusID", g.get("statusID"), "currentPlayer", g.getInt("statusID") == 4 ? 0 : g.get("currentPlayer"),
					"firstPlayer", g.get("firstPlayer"), "version", g.get("version"), "maxPower", g.opt("maxPower"), "players", view(g, true, false));
			return "true".equals(q.get("includeDef")) ? r.put("levelDef", g.get("levelDef")) : r;
		});
		on("api/games", (q, b) -> {
			int me = num(q, "playerid");
			JSONArray a = new JSONArray();
			for (JSONObject g : games.values()) {
				JSONObject s = seat(g, me);
				if (s == null || s.optBoolean("archived")) continue;
				int st = g.getInt("statusID"), cur = g.getInt("currentPlayer");
				JSONObject item = obj("gameID", g.get("gameID"), "statusID", st, "players", view(g, false, true), "gameOverSeen", s.optBoolean("seen"),
						"yourTurn", cur == me && st != 3 && !s.optBoolean("seen"), "yourResponse", st == 4 && !s.getBoolean("accepted"),
						"allowNudge", (st == 0 || st == 4) && cur != 0 && cur != me, "allowDelete", st == 4 && cur == 0 && g.getInt("firstPlayer") == me);
				if (g.has("lastPlayer")) item.put("lastPlayer", name(g.getInt("lastPlayer"))).put("youStarted", s.optBoolean("moved"));
				a.put(item);
			}
			return a;
		});
		// the state the turn started from and its recording are what the next players replay
		on("api/game/move", (q, b) -> {
			int me = b.getInt("playerID");
			JSONObject g = games.get(b.getInt("gameID")), s = g == null ? null : seat(g, me);
			if (s == null || g.getInt("currentPlayer") != me) return obj("success", false, "turnSaved", false, "message", "It is not your turn in game " + b.getInt("gameID"));
			s.put("initState", b.opt("gameState")).put("replayData", b.opt("replayData")).put("preMessage", b.opt("preMessage"))
					.put("postMessage", b.opt("postMessage")).put("moved", true);
			g.put("levelState", b.opt("levelState")).put("gameState", b.opt("gameState")).put("finalState", b.opt("finalState")).put("lastPlayer", me);
			if (g.getInt("statusID") == 4) g.put("statusID", 0);
			g.put("currentPlayer", next(g, me)).put("turnStarted", System.currentTimeMillis());
			// after the turn has passed, so that a player knocked out by this move still replays it (youDead)
			knockOut(g, b.optString("finalState"));
			return obj("success", true, "turnSaved", true, "message", "Turn saved");
		});
		on("api/turn", (q, b) -> {
			JSONObject g = games.get(num(q, "gameid")), s = g == null ? null : seat(g, num(q, "playerid"));
			if (s == null) return null;
			JSONObject r = obj("gameID", g.get("gameID"), "nextPlayerID", g.get("currentPlayer"), "youDead", !s.getBoolean("alive"),
					"gameState", g.has("gameState") ? g.get("gameState") : JSONObject.NULL, "finalState", g.opt("finalState"),
					"arrPlayers", view(g, true, "true".equals(q.get("excludeReplays"))));
			if ("true".equals(q.get("incLevel"))) r.put("levelState", g.has("levelState") ? g.get("levelState") : g.get("levelDef"));
			JSONObject m = maps.get(g.getInt("mapID"));
			if (m != null) r.put("sharedMapID", m.get("id")).put("sharedMapPlayerID", m.optInt("creatorPlayerID", m.getInt("ownerID"))).put("sharedMapCaption", m.get("caption"));
			return r;
		});
		on("api/game/nudge", (q, b) -> {
			JSONObject g = games.get(b.getInt("gameID"));
			return obj("success", g != null && g.getInt("currentPlayer") != 0 && (g.getInt("statusID") == 0 || g.getInt("statusID") == 4));
		});
		on("api/game/cancel", (q, b) -> {
			JSONObject g = games.get(b.getInt("gameID"));
			boolean own = g != null && g.getInt("statusID") == 4 && g.getInt("firstPlayer") == b.getInt("playerID");
			if (own) games.remove(b.getInt("gameID"));
			return obj("success", own);
		});
		// seen live the game is over; seen in a replay (noTurn) this player was knocked out, and the
		// game is over when fewer than two are left
		on("api/game/seen", (q, b) -> {
			JSONObject g = games.get(b.getInt("gameID")), s = g == null ? null : seat(g, b.getInt("playerID"));
			if (s == null) return obj("success", false);
			if (b.optBoolean("archive")) {
				s.put("archived", true);
			} else {
				s.put("seen", true);
				if (b.optBoolean("noTurn")) {
					s.put("alive", false);
					if (g.getInt("currentPlayer") == s.getInt("id")) g.put("currentPlayer", next(g, s.getInt("id")));
				}
				if (!b.optBoolean("noTurn") || alive(g).size() < 2) g.put("statusID", 1);
			}
			return obj("success", true);
		});
	}

	private static List<JSONObject> seats(JSONObject g) throws JSONException {
		List<JSONObject> l = new ArrayList<>();
		JSONArray a = g.getJSONArray("players");
		for (int i = 0; i < a.length(); i++) l.add(a.getJSONObject(i));
		return l;
	}

	private static JSONObject seat(JSONObject g, int pid) throws JSONException {
		for (JSONObject s : seats(g)) {
			if (s.getInt("id") == pid) return s;
		}
		return null;
	}

	private static List<JSONObject> alive(JSONObject g) throws JSONException {
		List<JSONObject> l = new ArrayList<>();
		for (JSONObject s : seats(g)) {
			if (s.getBoolean("alive") && !s.has("vacancy")) l.add(s);
		}
		return l;
	}

	// the next seat after this player's that is still alive
	private static int next(JSONObject g, int pid) throws JSONException {
		List<JSONObject> s = seats(g), left = alive(g);
		int i = s.indexOf(seat(g, pid));
		for (int k = 1; k <= s.size(); k++) {
			if (left.contains(s.get((i + k) % s.size()))) return s.get((i + k) % s.size()).getInt("id");
		}
		return pid;
	}

	// seats whose player has no ships left in the state a move ends with (the renderer's state:
	// game.players keyed by player id, "ships" only while there are some) are knocked out
	private static void knockOut(JSONObject g, String finalState) throws JSONException {
		JSONObject game = finalState.startsWith("{") ? new JSONObject(finalState).optJSONObject("game") : null;
		JSONObject players = game == null ? null : game.optJSONObject("players");
		for (JSONObject s : seats(g)) {
			JSONObject p = players == null ? null : players.optJSONObject(String.valueOf(s.getInt("id")));
			if (p != null && !p.has("ships")) s.put("alive", false);
		}
	}

	// once every seat is taken and accepted, the game waits for its first player's move
	private static boolean allAccepted(JSONObject g) throws JSONException {
		for (JSONObject s : seats(g)) {
			if (!s.getBoolean("accepted")) return false;
		}
		g.put("currentPlayer", g.getInt("firstPlayer")).put("turnStarted", System.currentTimeMillis());
		return true;
	}

	// a game whose current player has not moved within the turn limit (system property
	// gameserver.turnLimitSeconds, 7 days if unset) ends as timed out, statusID 5: that player has
	// auto-surrendered, and the one left is the winner (a draw when more are)
	private void timeOuts() throws JSONException {
		long limit = Long.getLong("gameserver.turnLimitSeconds", 7 * 24 * 3600L) * 1000;
		for (JSONObject g : games.values()) {
			int st = g.getInt("statusID");
			if ((st == 0 || st == 4) && g.has("turnStarted") && System.currentTimeMillis() - g.getLong("turnStarted") > limit) {
				seat(g, g.getInt("currentPlayer")).put("alive", false);
				g.put("statusID", 5);
			}
		}
	}

	// the players of a game as the client reads them; the winner is the one left alive once it is over
	private JSONArray view(JSONObject g, boolean full, boolean noReplays) throws JSONException {
		JSONArray out = new JSONArray();
		List<JSONObject> left = alive(g);
		int st = g.getInt("statusID");
		for (JSONObject s : seats(g)) {
			int id = s.getInt("id");
			JSONObject v = full ? copy(s) : obj("id", id, "alive", s.get("alive"), "accepted", s.get("accepted"), "vacancy", s.opt("vacancy"));
			v.remove("seen");
			v.remove("archived");
			v.remove("moved");
			if (noReplays) {
				v.remove("replayData");
				v.remove("initState");
			}
			JSONObject p = players.get(id);
			v.put("name", name(id)).put("xp", p == null ? 0 : p.getInt("xp")).put("wins", p == null ? 0 : p.getInt("wins"))
					.put("theirTurn", id != 0 && id == g.getInt("currentPlayer") && (st == 0 || st == 4));
			if ((st == 1 || st == 2 || st == 5) && left.size() == 1 && left.get(0) == s) v.put("winner", true);
			if (images.containsKey(id)) v.put("profileImage", "/api/player/image/" + id);
			out.put(v);
		}
		return out;
	}

	// ---- friends and other players

	private void socialRoutes() {
		on("api/friends", (q, b) -> list(friends.getOrDefault(num(q, "playerid"), Collections.emptySet())));
		on("api/friends/add", (q, b) -> {
			int f = b.getInt("friendPlayerID");
			if (!players.containsKey(f)) return obj("success", false);
			friends.computeIfAbsent(b.getInt("playerID"), k -> new LinkedHashSet<>()).add(f);
			return obj("success", true, "newFriend", friend(f));
		});
		on("api/friends/remove", (q, b) -> obj("success", friends.getOrDefault(b.getInt("playerID"), new LinkedHashSet<>()).remove(b.getInt("friendPlayerID"))));
		on("api/players", (q, b) -> {
			Set<Integer> ids = new LinkedHashSet<>(players.keySet());
			ids.remove(num(q, "playerid"));
			return list(ids);
		});
		on("api/players/find", (q, b) -> {
			Set<Integer> ids = new LinkedHashSet<>();
			for (JSONObject p : players.values()) {
				if (p.optString("callSign").toLowerCase().contains(q.get("keyword").toLowerCase()) && p.getInt("playerID") != num(q, "playerid")) ids.add(p.getInt("playerID"));
			}
			return list(ids);
		});
		// those met in this player's games, latest game first
		on("api/players/recent", (q, b) -> {
			int me = num(q, "playerid");
			List<JSONObject> gs = new ArrayList<>(games.values());
			Collections.reverse(gs);
			Set<Integer> ids = new LinkedHashSet<>();
			for (JSONObject g : gs) {
				for (JSONObject s : seats(g)) {
					if (seat(g, me) != null && s.getInt("id") != me) ids.add(s.getInt("id"));
				}
			}
			return list(ids);
		});
		// each message is given to a player once; after that it is answered as an unknown one
		on("api/message/*", (q, b) -> messages.containsKey(num(q, "*")) && messagesShown.computeIfAbsent(num(q, "*"), k -> new HashSet<>()).add(num(q, "playerid"))
				? messages.get(num(q, "*")) : new JSONObject());
		on("api/log", (q, b) -> {
			System.out.println("debug log of player " + b.optInt("playerID") + ": " + b.optString("message"));
			return obj("success", true);
		});
	}

	private JSONObject friend(int pid) throws JSONException {
		return obj("playerID", pid, "name", name(pid));
	}

	private JSONArray list(Collection<Integer> ids) throws JSONException {
		JSONArray a = new JSONArray();
		for (int id : ids) {
			if (players.containsKey(id)) a.put(friend(id));
		}
		return a;
	}

	// ---- stats and leaderboards

	private void statsRoutes() {
		// ship stats count for the ships of this player; XP, results and tutorials go with them
		on("api/stats/submit", (q, b) -> {
			int pid = num(q, "playerid");
			JSONObject p = players.get(pid);
			if (p == null) return obj("success", false, "error", "Unknown player " + pid);
			JSONArray in = b.optJSONArray("ships"), non = new JSONArray(), unlocked = new JSONArray();
			JSONObject total = obj("t", System.currentTimeMillis(), "pid", pid, "sid", 0);
			Map<Integer, JSONObject> results = new HashMap<>();
			int n = in == null ? 0 : in.length();
			for (int i = 0; i < n; i++) {
				JSONObject st = in.getJSONObject(i), s = ships.get(st.getInt("playerShipID"));
				if (s == null || s.getInt("PlayerID") != pid) {
					non.put(st);
					continue;
				}
				JSONObject e = obj("t", total.get("t"), "pid", pid, "sid", s.getInt("ID"));
				for (String k : STATS) {
					e.put(k, st.optDouble(k.equals("powerUps") ? "powerupsCollected" : k, 0));
					if (!k.equals("xp") && !Arrays.asList(RESULTS).contains(k)) total.put(k, total.optDouble(k, 0) + e.getDouble(k));
				}
				events.add(e);
				JSONObject r = results.computeIfAbsent(st.getInt("gameID"), k -> new JSONObject());
				for (String k : RESULTS) r.put(k, Math.max(r.optInt(k), st.getInt(k)));
				String[][] counters = {{"XP", "xp"}, {"Hits", "hits"}, {"Shots", "shots"}, {"DamageDealt", "damageDealt"}, {"DamageTaken", "damageTaken"},
						{"ShipsDestroyed", "shipsDestroyed"}, {"TimesDestroyed", "timesDestroyed"}, {"PowerUpsCollected", "powerupsCollected"},
						{"Wins", "wins"}, {"Losses", "losses"}, {"Draws", "draws"}, {"Chardsy", "chardsy"}};
				for (String[] c : counters) s.put(c[0], whole(s.optDouble(c[0], 0) + st.optDouble(c[1], 0)));
				s.put("Caps", s.optInt("Caps") + 1);
				JSONObject g = games.get(st.getInt("gameID")), gs = g == null ? null : seat(g, pid);
				if (gs != null) {
					if (!gs.has("shipStats")) gs.put("shipStats", new JSONArray());
					gs.getJSONArray("shipStats").put(st);
					gs.put("gameXP", gs.optInt("gameXP") + st.getInt("xp"));
				}
			}
			boolean some = n == 0 || non.length() < n;
			if (some) {
				int xp = p.getInt("xp"), gained = b.optInt("playerXP");
				total.put("xp", gained);
				p.put("xp", xp + gained);
				for (String k : RESULTS) {
					int c = 0;
					for (JSONObject r : results.values()) c += r.getInt(k);
					total.put(k, c);
					p.put(k, p.getInt(k) + c);
				}
				if (b.has("rankID")) p.put("rankID", b.get("rankID"));
				JSONArray done = p.getJSONArray("tutorialsComplete"), tut = b.optJSONArray("tutorialsComplete");
				for (int i = 0; tut != null && i < tut.length(); i++) {
					boolean has = false;
					for (int j = 0; j < done.length(); j++) has |= done.getJSONObject(j).getInt("id") == tut.getJSONObject(i).getInt("id");
					if (!has) done.put(tut.getJSONObject(i));
				}
				events.add(total);
				// ship bases whose MinXP this submission reached
				for (int i = 0; i < bases.length(); i++) {
					JSONObject base = bases.getJSONObject(i);
					if (base.optInt("MinXP") > xp && base.optInt("MinXP") <= xp + gained) unlocked.put(obj("type", "ship", "name", base.get("Name"), "shipbase", base.get("ID")));
				}
			}
			return obj("success", non.length() == 0, "someSuccess", some && non.length() > 0 ? true : null, "nonUpdatedShips", non, "unlocked", unlocked);
		});
		on("api/stats", (q, b) -> {
			JSONObject p = players.get(num(q, "playerid"));
			if (p == null) return null;
			JSONObject r = sums(p.getInt("playerID"), 0, 0);
			return r.put("callSign", p.opt("callSign")).put("credits", p.get("credits")).put("caps", r.getInt("wins") + r.getInt("losses") + r.getInt("draws"))
					.put("tutorialsComplete", p.get("tutorialsComplete"));
		});
		on("api/stats/history", (q, b) -> {
			JSONObject r = sums(num(q, "playerid"), 0, since(num(q, "period")));
			return r.put("caps", r.getInt("wins") + r.getInt("losses") + r.getInt("draws"));
		});
		on("api/top/players", (q, b) -> {
			List<JSONObject> l = new ArrayList<>();
			for (int id : players.keySet()) {
				JSONObject r = sums(id, 0, since(num(q, "period"))).put("id", id).put("name", name(id)).put("isYou", id == num(q, "playerid"));
				if (images.containsKey(id)) r.put("profileImage", "/api/player/image/" + id);
				l.add(r);
			}
			return ranked(l, q.get("order"));
		});
		on("api/top/ships", (q, b) -> ranked(topShips(num(q, "playerid"), since(num(q, "period"))), q.get("order")));
		on("api/stats/snippets", (q, b) -> {
			JSONArray a = new JSONArray();
			String[][] kinds = {{"topshipmonth", "2", "xp"}, {"topshipweek", "3", "xp"}, {"mostdestroyedmonth", "2", "shipsDestroyed"}};
			for (String[] k : kinds) {
				JSONArray top = ranked(topShips(num(q, "playerid"), since(Integer.parseInt(k[1]))), k[2]);
				if (top.length() > 0 && top.getJSONObject(0).getDouble(k[2]) > 0) a.put(top.getJSONObject(0).put("type", k[0]));
			}
			return a;
		});
	}

	// the stats of a player (sid 0) or of one of its ships, summed since a time
	private JSONObject sums(int pid, int sid, long since) throws JSONException {
		JSONObject r = new JSONObject();
		for (String k : STATS) {
			double v = 0;
			for (JSONObject e : events) {
				if (e.getInt("pid") == pid && e.getInt("sid") == sid && e.getLong("t") >= since) v += e.optDouble(k, 0);
			}
			r.put(k, whole(v));
		}
		return r;
	}

	private List<JSONObject> topShips(int me, long since) throws JSONException {
		List<JSONObject> l = new ArrayList<>();
		for (JSONObject s : ships.values()) {
			int owner = s.getInt("PlayerID");
			JSONObject r = copy(s), sum = sums(owner, s.getInt("ID"), since);
			for (String k : STATS) r.put(k, sum.get(k));
			l.add(r.put("player", name(owner)).put("isYou", owner == me));
		}
		return l;
	}

	// highest first by the order field, with their positions
	private static JSONArray ranked(List<JSONObject> l, String order) throws JSONException {
		l.sort((x, y) -> Double.compare(y.optDouble(order, 0), x.optDouble(order, 0)));
		JSONArray a = new JSONArray();
		for (int i = 0; i < l.size(); i++) a.put(l.get(i).put("position", i + 1));
		return a;
	}

	// start of a stats period: 1 this year, 2 this month, 3 this week, 4 today, else all time
	private static long since(int period) {
		LocalDate d = LocalDate.now();
		LocalDate[] starts = {null, d.withDayOfYear(1), d.withDayOfMonth(1), d.with(DayOfWeek.MONDAY), d};
		return period < 1 || period > 4 ? 0 : starts[period].atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
	}

	// ---- replays and maps

	private void replayAndMapRoutes() {
		on("api/replays/submit", (q, b) -> {
			JSONObject r = keep(replays, b, num(q, "playerid"), "true".equals(q.get("share")));
			return obj("replayID", r.get("id"), "sharedDate", r.get("sharedDate"));
		});
		on("api/maps/submit", (q, b) -> {
			JSONObject m = keep(maps, b, num(q, "playerid"), "true".equals(q.get("share")));
			return obj("success", true, "mapID", m.get("id"), "sharedDate", m.get("sharedDate"));
		});
		on("api/replays/mine", (q, b) -> mine(replays, q, REPLAY_DATA));
		on("api/maps/mine", (q, b) -> mine(maps, q, "levelDef"));
		on("api/replays", (q, b) -> shared(replays, q, REPLAY_DATA));
		on("api/maps", (q, b) -> shared(maps, q, "levelDef"));
		on("api/replay/*", (q, b) -> {
			JSONObject r = replays.get(num(q, "*"));
			if (r == null) return null;
			Integer mine = ratings.getOrDefault(r.getInt("id"), Collections.emptyMap()).get(num(q, "playerid"));
			return copy(r).put("playerID", r.get("ownerID")).put("userRating", mine);
		});
		on("api/map/*", (q, b) -> maps.containsKey(num(q, "*")) ? copy(maps.get(num(q, "*"))).put("rating", rating(num(q, "*"))) : null);
		on("api/replays/share", (q, b) -> share(replays, q, b));
		on("api/maps/share", (q, b) -> share(maps, q, b));
		on("api/replays/rate", (q, b) -> rate(replays, q, b));
		on("api/maps/rate", (q, b) -> rate(maps, q, b));
	}

	// a posted replay or map under a new id, owned by the poster
	private JSONObject keep(Map<Integer, JSONObject> into, JSONObject b, int pid, boolean share) throws JSONException {
		JSONObject r = copy(b).put("id", nextID).put("ownerID", pid).put("shared", share).put("sharedDate", share ? now() : "");
		into.put(nextID++, r);
		latestVersion = Math.max(latestVersion, b.optInt("minVersion"));
		return r;
	}

	// the player's own, without the data of those the client says it holds
	private JSONArray mine(Map<Integer, JSONObject> from, Map<String, String> q, String... data) throws JSONException {
		List<String> held = Arrays.asList(q.getOrDefault("exclude", "").split(","));
		JSONArray a = new JSONArray();
		for (JSONObject r : from.values()) {
			if (r.getInt("ownerID") != num(q, "playerid")) continue;
			JSONObject v = copy(r).put("rating", rating(r.getInt("id")));
			if (held.contains(String.valueOf(r.getInt("id")))) {
				for (String k : data) v.remove(k);
			}
			a.put(v);
		}
		return a;
	}

	// the shared ones without their data, best rated or newest first
	private JSONArray shared(Map<Integer, JSONObject> from, Map<String, String> q, String... data) throws JSONException {
		List<JSONObject> l = new ArrayList<>();
		for (JSONObject r : from.values()) {
			if (!r.getBoolean("shared")) continue;
			int owner = r.getInt("ownerID");
			JSONObject v = copy(r).put("rating", rating(r.getInt("id"))).put("sharedBy", name(owner));
			for (String k : data) v.remove(k);
			if (images.containsKey(owner)) v.put("sharedByPic", "/api/player/image/" + owner);
			l.add(v);
		}
		String by = "rating".equals(q.get("sort")) ? "rating" : "sharedDate";
		l.sort((x, y) -> y.optString(by).compareTo(x.optString(by)));
		JSONArray a = new JSONArray();
		for (int i = 0; i < l.size() && i < num(q, "max"); i++) a.put(l.get(i));
		return a;
	}

	private JSONObject share(Map<Integer, JSONObject> in, Map<String, String> q, JSONObject b) throws JSONException {
		JSONObject r = in.get(b.getInt("id"));
		boolean own = r != null && r.getInt("ownerID") == num(q, "playerid");
		if (own && !r.getBoolean("shared")) r.put("shared", true).put("sharedDate", now());
		return obj("success", own);
	}

	private JSONObject rate(Map<Integer, JSONObject> in, Map<String, String> q, JSONObject b) throws JSONException {
		boolean known = in.containsKey(b.getInt("id"));
		if (known) ratings.computeIfAbsent(b.getInt("id"), k -> new HashMap<>()).put(num(q, "playerid"), b.getInt("rating"));
		return obj("success", known);
	}

	private int rating(int id) {
		Map<Integer, Integer> r = ratings.getOrDefault(id, Collections.emptyMap());
		int sum = 0;
		for (int v : r.values()) sum += v;
		return r.isEmpty() ? 0 : Math.round((float) sum / r.size());
	}

	// ---- the catalogue the server offers: ship bases and customisations

	private void seed() throws JSONException {
		// ID, Name, Description, HitRadius, DampenRate, Cost, MaxEquipCredit, MaxMaxEquipCredit, prop MaxValue, MinXP
		Object[][] rows = {
				{1, "Crown", "A light all-round ship.", 0.2, 1.75, 0, 20, 30, 5, 0},
				{2, "Carver", "A sturdier hull with room to grow.", 0.215, 1.75, 1500, 22, 34, 5, 500},
				{3, "Raptor", "Heavy, slow to stop, hard to stop.", 0.23, 1.0, 4000, 26, 40, 7, 2000},
				// last: the ship a new player starts with (api/player/update); free, as the client offers every base for sale
				{7, "Training Vessel", "A forgiving ship to learn in.", 0.2, 1.75, 0, 20, 30, 5, 0}};
		for (Object[] r : rows) {
			JSONArray props = new JSONArray();
			for (int id = 1; id <= 4; id++) props.put(obj("ID", id, "Name", PROP_NAMES[id - 1], "InitValue", 3, "MaxValue", r[8], "MaxMaxValue", (int) r[8] + 3, "UpgradeCost", 200, "MinValue", 0));
			JSONArray weapons = new JSONArray()
					.put(obj("ID", 1, "Name", "Torpedo", "Description", "A plain torpedo.", "Enabled", true, "NumEquips", 2, "Power", 2, "OnboardPower", 0, "AbilityType", 1))
					.put(obj("ID", 3, "Name", "Laser", "Description", "A straight laser shot.", "Enabled", false, "NumEquips", 0, "Power", 3, "OnboardPower", 0,
							"AbilityType", 1, "RequiresUpgrade", true, "UpgradeCost", 300))
					.put(obj("ID", 27, "Name", "Aim time", "Description", "More time to aim.", "Enabled", false, "NumEquips", 0, "Power", 1, "OnboardPower", 0,
							"AbilityType", 2, "UpgradeCost", 150));
			bases.put(obj("ID", r[0], "Name", r[1], "Description", r[2], "HitRadius", r[3], "DampenRate", r[4], "DampenEnabled", true, "Cost", r[5],
					"MaxEquipCredit", r[6], "MaxMaxEquipCredit", r[7], "HardwarePorts", 2, "MaxHardwarePorts", 3, "HardwarePortCost", 500, "MinXP", r[9],
					"equipProps", props, "weapons", weapons));
		}
		// id, name, type (1 texture, 2 glow, 3 effects, 4 main colour), cost, texture, colour, shininess
		Object[][] items = {
				{1, "Brushed metal", 1, 0, 1, null, null}, {2, "Green glow", 2, 100, null, "#1EFF1E", null}, {3, "Red glow", 2, 150, null, "#FF3030", null},
				{4, "Blue effects", 3, 150, null, "#3070FF", null}, {5, "White hull", 4, 0, null, "#FFFFFF", 0.1}, {6, "Gold hull", 4, 300, null, "#D4AF37", 0.6}};
		for (Object[] c : items) customisations.put(obj("id", c[0], "name", c[1], "type", c[2], "cost", c[3], "texture", c[4], "colour", c[5], "shininess", c[6]));
	}

	// ---- helpers

	private static int num(Map<String, String> q, String k) {
		return Integer.parseInt(q.get(k));
	}

	// pairs of key and value; a null value leaves the key out
	private static JSONObject obj(Object... kv) throws JSONException {
		JSONObject o = new JSONObject();
		for (int i = 0; i < kv.length; i += 2) o.put((String) kv[i], kv[i + 1]);
		return o;
	}

	private static JSONObject copy(JSONObject o) throws JSONException {
		return new JSONObject(o.toString());
	}

	private static Object whole(double v) {
		return v == Math.rint(v) ? (Object) (long) v : (Object) v;
	}

	private String name(int pid) {
		return players.containsKey(pid) ? players.get(pid).optString("callSign") : "";
	}

	private static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}
}
