/*
 * Opens MultiplayerSettingsActivity with the intent the games list sends and checks what its
 * fields load and what they save once the screen pauses and stops: options, a debug player id that
 * overrides the registered one, a walkthrough reset and a call sign pushed to the server. The same
 * test then unregisters, which clears local and server state and returns to Startup, where
 * registration is asked for again. The second test resets the walkthrough with no player stored
 * and expects the same step numbers.
 */
package fenvetix.postero;

import static fenvetix.postero.TestSupport.nextStarted;
import static fenvetix.postero.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import fenvetix.postero.provider.OptionsDef;
import fenvetix.postero.provider.Provider;

/** MultiplayerSettingsActivity opened from the games list, against the game-server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MultiplayerSettingsTest {

	/**
	 * JUnit makes a new test instance per test, so each test reads the current Robolectric
	 * application.
	 */
	private final Context app = RuntimeEnvironment.getApplication();

	private static String text(MultiplayerSettingsActivity s, int id) {
		return ((TextView) s.findViewById(id)).getText().toString();
	}

	@Test
	public void settingsAreSavedSentAndUnregisterEndsAtStartup() throws Exception {
		int id = TestSupport.registerPlayer(app, "Nova", true);
		// Read before unregistering so the server can be asked afterwards whether it still holds a
		// state for this account.
		String gid = Provider.getGoogleUserID(app);
		MultiplayerGamesActivity games = Robolectric.buildActivity(MultiplayerGamesActivity.class).setup().get();
		// Advances the main looper so work the games list posted while starting runs before the
		// click.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		games.findViewById(R.id.btnSettings).performClick();
		Intent open = nextStarted(games);
		assertEquals(MultiplayerSettingsActivity.class.getName(), open.getComponent().getClassName());

		// Built from the exact intent the games list started, extras included.
		ActivityController<MultiplayerSettingsActivity> c = Robolectric.buildActivity(MultiplayerSettingsActivity.class, open).setup();
		MultiplayerSettingsActivity s = c.get();
		assertEquals("Nova", text(s, R.id.txtCallsign));
		// The server field shows the saved address, host and the test server's port.
		assertEquals("127.0.0.1:" + TestSupport.serverPort(), text(s, R.id.txtServerIP));
		((TextView) s.findViewById(R.id.txtCallsign)).setText("Nova Prime");
		((TextView) s.findViewById(R.id.txtDebugPlayerID)).setText("77");
		// Both boxes start checked, since one click each leaves the saved options false.
		s.findViewById(R.id.chkAtmospheres).performClick();
		s.findViewById(R.id.chkEasyFlight).performClick();
		// The reset writes walkthrough step 3, sub-step 10, checked below.
		s.findViewById(R.id.btnResetWalkthrough).performClick();
		// Saving happens as the screen pauses and stops, so everything below reads saved values.
		c.pause().stop();

		OptionsDef options = Provider.getOptions(app);
		assertFalse(options.EnableAtmospheres);
		assertFalse(options.flightDampen);
		// The debug id 77 replaces the registered player id.
		assertEquals(77, Provider.getPlayerID(app));
		JSONObject state = Provider.getPlayerState(app);
		assertEquals(3, state.getInt("walkthroughProgress"));
		assertEquals(10, state.getInt("walkthroughSubProgress"));
		// the new call sign reaches the server through update_player
		waitFor(() -> Provider.downloadPlayerState(app, id) && "Nova Prime".equals(Provider.getPlayerState(app).optString("callSign")));

		// A second screen on the same intent reloads what the first saved.
		c = Robolectric.buildActivity(MultiplayerSettingsActivity.class, open).setup();
		s = c.get();
		assertEquals("Nova Prime", text(s, R.id.txtCallsign));
		assertEquals("77", text(s, R.id.txtDebugPlayerID));
		assertFalse(((CheckBox) s.findViewById(R.id.chkAtmospheres)).isChecked());
		assertFalse(((CheckBox) s.findViewById(R.id.chkEasyFlight)).isChecked());
		((TextView) s.findViewById(R.id.txtDebugPlayerID)).setText("");
		// A blank debug id, saved on pause, brings back the registered id.
		c.pause().resume();
		assertEquals(id, Provider.getPlayerID(app));

		s.findViewById(R.id.btnUnregister).performClick();
		Intent startup = nextStarted(s);
		assertEquals(Startup.class.getName(), startup.getComponent().getClassName());
		// CLEAR_TOP removes the screens above Startup.
		assertTrue((startup.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		c.pause().stop();
		// After stop no player state is stored locally, and the server has none for the account.
		assertNull(Provider.getPlayerState(app));
		assertFalse(Provider.downloadPlayerStateDontSave(app, gid));
		// started again, the player is asked to register
		MultiplayerEntry entry = StartupJobTest.launch();
		waitFor(() -> entry.findViewById(R.id.rlRegister).getVisibility() == View.VISIBLE);
		// Player id 0 means no player is registered.
		assertEquals(0, Provider.getPlayerID(app));
	}

	@Test
	public void resetWalkthroughWithNoPlayerStoredStartsItAtStepThree() throws Exception {
		// The server is set but nobody registers, so no player state exists yet.
		TestSupport.useServer(app);
		assertNull(Provider.getPlayerState(app));
		MultiplayerSettingsActivity s = Robolectric.buildActivity(MultiplayerSettingsActivity.class).setup().get();
		// The reset builds a state from nothing with the same step numbers a registered player
		// gets.
		s.findViewById(R.id.btnResetWalkthrough).performClick();

		JSONObject state = Provider.getPlayerState(app);
		assertEquals(3, state.getInt("walkthroughProgress"));
		assertEquals(10, state.getInt("walkthroughSubProgress"));
	}
}
