/*
 * Runs the multiplayer screens end to end under Robolectric against a game server reached over a
 * local socket, acting as each player in turn by switching which player state the device has
 * stored. Each test registers players and sets up games through Provider, then builds the real
 * activities, clicks their views and checks what they show or store. Provider work runs off the
 * main thread, so results are awaited with waitFor, which idles the main looper and polls.
 * Activities the app starts are taken from the application's started-activity queue with next()
 * and built with start(). GL renderers are driven by calling their surface and frame callbacks
 * directly.
 */
package fenvetix.postero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.PointF;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import fenvetix.postero.provider.Game;
import fenvetix.postero.provider.Level;
import fenvetix.postero.provider.PlanetDef;
import fenvetix.postero.provider.Provider;
import fenvetix.postero.provider.SettingsDef;
import fenvetix.postero.provider.Vector3D;
import gameserver.GameServer;

/**
 * Online games between players registered on the game-server stand-in, two of them sharing this
 * device as the app stores a player (Provider's saved player state): invitations, who goes first,
 * turns passed from one player to the other, quick match, a custom game and the games list.
 */
@RunWith(RobolectricTestRunner.class)
public class OnlineGamesJobTest {

	/**
	 * Application context shared by every helper, used for Provider calls, string resources and
	 * shared preferences.
	 */
	private Context app;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
	}

	@Test
	public void invitedPlayerAcceptsThenTurnPassesToHim() throws Exception {
		// Registering a player also stores him on the device, so after these two calls Bravo is
		// the current player and Alpha must be selected again with use().
		JSONObject alpha = player("Alpha"), bravo = player("Bravo");
		use(alpha);
		// Version 82 with a power cap of 40 on the default map. The assertion on maxPower below
		// traces it: 40 × 1.07 = 42.8, truncated to 42.
		int gameID = game(alpha, ships(1), 82, 40, 0, bravo);

		// Bravo answers the invitation from his games list, his ships capped at 7% over the game's
		use(bravo);
		// click() first asserts that the Respond button is shown on Bravo's row, then presses it,
		// which starts the invite screen.
		click(row(gameID), R.id.btnRespond);
		HandleGameInviteActivity2 invite = start(next(HandleGameInviteActivity2.class));
		// Ships are picked only after the invite screen has enabled its button.
		waitFor(() -> invite.findViewById(R.id.btnSelectShips).isEnabled());
		invite.findViewById(R.id.btnSelectShips).performClick();
		Intent pick = next(SpacePort.class);
		assertEquals(42, pick.getIntExtra("maxPower", 0));
		// Delivers the picker's result to the invite screen as the framework would after SpacePort
		// finishes.
		shadowOf(invite).receiveResult(pick, Activity.RESULT_OK, pickShips(pick));
		invite.findViewById(R.id.btnAccept).performClick();
		// rollDie() returns only once the fleets are drawn and the Start button has appeared.
		HandleStartGameActivity bravoStart = rollDie(next(HandleStartGameActivity.class));
		assertEquals("Alpha to go first.", lastToast());
		bravoStart.findViewById(R.id.btnStartGame).performClick();
		// Alpha moves first, so Bravo's start screen closes instead of opening a game.
		waitFor(bravoStart::isFinishing);

		// Alpha, who goes first, takes his turn and leaves a message
		use(alpha);
		row(gameID).performClick();
		rollDie(next(HandleStartGameActivity.class)).findViewById(R.id.btnStartGame).performClick();
		MainActivityTestVersion alphaGame = start(next(MainActivityTestVersion.class));
		playTurn(alphaGame, openGame(alphaGame));
		alphaGame.findViewById(R.id.btnAddMessage).performClick();
		((EditText) last(alphaGame, EditText.class)).setText("Your move, Bravo");
		press(alphaGame);
		// press() always hits the last enabled positive button in the view tree, so each call
		// confirms whichever dialog is on top at that moment.
		press(alphaGame);
		waitFor(() -> "Turn sent".equals(text(alphaGame, R.id.title)));
		// Dismissing the "Turn sent" dialog returns to the games list, which next() then finds
		// among the started activities.
		press(alphaGame);
		next(MultiplayerGamesActivity.class);

		// Bravo downloads the turn, sees Alpha's move replayed and his message, then it is his turn
		use(bravo);
		row(gameID).performClick();
		rollDie(next(HandleStartGameActivity.class)).findViewById(R.id.btnStartGame).performClick();
		start(next(HandleTurnActivity.class));
		Intent turn = next(MainActivityTestVersion.class);
		// The turn Bravo downloads carries the same final state that Alpha's game screen holds in
		// its field.
		assertEquals(getField(alphaGame, "finalState"), turn.getStringExtra("finalState"));
		MainActivityTestVersion bravoGame = start(turn);
		MyRenderer bravoRenderer = openGame(bravoGame);
		press(bravoGame);
		// After the first prompt is confirmed, Bravo's turn object holds the same replay data that
		// Alpha recorded.
		assertEquals(getField(alphaGame, "replayData"), ((JSONObject) getField(bravoGame, "objTurnPlayer")).getString("replayData"));
		// Draws Alpha's replayed move for at most 900 frames, stopping as soon as an enabled
		// positive button appears.
		for (int i = 0; i < 900 && positives(bravoGame) == 0; i++) {
			frames(bravoRenderer, 1);
		}
		assertEquals("Your move, Bravo", text(bravoGame, R.id.txtMessageBody));
		assertEquals(app.getString(R.string.your_turn_to_shoot), text(bravoGame, R.id.message));
		// Once the replay is over, the active player in the renderer is the one stored on the
		// device, which is Bravo.
		assertEquals(Provider.getPlayerID(app), bravoRenderer.getActivePlayerID());
	}

	/** The first player's game, found by nobody, is made; the second player's search seats him in it. */
	@Test
	public void quickMatchSeatsTheNextPlayerInAnOpenGame() throws Exception {
		JSONObject alpha = player("Quick"), bravo = player("Match");
		use(alpha);
		// setup() runs the activity through create, start and resume. The screen then asks
		// SpacePort for ships.
		QuickStartGameActivity first = Robolectric.buildActivity(QuickStartGameActivity.class).setup().get();
		Intent pick = next(SpacePort.class);
		shadowOf(first).receiveResult(pick, Activity.RESULT_OK, pickShips(pick));
		waitFor(first::isFinishing);
		// The search found no open game, so one was created and left waiting. The result says so
		// through "pending".
		assertTrue(shadowOf(first).getResultIntent().getBooleanExtra("pending", false));
		// Index 0 is the game just made, because this player is new and has no other games.
		JSONObject game = Provider.getGames(app).getJSONObject(0);

		use(bravo);
		Robolectric.buildActivity(QuickStartGameActivity.class).setup();
		// Bravo's search leads him to the invite screen for Alpha's game, which means it seated
		// him there.
		assertEquals(game.getInt("gameID"), next(HandleGameInviteActivity2.class).getIntExtra("gameID", 0));
		JSONObject seated = Provider.getGames(app).getJSONObject(0);
		assertEquals(game.getInt("gameID"), seated.getInt("gameID"));
		assertTrue(seated.getBoolean("yourResponse"));
	}

	/** Alpha finds Bravo, befriends him, picks his ships within his own fleet's power and invites him. */
	@Test
	public void customGameInvitesAFoundPlayer() throws Exception {
		// A clock-based suffix keeps the name apart from players registered earlier, so the search
		// below can expect exactly one hit.
		String name = "Found" + System.nanoTime() % 100000;
		JSONObject alpha = player("Seeker"), bravo = player(name);
		use(alpha);
		CreateGameMultiplayerActivity create = start(new Intent(app, CreateGameMultiplayerActivity.class));
		ListView friends = create.findViewById(R.id.lstFriends);
		// A non-null adapter on the friends list shows that the screen has finished loading.
		waitFor(() -> friends.getAdapter() != null);
		create.findViewById(R.id.btnHelp).performClick();
		create.findViewById(R.id.btnAddPlayer).performClick();
		Intent find = next(FindPlayerActivity.class);
		FindPlayerActivity finder = start(find);
		((EditText) finder.findViewById(R.id.txtFilter)).setText(name);
		finder.findViewById(R.id.btnSearch).performClick();
		ListView found = finder.findViewById(R.id.lvFilterResults);
		waitFor(() -> found.getAdapter() != null && found.getAdapter().getCount() == 1);
		// Tapping the single search result is what sets the finder's result intent, which is
		// passed on to the create screen.
		found.getAdapter().getView(0, null, found).performClick();
		shadowOf(create).receiveResult(find, Activity.RESULT_OK, shadowOf(finder).getResultIntent());
		ListView selected = create.findViewById(R.id.lstSelectedPlayers);
		// The found player is taken from row 1 of the selected players. Pressing its add-friend
		// button sends the request that the friends count below waits for.
		selected.getAdapter().getView(1, null, selected).findViewById(R.id.btnAddFriend).performClick();
		waitFor(() -> Provider.getFriends(app, true).length() == 1);

		create.findViewById(R.id.btnSelectShips).performClick();
		Intent pick = next(SpacePort.class);
		// Here the cap comes from Alpha's own strongest one-ship fleet, increased by 7% and
		// truncated. For example, a power of 500 gives (int) 535.0 = 535.
		assertEquals((int) (Provider.getPlayerMaxFleetPower(app, 1) * 1.07f), pick.getIntExtra("maxPower", 0));
		shadowOf(create).receiveResult(pick, Activity.RESULT_OK, pickShips(pick));
		// Picking the ships creates the game, and the screen closes once that succeeds.
		waitFor(create::isFinishing);

		use(bravo);
		JSONObject invite = Provider.getGames(app).getJSONObject(0);
		assertTrue(invite.getBoolean("yourResponse"));
		// The invite seen by Bravo names Alpha as the first player.
		assertEquals(alpha.getInt("playerID"), Provider.getGame(app, invite.getInt("gameID"), false).getInt("firstPlayer"));
	}

	/**
	 * Alone on a generated map the creator is asked for a second player; a saved map then holds the
	 * players to its own count; a game the server can't create leaves the ship picker offered again.
	 */
	@Test
	public void generatedMapWantsTwoPlayersAndASavedMapKeepsItsCount() throws Exception {
		JSONObject alpha = player("Mapper");
		use(alpha);
		// Gives this player one saved map, so "My maps" below lists exactly one entry.
		Provider.submitMap(app, new Level(app.getResources().getXml(R.xml.level1), app), "Duel", false, 0);
		CreateGameMultiplayerActivity create = start(new Intent(app, CreateGameMultiplayerActivity.class));
		ListView friends = create.findViewById(R.id.lstFriends);
		waitFor(() -> friends.getAdapter() != null);
		create.findViewById(R.id.llMap).performClick();
		create.findViewById(R.id.btnGenerated).performClick();
		create.findViewById(R.id.btnSelectShips).performClick();
		// A generated map with only the creator seated is refused before the picker opens.
		assertEquals("Select at least 2 players", lastToast());

		create.findViewById(R.id.llMap).performClick();
		create.findViewById(R.id.btnMyMaps).performClick();
		// Idling lets the maps fragment attach, which starts its background load.
		shadowOf(Looper.getMainLooper()).idle();
		ListView maps = create.findViewById(R.id.container).findViewById(android.R.id.list);
		waitFor(() -> maps.getAdapter() != null && maps.getAdapter().getCount() == 1);
		maps.performItemClick(maps.getAdapter().getView(0, null, maps), 0, 0);
		// With the creator already seated, the first added player fills the saved map, and the
		// second add is refused with the toast asserted below.
		for (int n = 0; n < 2; n++) {
			create.findViewById(R.id.btnAddPlayer).performClick();
			shadowOf(create).receiveResult(next(FindPlayerActivity.class), Activity.RESULT_OK, new Intent().putExtra("foundPlayer", "match"));
		}
		assertEquals("Maximum players already reached", lastToast());

		create.findViewById(R.id.btnSelectShips).performClick();
		Intent pick = next(SpacePort.class);
		Intent fleet = pickShips(pick);
		// The server goes down after the fleet is chosen but before it is delivered, so creating
		// the game fails.
		serverDown();
		shadowOf(create).receiveResult(pick, Activity.RESULT_OK, fleet);
		waitFor(() -> lastToast().startsWith(app.getString(R.string.error)));
		// After the failure the ship button is still shown, so the player can try again.
		assertEquals(View.VISIBLE, create.findViewById(R.id.btnSelectShips).getVisibility());
	}

	/** A declined game is archived, an own invite cancelled, the player to move nudged, a recent opponent befriended. */
	@Test
	public void gamesListArchivesCancelsNudgesAndFindsFriends() throws Exception {
		JSONObject alpha = player("Lister"), bravo = player("Decliner");
		// Alpha creates three games with Bravo. Each is left in a different state below: declined,
		// left waiting, or started.
		int declined = newGame(alpha, bravo), pending = newGame(alpha, bravo), started = newGame(alpha, bravo);
		use(bravo);
		// Bravo declines one game and accepts another. The game he accepts is the one in which
		// Alpha is due to move, so Bravo can nudge him.
		Provider.respondInvite(app, false, declined, null);
		Provider.respondInvite(app, true, started, ships(1));
		click(row(started), R.id.btnNudge);
		waitFor(() -> "Nudge sent".equals(lastToast()));

		use(alpha);
		View declinedRow = row(declined);
		assertEquals("Game Declined", ((TextView) declinedRow.findViewById(R.id.txtResult)).getText().toString());
		click(declinedRow, R.id.btnArchive);
		click(row(pending), R.id.btnArchive);
		// Archiving the declined game and cancelling the pending one leaves only the started game
		// in Alpha's list.
		waitFor(() -> Provider.getGames(app).length() == 1);

		// A freshly built list, so the friends panel reads the state as it is now.
		MultiplayerGamesActivity list = Robolectric.buildActivity(MultiplayerGamesActivity.class).setup().get();
		list.findViewById(R.id.btnViewFriends).performClick();
		list.findViewById(R.id.btnFindFriend).performClick();
		Intent find = next(FindPlayerActivity.class);
		// Opened from the friends panel, the finder is limited to adding friends.
		assertTrue(find.getBooleanExtra("friendOnly", false));
		FindPlayerActivity finder = start(find);
		ListView recent = finder.findViewById(R.id.lvRecentOpponents);
		waitFor(() -> recent.getAdapter() != null);
		// The only recent opponent is Bravo, so row 0 is the player to befriend.
		recent.getAdapter().getView(0, null, recent).performClick();
		shadowOf(list).receiveResult(find, Activity.RESULT_OK, shadowOf(finder).getResultIntent());
		ListView friends = list.findViewById(R.id.lstFriends);
		assertEquals("Decliner", ((JSONObject) friends.getAdapter().getItem(0)).getString("name"));
		waitFor(() -> Provider.getFriends(app, true).length() == 1);
	}

	/** Surrender ends the game: stats, credits and score are sent, and the winner rates the loser's map. */
	@Test
	public void surrenderEndsTheGameForBothPlayers() throws Exception {
		JSONObject alpha = player("Quitter"), bravo = player("Victor");
		use(alpha);
		Provider.submitMap(app, new Level(app.getResources().getXml(R.xml.level1), app), "Ring", true, 0);
		JSONArray maps = Provider.getPlayerMaps(app);
		// The map just submitted is the last one in the player's list, and its id ties the game to
		// it.
		int mapID = maps.getJSONObject(maps.length() - 1).getInt("id");
		int gameID = game(alpha, ships(1), 82, 0, mapID, bravo);
		use(bravo);
		Provider.respondInvite(app, true, gameID, ships(1));

		use(alpha);
		row(gameID).performClick();
		rollDie(next(HandleStartGameActivity.class)).findViewById(R.id.btnStartGame).performClick();
		MainActivityTestVersion alphaGame = start(next(MainActivityTestVersion.class));
		MyRenderer alphaRenderer = openGame(alphaGame);
		press(alphaGame);
		// Back opens a dialog, and its negative button confirms the surrender.
		alphaGame.onBackPressed();
		last(alphaGame, R.id.btnNegative).performClick();
		// Two seconds of looper time let the dialog finish sliding out before frames are drawn.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		for (int i = 0; i < 600 && !"Victor wins!".equals(text(alphaGame, R.id.message)); i++) {
			frames(alphaRenderer, 1);
		}
		assertEquals("Victor wins!", text(alphaGame, R.id.message));
		press(alphaGame);
		waitFor(() -> "Turn sent".equals(text(alphaGame, R.id.title)));
		// The loser's stats reach the server in the background. The loss and the 10 XP are awaited
		// rather than read at once.
		waitFor(() -> Provider.getPlayerStats(app, true).optInt("losses") == 1 && Provider.getPlayerStats(app, true).optInt("xp") == 10);

		use(bravo);
		row(gameID).performClick();
		rollDie(next(HandleStartGameActivity.class)).findViewById(R.id.btnStartGame).performClick();
		start(next(HandleTurnActivity.class));
		MainActivityTestVersion bravoGame = start(next(MainActivityTestVersion.class));
		MyRenderer bravoRenderer = openGame(bravoGame);
		press(bravoGame);
		for (int i = 0; i < 900 && !"Victor wins!".equals(text(bravoGame, R.id.message)); i++) {
			frames(bravoRenderer, 1);
		}
		assertEquals("Victor wins!", text(bravoGame, R.id.message));
		// The first child of the last ratings panel is the rating control for the loser's map.
		RatingView rating = (RatingView) ((ViewGroup) last(bravoGame, R.id.ratingsParent)).getChildAt(0);
		// A touch at x = 1000 lies at or past the right end of the control and gives the top
		// rating, which the map listing then shows as 5.
		rating.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1000, 1, 0));
		rating.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1000, 1, 0));
		press(bravoGame);
		waitFor(() -> Provider.listMaps(app, 10, "rating").toString().contains("\"rating\":5"));
		// a win: 30 XP and 2 credits, plus a credit for each 20 XP
		waitFor(() -> Provider.getPlayerStats(app, true).optInt("xp") == 30 && Provider.getPlayerStats(app, true).optInt("credits") == 4);
		// Leaderboard and achievement calls are recorded in shared preferences. The XP board entry
		// holds the winner's 30, and the first-win achievement id appears among them.
		Map<String, ?> playGames = app.getSharedPreferences("PlayGamesStandIn", 0).getAll();
		assertTrue(playGames.get("leaderboard_" + app.getString(R.string.leaderboard_xp)).toString().contains("\"score\":30"));
		assertTrue(playGames.toString().contains(app.getString(R.string.achievement_first_win)));
		// the games list names the winner
		assertEquals("You won", ((TextView) row(gameID).findViewById(R.id.txtResult)).getText().toString());
	}

	/** A turn not taken within the stand-in's turn limit times the game out: the one left views its end as a win. */
	@Test
	public void timedOutGameIsViewedAsAWin() throws Exception {
		JSONObject alpha = player("Sleeper"), bravo = player("Keeper");
		int gameID = newGame(alpha, bravo);
		use(bravo);
		Provider.respondInvite(app, true, gameID, ships(1));
		// A limit of zero seconds makes the turn overdue as soon as any time passes.
		System.setProperty("gameserver.turnLimitSeconds", "0");
		try {
			sleep(5);
			View row = row(gameID);
			assertEquals("You won (timed out)", ((TextView) row.findViewById(R.id.txtResult)).getText().toString());
			row.findViewById(R.id.btnViewEndGame).performClick();
			// The row was built by the games list, so its context is that activity, and the end
			// message is shown there.
			Activity list = (Activity) row.getContext();
			waitFor(() -> app.getString(R.string.you_win_autosurrender).equals(text(list, R.id.message)));
			waitFor(() -> Provider.getPlayerStats(app, true).optInt("wins") == 1);
			// seen, the game leaves the list
			assertEquals(0, Provider.getGames(app).length());
		} finally {
			// Cleared even on failure, so later tests run with the normal limit.
			System.clearProperty("gameserver.turnLimitSeconds");
		}
	}

	/** A time-out that leaves two of three players in the game: each of them views its end as a draw. */
	@Test
	public void timedOutGameWithTwoLeftIsViewedAsADraw() throws Exception {
		JSONObject alpha = player("Dozer"), bravo = player("Stayer"), charlie = player("Waiter");
		// Alpha creates the game and Bravo and Charlie accept it. When the turn times out, the two
		// who accepted are left.
		int gameID = newGame(alpha, bravo, charlie);
		use(charlie);
		Provider.respondInvite(app, true, gameID, ships(1));
		use(bravo);
		Provider.respondInvite(app, true, gameID, ships(1));
		System.setProperty("gameserver.turnLimitSeconds", "0");
		try {
			sleep(5);
			View row = row(gameID);
			assertEquals("Game drawn (timed out)", ((TextView) row.findViewById(R.id.txtResult)).getText().toString());
			row.findViewById(R.id.btnViewEndGame).performClick();
			Activity list = (Activity) row.getContext();
			// First waits for any time-out message, then checks the exact draw wording, so a late
			// update cannot be mistaken for a wrong message.
			waitFor(() -> text(list, R.id.message).contains("timed out"));
			assertEquals(app.getString(R.string.you_draw_autosurrender), text(list, R.id.message));
			waitFor(() -> Provider.getPlayerStats(app, true).optInt("draws") == 1);
			assertEquals(0, Provider.getPlayerStats(app, true).optInt("wins"));
		} finally {
			System.clearProperty("gameserver.turnLimitSeconds");
		}
	}

	/** The same player, on another device, has already sent this turn: leaving the screen sends it again and the server refuses. */
	@Test
	public void refusedMoveShowsTheServersReason() throws Exception {
		JSONObject alpha = player("Twice"), bravo = player("Waiting");
		int gameID = newGame(alpha, bravo);
		// firstTurnPlayed() leaves Alpha as the stored player, with his turn played up to the
		// end-turn dialog.
		ActivityController<MainActivityTestVersion> screen = firstTurnPlayed(alpha, bravo, gameID);
		MainActivityTestVersion game = screen.get();
		// Sends Alpha's move directly, as another device would, so the server already holds this
		// turn.
		Provider.submitMove(app, gameID, "other device", "<level/>", "{}", "{}", "", null, null);
		// Pausing the screen sends the turn again, and the server's refusal appears as an error
		// dialog.
		screen.pause();
		waitFor(() -> app.getString(R.string.error).equals(text(game, R.id.title)));
		assertEquals("It is not your turn in game " + gameID, text(game, R.id.message));
	}

	/** The turn sent from the end-turn dialog is not sent a second time when the screen then closes. */
	@Test
	public void turnSentFromTheEndTurnDialogIsNotSentAgainWhenTheScreenCloses() throws Exception {
		JSONObject alpha = player("Sender"), bravo = player("Receiver");
		int gameID = newGame(alpha, bravo);
		ActivityController<MainActivityTestVersion> screen = firstTurnPlayed(alpha, bravo, gameID);
		MainActivityTestVersion game = screen.get();
		// Sends the turn from the end-turn dialog.
		press(game);
		waitFor(() -> "Turn sent".equals(text(game, R.id.title)));
		// The pause must not send the turn again: the dialog closes and the title still reads
		// "Turn sent".
		screen.pause();
		waitFor(() -> !ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertEquals("Turn sent", text(game, R.id.title));
	}

	/** Declined already (on another device): the invite's notification opens a screen that closes. */
	@Test
	public void inviteNoLongerOpenClosesTheScreen() throws Exception {
		JSONObject alpha = player("Asker"), bravo = player("Refuser");
		int gameID = newGame(alpha, bravo);
		use(bravo);
		Provider.respondInvite(app, false, gameID, null);

		// Opened as a notification would open it, with only the game id.
		HandleGameInviteActivity2 invite = start(new Intent(app, HandleGameInviteActivity2.class).putExtra("gameID", gameID));
		waitFor(invite::isFinishing);
	}

	/** A notification for another game reuses the invite screen on show (CLEAR_TOP | SINGLE_TOP). */
	@Test
	public void notificationHandsItsGameToTheOpenInviteScreen() throws Exception {
		JSONObject alpha = player("Inviter"), bravo = player("Invitee");
		int first = newGame(alpha, bravo), second = newGame(alpha, bravo);
		use(bravo);
		ActivityController<HandleGameInviteActivity2> controller =
				Robolectric.buildActivity(HandleGameInviteActivity2.class, new Intent(app, HandleGameInviteActivity2.class).putExtra("gameID", first)).setup();
		waitFor(() -> text(controller.get(), R.id.txtGameDeets).startsWith("Game " + first + ":"));
		// Delivered to the open screen as onNewIntent. The details then switch to the second game.
		controller.newIntent(new Intent(app, HandleGameInviteActivity2.class).putExtra("gameID", second).putExtra("newGame", true)
				.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
		waitFor(() -> text(controller.get(), R.id.txtGameDeets).startsWith("Game " + second + ":"));
	}

	/** A player still in the walkthrough is sent back to it, with a toast on the invite screen. */
	@Test
	public void inviteDuringTheWalkthroughLeadsBackToIt() throws Exception {
		JSONObject alpha = player("Guide"), bravo = player("Novice");
		int gameID = newGame(alpha, bravo);
		// A progress of 5 is below the 9 that player() stores for a finished walkthrough. put()
		// changes Bravo's object in place before it is stored.
		use(bravo.put("walkthroughProgress", 5));
		HandleGameInviteActivity2 invite = start(new Intent(app, HandleGameInviteActivity2.class).putExtra("gameID", gameID));
		// The invite screen sends the player to the walkthrough entry and closes.
		next(MultiplayerEntry.class);
		assertTrue(invite.isFinishing());
		assertEquals(app.getString(R.string.redirect_tutorial), lastToast());
	}

	/** A game made by a newer app asks for the update before ships can be picked. */
	@Test
	public void gameOfANewerAppAsksForTheUpdate() throws Exception {
		JSONObject alpha = player("Early"), bravo = player("Late");
		use(alpha);
		JSONArray fleet = ships(1);
		// a server of its own: the newer version it learns is not told to the other tests' clients
		GameServer server = GameServer.start(0);
		try {
			SettingsDef settings = Provider.getSettings(app);
			settings.serverIP = "127.0.0.1:" + server.port();
			Provider.saveSettings(app, settings);
			// Version 83 is one above the version 82 that the other games use, so this game counts
			// as made by a newer app.
			int gameID = game(alpha, fleet, 83, 0, 0, bravo);

			use(bravo);
			HandleGameInviteActivity2 screen = start(new Intent(app, HandleGameInviteActivity2.class).putExtra("gameID", gameID));
			waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals("A new version is required", shadowOf(dialog).getMessage().toString());
			// Ship picking stays disabled while the update is required.
			assertFalse(screen.findViewById(R.id.btnSelectShips).isEnabled());
			dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			// The store intent has no component, which next(null) matches.
			assertEquals("market://details?id=fenvetix.postero", next(null).getDataString());
		} finally {
			server.stop();
		}
	}

	/** Someone else's turn, from the games list or a notification reusing the start screen: no game opens. */
	@Test
	public void turnOfAnotherPlayerOpensNoGame() throws Exception {
		JSONObject alpha = player("Mover"), bravo = player("Watcher");
		int moved = newGame(alpha, bravo), fresh = newGame(alpha, bravo);
		use(bravo);
		Provider.respondInvite(app, true, moved, ships(1));
		Provider.respondInvite(app, true, fresh, ships(1));
		use(alpha);
		// Alpha moves in one game, so that game now waits for Bravo. In the other game nobody has
		// moved yet.
		Provider.submitMove(app, moved, "", "<level/>", "{}", "{}", "", null, null);

		// Alpha is still the stored player. The turn screen for a game he is not due to move in
		// closes without opening a game.
		HandleTurnActivity turn = start(new Intent(app, HandleTurnActivity.class).putExtra("downloadTurn", true).putExtra("gameID", moved).putExtra("turnPlayer", "Mover"));
		waitFor(turn::isFinishing);
		ActivityController<HandleStartGameActivity> startScreen =
				Robolectric.buildActivity(HandleStartGameActivity.class, new Intent(app, HandleStartGameActivity.class).putExtra("gameID", fresh).putExtra("newGame", true)).setup();
		// The start screen is ready only once it has created its fleets view.
		waitFor(() -> getField(startScreen.get(), "fleets") != null);
		startScreen.newIntent(new Intent(app, HandleStartGameActivity.class).putExtra("gameID", moved).putExtra("turnPlayer", "Mover")
				.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
		// A game that is someone else's turn, handed to the open start screen, closes it.
		waitFor(startScreen.get()::isFinishing);
		// Nothing further was started, which shows that no game screen opened.
		assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	@Test
	public void unreachableServerLeavesTheGamesListWithAnError() throws Exception {
		use(player("Offline"));
		// Set before the list is built, so the list's first calls fail: the games load with a
		// dialog and the friends load with a toast.
		serverDown();
		Robolectric.buildActivity(MultiplayerGamesActivity.class).setup();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals("Error loading games", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		waitFor(() -> "Error getting friends list.".equals(lastToast()));
	}

	/** Points the app at a port where nothing listens. */
	private void serverDown() throws Exception {
		// The operating system hands out a free port. Closing it at once leaves nothing listening
		// there, so connections to it are refused.
		ServerSocket closed = new ServerSocket(0);
		closed.close();
		SettingsDef settings = Provider.getSettings(app);
		settings.serverIP = "127.0.0.1:" + closed.getLocalPort();
		Provider.saveSettings(app, settings);
	}

	// ---- players and games on the stand-in

	/** A registered player with three ships and the walkthrough done, stored on this device. */
	private JSONObject player(String name) throws Exception {
		// Registers the player with the server and stores him on the device.
		TestSupport.registerPlayer(app, name, true);
		// 9 marks the walkthrough as finished, so invite screens do not redirect this player.
		JSONObject state = Provider.getPlayerState(app).put("walkthroughProgress", 9);
		Provider.savePlayerStateLocal(app, state);
		for (int n = 0; n < 3; n++) {
			// Three ships named after the player with suffixes 0 to 2, so tests can pick up to
			// three.
			TestSupport.saveShip(app, name + n);
		}
		return state;
	}

	/** Makes this player the one stored on the device, as the app keeps it. */
	private void use(JSONObject player) {
		// Stores the given player state as the current player. Later Provider calls act as this
		// player.
		Provider.savePlayerStateLocal(app, player);
		Provider.setForceShipRefresh();
	}

	/**
	 * The first n ships of the current player. Asking for more ships than he has fails on all.get.
	 */
	private JSONArray ships(int n) throws Exception {
		JSONArray all = Provider.getPlayerShips(app, true), some = new JSONArray();
		for (int i = 0; i < n; i++) {
			some.put(all.get(i));
		}
		return some;
	}

	private int newGame(JSONObject creator, JSONObject... invited) throws Exception {
		use(creator);
		// Version 82, no power cap and map 0. Any cap checks fall back to the players' own fleets.
		return game(creator, ships(1), 82, 0, 0, invited);
	}

	/** A game on map 1 made by the creator's app (of this version) with the players invited, as init_game sends it. */
	private int game(JSONObject creator, JSONArray fleet, int version, int maxPower, int mapID, JSONObject... invited) throws Exception {
		// Every invited player goes into one list under key 2, the shape initGame takes.
		Map<Integer, ArrayList<Integer>> invites = new HashMap<>();
		invites.put(2, new ArrayList<>());
		for (JSONObject p : invited) {
			invites.get(2).add(p.getInt("playerID"));
		}
		Level level = new Level(app.getResources().getXml(R.xml.level1), app);
		// The creator's fleet and the invites are sent with map 1's XML, the version, an empty
		// string argument, the cap and the map id.
		return Provider.initGame(app, level.toXMLString(app), creator.getInt("playerID"), fleet, 1, invites, version, "", maxPower, mapID);
	}

	// ---- the screens

	/** This game's row on a freshly opened games list. */
	private View row(int gameID) throws Exception {
		// A new list each call, so the row reflects the server's current state rather than a
		// cached adapter.
		MultiplayerGamesActivity list = Robolectric.buildActivity(MultiplayerGamesActivity.class).setup().get();
		ListView games = list.findViewById(R.id.lstGames);
		waitFor(() -> games.getAdapter() != null);
		for (int i = 0; i < games.getAdapter().getCount(); i++) {
			if (((JSONObject) games.getAdapter().getItem(i)).getInt("gameID") == gameID) {
				// Built with no recycled view, so the row gets its own listeners and can be
				// clicked without being laid out.
				return games.getAdapter().getView(i, null, games);
			}
		}
		// Failing here names the missing game instead of returning null to the caller.
		throw new AssertionError("game " + gameID + " not listed");
	}

	private <T extends Activity> T start(Intent intent) throws Exception {
		@SuppressWarnings("unchecked")
		Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	/** The next screen of this class started, the others started meanwhile passed over. */
	private static Intent next(Class<?> cls) {
		// A one-element array lets the lambda hand the matched intent back to this method.
		Intent[] next = new Intent[1];
		waitFor(() -> {
			// Drains the queue of started activities. Intents of other classes are consumed and
			// lost, which is what lets a test skip screens it does not care about.
			for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
				// A null class matches intents with no component, such as the store intent.
				// Otherwise the class names must be equal.
				if (cls == null ? i.getComponent() == null : i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName())) {
					next[0] = i;
					return true;
				}
			}
			return false;
		});
		return next[0];
	}

	/** Picks the first ships of the port as a finger would once its GL surface shows them. */
	private Intent pickShips(Intent pick) throws Exception {
		// The picker runs as a real activity. Its ship views appearing in the parent layout shows
		// that it has loaded.
		SpacePort port = start(pick);
		waitFor(() -> ((ViewGroup) port.findViewById(R.id.llPortParent)).getChildCount() > 0);
		// The renderer is reached through private fields and given the surface callbacks with a
		// null GL context and an 800 × 480 size.
		SpacePortRenderer renderer = (SpacePortRenderer) getField(getField(port, "_spacePortGL"), "_renderer");
		renderer.onSurfaceCreated(null, null);
		renderer.onSurfaceChanged(null, 800, 480);
		renderer.onDrawFrame(null);
		// The selection listener is called directly for ships 0 up to numShips − 1 (default 1),
		// each followed by Select.
		AdapterView.OnItemSelectedListener tapped = (AdapterView.OnItemSelectedListener) getField(port, "shipSelected");
		for (int i = 0; i < pick.getIntExtra("numShips", 1); i++) {
			tapped.onItemSelected(null, null, i, i);
			port.findViewById(R.id.btnSelect).performClick();
		}
		// After the last pick the picker must have finished, so its result intent is complete.
		assertTrue(port.isFinishing());
		return shadowOf(port).getResultIntent();
	}

	/** The start screen once its fleets are drawn and the die has stopped. */
	private HandleStartGameActivity rollDie(Intent intent) throws Exception {
		HandleStartGameActivity screen = start(intent);
		// The die only rolls once the fleets view exists and its renderer has a surface.
		waitFor(() -> getField(screen, "fleets") != null);
		((FleetsViewerRenderer) getField(getField(screen, "fleets"), "_renderer")).onSurfaceCreated(null, null);
		// Four seconds of looper time let the die animation finish before the Start button is
		// checked.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.btnStartGame).getVisibility());
		return screen;
	}

	/** The game screen's renderer, run through loading and the intro to the first prompt. */
	private MyRenderer openGame(MainActivityTestVersion game) {
		// The GL view's renderer is taken from its private field, since the GL thread is not
		// running in the test.
		MyRenderer renderer = (MyRenderer) getField(game.findViewById(R.id.glsurfaceview), "_renderer");
		waitFor(() -> game.findViewById(R.id.txtLoading).getVisibility() == View.GONE);
		renderer.onSurfaceCreated(null, null);
		renderer.onSurfaceChanged(null, 800, 480);
		// Five frames get past the first draw. Then up to 600 frames are drawn until the intro
		// reaches a prompt with an enabled positive button.
		frames(renderer, 5);
		for (int i = 0; i < 600 && positives(game) == 0; i++) {
			frames(renderer, 1);
		}
		return renderer;
	}

	/** Plays a turn: a torpedo shot into the nearest planet, then no move; ends at the end-of-turn dialog. */
	/** Bravo accepts, and Alpha starts the game and plays the first turn up to its end-turn dialog. */
	private ActivityController<MainActivityTestVersion> firstTurnPlayed(JSONObject alpha, JSONObject bravo, int gameID) throws Exception {
		// Bravo accepts with one ship, so the game can start.
		use(bravo);
		Provider.respondInvite(app, true, gameID, ships(1));

		// Alpha opens the game from his list, starts it after the die roll and plays until his
		// end-turn dialog.
		use(alpha);
		row(gameID).performClick();
		rollDie(next(HandleStartGameActivity.class)).findViewById(R.id.btnStartGame).performClick();
		ActivityController<MainActivityTestVersion> screen =
				Robolectric.buildActivity(MainActivityTestVersion.class, next(MainActivityTestVersion.class)).setup();
		playTurn(screen.get(), openGame(screen.get()));
		return screen;
	}

	private void playTurn(MainActivityTestVersion game, MyRenderer renderer) {
		// Confirms the first prompt, then turns look mode off so touches aim instead of moving the
		// camera.
		press(game);
		game.findViewById(R.id.chkLook).performClick();
		waitFor(() -> !(Boolean) getField(renderer, "lookMode"));
		Game world = (Game) getField(renderer, "theGame");
		Vector3D ship = renderer.getActivePlayer().activeShip.position, target = null;
		// Picks the planet nearest to the active ship by straight-line distance.
		for (PlanetDef p : world.bodies) {
			if (target == null || p.getPosition().minus(ship).modulus() < target.minus(ship).modulus()) {
				target = p.getPosition();
			}
		}
		// Two unprojected screen points, (0, 0) and (100, 100), give a linear map from world to
		// screen. If o.x = −10 and u.x = 10, a planet at x = 5 lands at (5 + 10) / 20 × 100 = 75.
		PointF o = new PointF(), u = new PointF();
		o.set(world.theCamera.unproject(0, 0));
		u.set(world.theCamera.unproject(100, 100));
		float x = (target.x - o.x) / (u.x - o.x) * 100, y = (target.y - o.y) / (u.y - o.y) * 100;
		// Five touches on the same point, each followed by a frame, aim at the planet before
		// firing.
		renderer.startTouch(x, y);
		for (int i = 0; i < 5; i++) {
			renderer.singleTouch(x, y);
			frames(renderer, 1);
		}
		renderer.stopTouch();
		game.findViewById(R.id.btnFire).performClick();
		// The fire effect flag shows that the shot has started. Then up to 900 frames run until
		// the Skip button shows.
		waitFor(() -> (Boolean) getField(renderer, "_blnNewFireEffect"));
		for (int i = 0; i < 900 && game.findViewById(R.id.btnSkip).getVisibility() != View.VISIBLE; i++) {
			frames(renderer, 1);
		}
		press(game);
		// After the shot, the prompt is confirmed and movement is skipped. Up to 300 frames then
		// run until the end-turn dialog's button appears.
		game.findViewById(R.id.btnSkip).performClick();
		for (int i = 0; i < 300 && positives(game) == 0; i++) {
			frames(renderer, 1);
		}
	}

	/** Frames as the GL thread would draw them, in real time. */
	private static void frames(MyRenderer renderer, int n) {
		// Each frame advances the looper by 16 ms and also sleeps 16 ms, so animations and timers
		// see real time pass. 900 frames take at least 14.4 s.
		for (int i = 0; i < n; i++) {
			renderer.onDrawFrame(null);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
			sleep(16);
		}
	}

	private static void click(View row, int button) {
		// A hidden button fails with an assertion here instead of being clicked without effect.
		assertEquals(View.VISIBLE, row.findViewById(button).getVisibility());
		row.findViewById(button).performClick();
	}

	/** Presses the topmost dialog's positive button and lets its slide-out end. */
	private static void press(Activity a) {
		// The deepest, last enabled positive button belongs to the dialog added most recently.
		last(a, R.id.btnPositive).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
	}

	private static int positives(Activity a) {
		List<View> found = new ArrayList<>();
		// Only visible, enabled positive buttons count, so a zero means no dialog is waiting for
		// confirmation.
		collect(a.getWindow().getDecorView(), v -> v.getId() == R.id.btnPositive && v.isEnabled(), found);
		return found.size();
	}

	private static View last(Activity a, int id) {
		List<View> found = new ArrayList<>();
		collect(a.getWindow().getDecorView(), v -> v.getId() == id && v.isEnabled(), found);
		// The assertion names the resource, so a failure shows which view was missing.
		assertFalse("no view " + a.getResources().getResourceEntryName(id), found.isEmpty());
		return found.get(found.size() - 1);
	}

	private static View last(Activity a, Class<?> type) {
		List<View> found = new ArrayList<>();
		collect(a.getWindow().getDecorView(), type::isInstance, found);
		// Throws IndexOutOfBoundsException when no shown view is of that type.
		return found.get(found.size() - 1);
	}

	private static void collect(View v, Predicate<View> wanted, List<View> found) {
		// Skips a hidden view together with its whole subtree, even children marked visible.
		// Callers therefore see only what is actually on screen.
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (wanted.test(v)) {
			found.add(v);
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				collect(((ViewGroup) v).getChildAt(i), wanted, found);
			}
		}
	}

	/** The text of the topmost shown view with this id, "" if none. */
	private static String text(Activity a, int id) {
		List<View> found = new ArrayList<>();
		collect(a.getWindow().getDecorView(), v -> v.getId() == id, found);
		// The last match in depth-first order is the one drawn on top.
		return found.isEmpty() ? "" : ((TextView) found.get(found.size() - 1)).getText().toString();
	}

	private static String lastToast() {
		// Reads the text from the toast's own layout. Returns null if no toast has been shown.
		return ShadowToast.getLatestToast() == null ? null
				: ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.text)).getText().toString();
	}

	private static Object getField(Object o, String name) {
		try {
			Class<?> c = o.getClass();
			// Walks up the superclasses until one declares the field, so inherited private fields
			// are found too.
			while (!hasField(c, name)) {
				c = c.getSuperclass();
			}
			Field f = c.getDeclaredField(name);
			// Private fields need setAccessible before they can be read.
			f.setAccessible(true);
			return f.get(o);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	private static boolean hasField(Class<?> c, String name) {
		for (Field f : c.getDeclaredFields()) {
			if (f.getName().equals(name)) {
				return true;
			}
		}
		return false;
	}

	/** Idles the main looper until the condition holds, for at most 15 s. */
	private static void waitFor(BooleanSupplier condition) {
		// 300 rounds of 50 ms sleep make the 15 s limit. The main looper is idled before each
		// check, so posted results are applied first.
		for (int i = 0; i < 300; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			sleep(50);
		}
		throw new AssertionError("timed out");
	}

	private static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			// Rethrown unchecked so that lambdas and callers need no throws clause.
			throw new IllegalStateException(e);
		}
	}
}
