/*
 * Robolectric tests for screens started straight from an Intent: each test builds its activity
 * through the lifecycle, clicks its buttons and checks the views or the Intent that a click
 * starts. Tests that read server data first create it through TestSupport and Provider (a
 * registered player, an uploaded ship, submitted stats). Then they poll with TestSupport.waitFor
 * until the background load reaches the views. The private helpers at the end open a screen,
 * follow a button to the next started Intent, and read view text.
 */
package fenvetix.postero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.games.Games;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

import java.io.StringReader;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;

import fenvetix.postero.provider.Level;
import fenvetix.postero.provider.OptionsDef;
import fenvetix.postero.provider.Provider;
import fenvetix.postero.provider.SettingsDef;
import fenvetix.postero.provider.ShipStats;

/**
 * The screens no other screen opens: each opened from an Intent as the system would, its buttons
 * pressed, against the game-server stand-in where it calls it.
 */
@RunWith(RobolectricTestRunner.class)
public class OtherScreensTest {

	/**
	 * Each Robolectric test runs with a fresh application, so what one test registers or saves
	 * does not carry into the next.
	 */
	private final Context app = RuntimeEnvironment.getApplication();

	@Test
	public void playerStatsShowsServerStatsLeaderboardAndButtons() throws Exception {
		TestSupport.registerPlayer(app, "Vega", true);
		int shipID = uploadShip("Arrow");
		// three games of one ship: a win and two losses; 37 hits in 60 shots
		ArrayList<ShipStats> played = new ArrayList<>();
		// Game 1 is the win and games 2 and 3 are the losses, giving 1 win in 3 caps, shown as "1
		// (33.3%)".
		for (int g = 1; g <= 3; g++) {
			ShipStats s = new ShipStats(shipID, g);
			s._wins = g == 1 ? 1 : 0;
			s._losses = g == 1 ? 0 : 1;
			played.add(s);
		}
		// Only the first game gets hits, shots and damage, so the totals are 37/60 = 0.6167, shown
		// as "61.7%", and 12.46 is shown to one decimal as "12.5".
		played.get(0)._hits = 37;
		played.get(0)._shots = 60;
		played.get(0)._damageDealt = 12.46f;
		Provider.submitStats2(app, played);

		PlayerStatsActivity a = open(PlayerStatsActivity.class);
		// The player's name appears only once the stats have loaded, so the assertions below run
		// against loaded values.
		TestSupport.waitFor(() -> "Vega".equals(text(a, R.id.txtPlayerName)));
		assertEquals("3", text(a, R.id.txtCaps));
		assertEquals("1 (33.3%)", text(a, R.id.txtWins));
		assertEquals("61.7%", text(a, R.id.txtAccuracy));
		assertEquals("12.5", text(a, R.id.txtDamageDealt));

		// the leaderboard around the player, loaded again for the span picked
		Games.Leaderboards.submitScore(a.getApiClient(), app.getString(R.string.leaderboard_xp), 1234);
		// Opening the leaderboard hides the stats panel.
		a.findViewById(R.id.btnViewLeaderboard).performClick();
		assertEquals(View.GONE, a.findViewById(R.id.svStats).getVisibility());
		// Choosing the week span loads the leaderboard again; the single score submitted above
		// should make it exactly one row.
		a.findViewById(R.id.btnWeek).performClick();
		ListView lv = a.findViewById(R.id.lvLeaderboard);
		TestSupport.waitFor(() -> lv.getAdapter() != null && lv.getAdapter().getCount() == 1);
		View row = lv.getAdapter().getView(0, null, lv);
		assertEquals(Games.Players.getCurrentPlayer(a.getApiClient()).getDisplayName(), ((TextView) row.findViewById(R.id.txtName)).getText().toString());
		assertEquals("1", ((TextView) row.findViewById(R.id.txtRank)).getText().toString());

		// assertNext consumes each started Intent in turn, so every button is checked against the
		// Intent it started.
		assertNext(a, R.id.btnPlay, MultiplayerGamesActivity.class);
		assertNext(a, R.id.btnPort, SpacePort.class);
		assertNext(a, R.id.btnCommunity, Community.class);
		assertNext(a, R.id.btnViewStats, Stats.class);
		a.findViewById(R.id.btnViewAchievements).performClick();
		// Achievements are opened for a result, so the check reads the queue of activities started
		// for result instead.
		assertEquals("com.google.android.gms.games.VIEW_ACHIEVEMENTS", shadowOf(a).getNextStartedActivityForResult().intent.getAction());
	}

	/** Spans and achievements tapped before sign-in wait for it; the span picked shows once signed in. */
	@Test
	public void playerStatsButtonsBeforeSignIn() throws Exception {
		TestSupport.registerPlayer(app, "Deneb", true);
		// Only create has run, so these clicks come before the rest of the lifecycle.
		ActivityController<PlayerStatsActivity> c = Robolectric.buildActivity(PlayerStatsActivity.class, new Intent(app, PlayerStatsActivity.class)).create();
		PlayerStatsActivity a = c.get();
		a.findViewById(R.id.btnWeek).performClick();
		a.findViewById(R.id.btnViewAchievements).performClick();
		// No achievements screen is started while the lifecycle has only reached create.
		assertNull(shadowOf(a).getNextStartedActivityForResult());
		// Finishing the lifecycle lets the span picked earlier load its leaderboard.
		c.start().resume().visible();
		ListView lv = a.findViewById(R.id.lvLeaderboard);
		TestSupport.waitFor(() -> lv.getAdapter() != null);
	}

	/** Stats loads on resume and on the period spinner's first selection, both waiting on the server; both loading dialogs close. */
	@Test
	public void statsClosesBothLoadingDialogs() throws Exception {
		TestSupport.registerPlayer(app, "Rigel", true);
		// Port 0 binds a free local port; nothing calls accept on it, so requests sent to it get
		// no reply while the try block is open.
		try (ServerSocket slow = new ServerSocket(0)) {
			SettingsDef settings = Provider.getSettings(app);
			settings.serverIP = "127.0.0.1:" + slow.getLocalPort();
			Provider.saveSettings(app, settings);
			open(Stats.class);
			// Both loads are still waiting on that socket, so both dialogs are showing here.
			assertEquals(2, ShadowDialog.getShownDialogs().size());
		}
		// Once the try block closes the socket, the waiting requests end and the test waits until
		// neither dialog is still showing.
		TestSupport.waitFor(() -> ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing));
	}

	@Test
	public void playerShipsListsFleetAndOpensEditor() throws Exception {
		TestSupport.registerPlayer(app, "Lyra", true);
		int shipID = uploadShip("Arrow");

		PlayerShips a = open(PlayerShips.class);
		Spinner sp = a.findViewById(R.id.spShips);
		// the starting Training Vessel, then the new ship
		TestSupport.waitFor(() -> sp.getAdapter() != null && sp.getAdapter().getCount() == 2);
		// Index 1 is the uploaded ship; selecting it loads that ship's weapons into the list.
		sp.setSelection(1);
		ListView weapons = a.findViewById(R.id.lvWeapons);
		TestSupport.waitFor(() -> weapons.getAdapter() != null);
		assertEquals("Arrow", sp.getSelectedItem());
		assertEquals("Torpedo", weapons.getAdapter().getItem(0));

		// The modify button carries the selected ship's id and its JSON, whose "Name" is the
		// ship's name.
		Intent edit = assertNext(a, R.id.btnModify, EditPlayerShip.class);
		assertEquals(shipID, edit.getIntExtra("shipID", 0));
		assertEquals("Arrow", new JSONObject(edit.getStringExtra("ship")).getString("Name"));
		// The new button carries no shipID.
		assertFalse(assertNext(a, R.id.btnNew, EditPlayerShip.class).hasExtra("shipID"));
		// The editor is built from the modify Intent to check that it shows the passed ship.
		EditPlayerShip editor = Robolectric.buildActivity(EditPlayerShip.class, edit).setup().get();
		TestSupport.waitFor(() -> "Arrow".equals(text(editor, R.id.txtShipName)));
	}

	@Test
	public void optionsSavedOnLeavingAndReadBack() {
		OptionsDef o = Provider.getOptions(app);
		o.detail = 2;
		o.enableLighting = false;
		Provider.saveOptions(app, o);

		ActivityController<OptionsActivity> c = Robolectric.buildActivity(OptionsActivity.class, new Intent(app, OptionsActivity.class)).setup();
		OptionsActivity a = c.get();
		// Detail level 2, saved before the screen opened, is read back into the radio group.
		assertEquals(R.id.detail2, ((RadioGroup) a.findViewById(R.id.rgDetail)).getCheckedRadioButtonId());
		((RadioGroup) a.findViewById(R.id.rgDetail)).check(R.id.detail0);
		((CheckBox) a.findViewById(R.id.chkLighting)).setChecked(true);
		// Pausing saves the screen's choices, so the options read back afterwards hold detail 0
		// and lighting on.
		c.pause();
		assertEquals(0, Provider.getOptions(app).detail);
		assertTrue(Provider.getOptions(app).enableLighting);
	}

	@Test
	public void createGameGeneratesLevelAndStartsGame() throws Exception {
		CreateGameActivity a = open(CreateGameActivity.class);
		a.findViewById(R.id.btnGenerate).performClick();
		// Generating puts a single preview view into the container.
		assertEquals(1, ((ViewGroup) a.findViewById(R.id.llPreview)).getChildCount());
		Intent game = assertNext(a, R.id.btnInitGame, MainActivityTestVersion.class);
		XmlPullParser xml = XmlPullParserFactory.newInstance().newPullParser();
		// The levelDef extra is XML; parsing it back into a Level checks what the game would
		// receive.
		xml.setInput(new StringReader(game.getStringExtra("levelDef")));
		Level level = new Level(xml, app);
		assertEquals(2, level.players.size());
		assertEquals(2, level.players.get(1).ships.size());
		assertFalse(level.powerUpsEnabled);
		// The same Intent must also bring up the game screen through setup.
		Robolectric.buildActivity(MainActivityTestVersion.class, game).setup();
	}

	@Test
	public void findOpponentShowsItsLayout() {
		// The content frame holds one child, the inflated layout.
		assertEquals(1, ((ViewGroup) open(FindOpponent.class).findViewById(android.R.id.content)).getChildCount());
	}

	@Test
	public void testRenderShowsFirstShipAndMenu() throws Exception {
		TestSupport.registerPlayer(app, "Orion", true);
		uploadShip("Arrow");
		TestRenderActivity a = open(TestRenderActivity.class);
		assertTrue(((ViewGroup) a.findViewById(R.id.llPreview)).getChildAt(0) instanceof ShipViewerGL);
		RoboMenu menu = new RoboMenu(a);
		// A RoboMenu lets the options menu be built and an item selected without a real menu.
		a.onCreateOptionsMenu(menu);
		assertTrue(a.onOptionsItemSelected(menu.findItem(R.id.action_settings)));
	}

	@Test
	public void uiTestRunsButtonAnimationsOverWarp() throws Exception {
		TestSupport.registerPlayer(app, "Altair", true);
		ActivityController<UITestActivity> c = Robolectric.buildActivity(UITestActivity.class, new Intent(app, UITestActivity.class)).setup();
		UITestActivity a = c.get();
		assertTrue(((ViewGroup) a.findViewById(R.id.rlWarpContainer)).getChildAt(0) instanceof WarpSpeedGL);
		// Gaining window focus starts the button animations; two seconds of main-looper time let
		// them finish at their end rotations.
		c.windowFocusChanged(true);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(90f, a.findViewById(R.id.btnTest1).getRotation(), 0.01f);
		assertEquals(30f, a.findViewById(R.id.btnTest4).getRotation(), 0.01f);
		assertEquals("Altair", text(a, R.id.txtPlayerName));
	}

	/** A ship of the stand-in's first base, saved for the local player as EditPlayerShip saves a new one. */
	private int uploadShip(String name) throws Exception {
		// TestSupport.saveShip returns the saved ship as JSON, whose "ID" is read for the caller.
		int id = TestSupport.saveShip(app, name).getInt("ID");
		// The forced refresh makes later fleet loads include this ship, as the two-row spinner
		// test relies on.
		Provider.setForceShipRefresh();
		return id;
	}

	private <T extends Activity> T open(Class<T> screen) {
		// setup runs create, start, resume and visible, so the screen is fully shown before the
		// test clicks it.
		return Robolectric.buildActivity(screen, new Intent(app, screen)).setup().get();
	}

	private static Intent assertNext(Activity a, int button, Class<?> screen) {
		a.findViewById(button).performClick();
		Intent next = shadowOf(a).getNextStartedActivity();
		// Comparing class names makes the test fail when the button starts a different screen.
		assertEquals(screen.getName(), next.getComponent().getClassName());
		return next;
	}

	private static String text(Activity a, int id) {
		// The view with this id must be a TextView, or the cast throws.
		return ((TextView) a.findViewById(id)).getText().toString();
	}
}
