/*
 * Shared helpers for the job tests: the game-server stand-in (stubs/gameserver) started once per
 * test JVM on 127.0.0.1 (a free port), the app's server setting pointed at it as the settings
 * screen stores it ("ServerIPSetting", host:port, through Provider.saveSettings), and a player
 * registered through the program's own update_player path, as MultiplayerEntry registers one;
 * and a bounded wait on the main looper for what background threads hand back.
 */
package fenvetix.postero;

import static org.robolectric.Shadows.shadowOf;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.function.BooleanSupplier;

import fenvetix.postero.provider.Provider;
import fenvetix.postero.provider.SettingsDef;
import gameserver.GameServer;

public final class TestSupport {

	// the port is kept JVM-wide: each Robolectric sandbox loads this class anew
	private static final String PORT_PROPERTY = "postero.test.gameserver.port";
	/**
	 * Set only in the sandbox that started the server. Other sandboxes see null here but find the
	 * port in the system property, so only one server is started per JVM.
	 */
	private static GameServer server;

	private TestSupport() {
	}

	/** The port of the stand-in, started on first use. */
	public static synchronized int serverPort() {
		// A null property means no sandbox has started the server yet. Port 0 lets
		// GameServer.start take a free port, which is read back and published for later sandboxes.
		String port = System.getProperty(PORT_PROPERTY);
		if (port == null) {
			try {
				server = GameServer.start(0);
			} catch (java.io.IOException e) {
				throw new IllegalStateException(e);
			}
			port = String.valueOf(server.port());
			System.setProperty(PORT_PROPERTY, port);
		}
		return Integer.parseInt(port);
	}

	/**
	 * Points the app at the stand-in and forgets a player a previous test left in Provider's
	 * memory (Robolectric gives each test fresh preferences, not fresh statics).
	 */
	public static void useServer(Context ctx) {
		Provider.deletePlayerStateLocal(ctx);
		SettingsDef settings = Provider.getSettings(ctx);
		settings.serverIP = "127.0.0.1:" + serverPort();
		// Cleared along with the player state, so a debugPlayerID left in an earlier test's
		// settings does not carry over.
		settings.debugPlayerID = null;
		Provider.saveSettings(ctx, settings);
	}

	/**
	 * The Play Games id the signed-in player has on this device, asked for as the program asks
	 * (Games.Players on a connected client). Call on the test (main) thread.
	 */
	public static String googleUserID(Context ctx) {
		// The client has a no-op callback. connect completes through the main looper, which is
		// idled before the id is read, so this call must run on the thread that owns that looper.
		GoogleApiClient client = new GoogleApiClient(ctx, new GoogleApiClient.ConnectionCallbacks() {
			@Override
			public void onConnected() {
			}
		});
		client.connect();
		shadowOf(Looper.getMainLooper()).idle();
		return Games.Players.getCurrentPlayerId(client);
	}

	/**
	 * Registers the signed-in player under this call sign with the body MultiplayerEntry sends, and
	 * keeps it as the local player. walkthroughDone puts the walkthrough's end (progress 4) into
	 * that body, so MultiplayerEntry goes to the games list. Returns the new playerID.
	 */
	public static int registerPlayer(Context ctx, String callSign, boolean walkthroughDone) throws Exception {
		useServer(ctx);
		String gid = googleUserID(ctx);
		JSONObject o = new JSONObject();
		// playerID 0 registers a new player, and updatePlayer returns the ID the server assigned.
		o.put("playerID", 0);
		o.put("name", callSign);
		o.put("email", "no@longer.collected");
		// The registration carries an empty push token, unlike one sent from MultiplayerEntry
		// after Startup has stored a token.
		o.put("registrationID", "");
		o.put("googleUserID", gid);
		if (walkthroughDone) {
			o.put("walkthroughProgress", 4);
			o.put("walkthroughSubProgress", 30);
		}
		// After the server accepts the player, the ships are set up and a refresh is flagged
		// before the Google id is stored locally, so the local player matches the server record.
		int id = Provider.updatePlayer(ctx, o);
		Provider.initPlayerShips(ctx);
		Provider.setForceShipRefresh();
		Provider.saveGoogleUserID(ctx, gid);
		return id;
	}

	/**
	 * A ship of the first base the server offers, with its starting equipment, saved for the local
	 * player as EditPlayerShip saves a new one. Returns the ship with the ID the server gave it.
	 */
	public static JSONObject saveShip(Context ctx, String name) throws Exception {
		JSONObject base = Provider.getShipBases(ctx, true).getJSONObject(0);
		// Copies the base through its JSON text, so the edits below leave the base untouched. ID 0
		// is sent, and the ID updateShip returns is put into the copy.
		JSONObject ship = new JSONObject(base.toString()).put("ID", 0).put("Name", name).put("Level", 1).put("ShipBaseID", base.getInt("ID"))
				.put("BaseName", base.getString("Name")).put("CreditsSpent", base.getInt("Cost"));
		JSONArray props = ship.getJSONArray("equipProps");
		// Each equipment property starts at its InitValue.
		for (int i = 0; i < props.length(); i++) props.getJSONObject(i).put("Value", props.getJSONObject(i).getInt("InitValue"));
		return ship.put("ID", Provider.updateShip(ctx, ship));
	}

	/** Idles the main looper until the condition holds, for at most 10 s. */
	public static void waitFor(BooleanSupplier condition) {
		// 200 rounds of 50 ms give the 10 s bound. Each round idles the main looper so posted
		// results are delivered while background threads run. The final assert checks once more,
		// so a condition met after the last round still passes.
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
		}
		assertTrue("timed out", condition.getAsBoolean());
	}

	/** The next screen the activity starts, waited for (see waitFor). */
	public static Intent nextStarted(Activity a) {
		// peek leaves the intent queued, so the get that follows returns that same intent and
		// removes it.
		waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
		return shadowOf(a).getNextStartedActivity();
	}
}
