package fenvetix.postero.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import gameserver.GameServer;

@RunWith(RobolectricTestRunner.class)
public class ServerSettingTest {

	private static SharedPreferences prefs(Context ctx) {
		return ctx.getSharedPreferences("PosteroPrefs", Context.MODE_PRIVATE);
	}

	// The server typed into Multiplayer Settings is stored under ServerIPSetting and read back by SettingsDef.
	@Test
	public void registeredPlayerIsFoundByGoogleIdOnTheStoredServer() throws Exception {
		GameServer server = GameServer.start(0);
		try {
			Context ctx = RuntimeEnvironment.getApplication();
			prefs(ctx).edit().putString("ServerIPSetting", "127.0.0.1:" + server.port()).commit();
			SettingsDef settings = new SettingsDef(prefs(ctx));
			assertEquals("127.0.0.1:" + server.port(), settings.serverIP);
			Provider.saveSettings(ctx, settings);

			assertFalse(Provider.downloadPlayerStateDontSave(ctx, "g-7731"));

			JSONObject registration = new JSONObject().put("playerID", 0).put("name", "Nova").put("email", "no@longer.collected")
					.put("registrationID", "").put("googleUserID", "g-7731");
			int playerID = Provider.updatePlayerWait(ctx, registration);

			assertTrue(playerID > 0);
			assertTrue(Provider.downloadPlayerStateDontSave(ctx, "g-7731"));
			assertEquals(playerID, Provider.getPlayerState(ctx).getInt("playerID"));
			assertEquals("Nova", Provider.getPlayerState(ctx).getString("callSign"));
		} finally {
			server.stop();
		}
	}

	@Test
	public void defaultServerIsUsedWhenNoneIsStored() {
		Context ctx = RuntimeEnvironment.getApplication();
		prefs(ctx).edit().remove("ServerIPSetting").commit();
		assertEquals("game-server.example", new SettingsDef(prefs(ctx)).serverIP);
	}
}
