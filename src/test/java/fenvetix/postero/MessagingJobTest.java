/*
 * Drives PosteroMessagingService with push payloads built as key/value maps and reads back what it
 * posts through Robolectric's shadow NotificationManager: the channel, title, text, an immutable
 * tap intent, the screen that tap opens and its extras. The later tests follow a message past the
 * notification into the games list, where a friend add-back or an admin message appears as an
 * alert. They also cover the token hand-off, the games list flag that holds notifications back,
 * the share prompt and the stats and credit uploads. Server state is checked by plain HTTP GETs on
 * TestSupport's port, and alerts are found by searching the window's view tree for their text.
 */
package fenvetix.postero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import fenvetix.postero.provider.Provider;
import fenvetix.postero.provider.SettingsDef;
import gameserver.GameServer;

/**
 * Push messages handed to PosteroMessagingService as its host hands them, the games
 * list acting on them, inviting friends to the app, and the background uploads.
 */
@RunWith(RobolectricTestRunner.class)
public class MessagingJobTest {

	/**
	 * Robolectric's application for the current test; every prefs file, resource string and system
	 * service below comes from it.
	 */
	private Context app;
	/**
	 * Its shadow keeps every notification posted by id, so assertions can read them back without a
	 * real status bar.
	 */
	private NotificationManager nm;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// The games list flag is static in Provider and outlives a test, so it is cleared first;
		// while true, turn, invite and start payloads post nothing.
		Provider.setGameListVisible(false);
		TestSupport.useServer(app);
	}

	@Test
	public void eachPayloadPostsItsNotification() {
		// gcm is the title for payloads the service handles generically, the "rejected" and
		// unknown "color" rows.
		String turn = app.getString(R.string.your_turn), gcm = "GCM Notification";
		// one service takes them all, as its host keeps it; a nudge words only its own message
		PosteroMessagingService service = service();
		// payload | notification id, title, text | screen the tap opens, its extras (null: none), "-": no notification
		Object[][] rows = {
				{kv("ot", "1", "g", "12", "tp", "Vega"), 1, turn, "Vega has taken a turn", HandleTurnActivity.class, kv("gameID", 12, "turnPlayer", "Vega", "downloadTurn", true)},
				{kv("ot", "1", "g", "12", "tp", "Vega", "sg", "1"), 1, turn, "Vega has taken a turn", HandleStartGameActivity.class, kv("gameID", 12, "turnPlayer", "Vega", "downloadTurn", true)},
				{kv("ng", "1", "g", "13", "fp", "Vega", "ndg", "1"), 1, app.getString(R.string.game_invite), "Nudge! Vega has invited you to a game", HandleGameInviteActivity2.class, kv("gameID", 13, "newGame", true)},
				{kv("ng", "1", "g", "13", "fp", "Vega"), 1, app.getString(R.string.game_invite), "Vega has invited you to a game", HandleGameInviteActivity2.class, kv("gameID", 13, "newGame", true)},
				{kv("startGame", "1", "g", "14"), 1, turn, app.getString(R.string.your_turn_start), HandleStartGameActivity.class, kv("gameID", 14)},
				{kv("oof", "1", "nf", "Vega", "af", "0", "id", "5"), 2, app.getString(R.string.new_friend), "Vega added you as a friend", MultiplayerGamesActivity.class, kv("newFriend", "Vega", "alreadyFriend", false, "newFriendID", 5)},
				{kv("msg", "1", "ID", "9", "notify", "true", "sMsg", "Server down at noon"), 1, app.getString(R.string.message_from_admin), "Server down at noon", Startup.class, null},
				{kv("rejected", "1"), 1, gcm, app.getString(R.string.game_invite_rejected), SelectGameActivity.class, null},
				{kv("color", "red"), 1, gcm, "Received: {color=red}", SelectGameActivity.class, null},
				{kv("regCheck", "1"), "-"},
				{kv("msg", "1", "ID", "10", "notify", "false"), "-"}};
		for (Object[] row : rows) {
			// Each row starts from an empty manager, so a "-" row proves it posted nothing and id
			// 1, shared by most rows, cannot pass on an earlier row's notification.
			nm.cancelAll();
			service.onMessageReceived(message(row[0]));
			// The payload map's text labels every assertion, so a failure names its row.
			String what = row[0].toString();
			if (row[1].equals("-")) {
				assertTrue(what, shadowOf(nm).getAllNotifications().isEmpty());
				continue;
			}
			// Friend messages use id 2, the rest id 1; the id column says where the row's
			// notification must be.
			Notification n = shadowOf(nm).getNotification((Integer) row[1]);
			assertNotNull(what, n);
			assertEquals(what, "postero", n.getChannelId());
			assertEquals(what, row[2], n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
			assertEquals(what, row[3], n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
			// The tap intent must carry FLAG_IMMUTABLE; any other flag set does not matter to the
			// check.
			assertTrue(what, (shadowOf(n.contentIntent).getFlags() & PendingIntent.FLAG_IMMUTABLE) != 0);
			Intent tap = shadowOf(n.contentIntent).getSavedIntent();
			assertEquals(what, ((Class<?>) row[4]).getName(), tap.getComponent().getClassName());
			Map<?, ?> extras = (Map<?, ?>) row[5];
			// Counting extras first makes a key the row does not list fail too; a null row and a
			// null bundle both count as zero.
			assertEquals(what, extras == null ? 0 : extras.size(), tap.getExtras() == null ? 0 : tap.getExtras().size());
			if (extras != null) {
				// Values compare with equals, so types must match: payload string "12" must arrive
				// as Integer 12 and "af"="0" as Boolean false.
				for (Map.Entry<?, ?> e : extras.entrySet()) assertEquals(what + e.getKey(), e.getValue(), tap.getExtras().get((String) e.getKey()));
			}
		}
		// The "postero" channel must exist once anything has been posted on it.
		assertNotNull(nm.getNotificationChannel("postero"));
		// the admin message waits for the games list, which fetches it by this id
		assertEquals(10, app.getSharedPreferences("PosteroPrefs", 0).getInt("PREFS_ADMIN_MESSAGE_ID", 0));
	}

	@Test
	public void payloadWithoutGameIdPostsNothing() {
		for (String kind : new String[]{"ot", "ng", "startGame"}) {
			// Every other field a kind reads is present, so only the missing "g" separates this
			// from a good payload.
			Map<String, String> data = kv(kind, "1", "tp", "Vega", "fp", "Vega");
			// The game id parse throws out of onMessageReceived; a new service per kind keeps one
			// failure from touching the next.
			assertThrows(kind, NumberFormatException.class, () -> service().onMessageReceived(message(data)));
			// The throw comes before posting, so the manager must still be empty for every kind.
			assertTrue(kind, shadowOf(nm).getAllNotifications().isEmpty());
		}
	}

	@Test
	public void newTokenIsStoredAndSentToServer() throws Exception {
		// registerPlayer returns the server's player id, used for the lookup below.
		int me = TestSupport.registerPlayer(app, "Nova", true);
		service().onNewToken("token-16");
		// The token is stored before onNewToken returns; only the server update is awaited.
		assertEquals("token-16", app.getSharedPreferences("Startup", 0).getString("registration_id", null));
		// fetch gives "" on any error, so a slow or failed request just lets waitFor poll again.
		TestSupport.waitFor(() -> fetch("api/player/" + me).contains("\"registrationID\":\"token-16\""));
	}

	@Test
	public void turnInviteAndStartMessagesPostNothingWhileGamesListVisible() throws Exception {
		TestSupport.registerPlayer(app, "Nova", true);
		// setup() runs create, start and resume, and resuming is what sets the flag checked next.
		ActivityController<MultiplayerGamesActivity> games = Robolectric.buildActivity(MultiplayerGamesActivity.class).setup();
		assertTrue(Provider.gameListVisible);
		PosteroMessagingService service = service();
		for (String kind : new String[]{"ot", "ng", "startGame"}) {
			// One map carries g, tp and fp so each kind finds the fields it reads.
			service.onMessageReceived(message(kv(kind, "1", "g", "12", "tp", "Vega", "fp", "Vega")));
			assertTrue(kind, shadowOf(nm).getAllNotifications().isEmpty());
		}
		// a friend message keeps its own notification
		service.onMessageReceived(message(kv("oof", "1", "nf", "Vega", "af", "1", "id", "5")));
		// The friend notification is not held back by the games list flag.
		assertNotNull(shadowOf(nm).getNotification(PosteroMessagingService.NOTIFICATION_ID_FRIEND));
		// Pausing clears the flag, so the same turn payload now posts and its tap opens the turn
		// screen.
		games.pause();
		assertFalse(Provider.gameListVisible);
		service.onMessageReceived(message(kv("ot", "1", "g", "12", "tp", "Vega")));
		Intent tap = shadowOf(shadowOf(nm).getNotification(PosteroMessagingService.NOTIFICATION_ID).contentIntent).getSavedIntent();
		assertEquals(HandleTurnActivity.class.getName(), tap.getComponent().getClassName());
	}

	@Test
	public void friendMessageOpensGamesListThatAddsThemBack() throws Exception {
		int vega = TestSupport.registerPlayer(app, "Vega", true);
		int me = TestSupport.registerPlayer(app, "Nova", true);
		// The payload carries Vega's real server id, so the add-back request names a player the
		// server knows.
		service().onMessageReceived(message(kv("oof", "1", "nf", "Vega", "af", "0", "id", String.valueOf(vega))));
		Intent tap = shadowOf(shadowOf(nm).getNotification(PosteroMessagingService.NOTIFICATION_ID_FRIEND).contentIntent).getSavedIntent();
		// The games list is started with the notification's own intent, as a tap would start it.
		MultiplayerGamesActivity games = Robolectric.buildActivity(MultiplayerGamesActivity.class, tap).setup().get();
		View alert = alertShowing(games, "Vega added you as a friend. Add them back?");
		alert.findViewById(R.id.btnPositive).performClick();
		// Advances the main looper two seconds so work the click posts with a delay runs.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		// The server's friend list for this player is polled until it names Vega.
		TestSupport.waitFor(() -> fetch("api/friends?playerid=" + me).contains("\"Vega\""));
	}

	@Test
	public void adminMessageIsFetchedAndShownOnGamesList() throws Exception {
		TestSupport.registerPlayer(app, "Nova", true);
		// the operators' post goes to a server of this test's own, which the app is then pointed at
		GameServer own = GameServer.start(0);
		try {
			// The returned id is what the push payload carries, so the app must fetch the message
			// by it.
			int id = own.postAdminMessage("Double credits this weekend", null, null);
			pointAt(own.port());
			// sMsg is only the short text; the alert below shows the server's full text, which
			// proves it was fetched by ID.
			service().onMessageReceived(message(kv("msg", "1", "ID", String.valueOf(id), "notify", "true", "sMsg", "Double credits")));
			Intent tap = shadowOf(shadowOf(nm).getNotification(PosteroMessagingService.NOTIFICATION_ID).contentIntent).getSavedIntent();
			assertEquals(Startup.class.getName(), tap.getComponent().getClassName());
			MultiplayerGamesActivity games = Robolectric.buildActivity(MultiplayerGamesActivity.class).setup().get();
			alertShowing(games, "Double credits this weekend");
		} finally {
			// Stopping in finally frees the server's port even when an assertion fails.
			own.stop();
		}
	}

	@Test
	public void shareButtonAndPromptInviteFriends() throws Exception {
		TestSupport.registerPlayer(app, "Nova", true);
		// Without this the walkthrough's alerts would show on the games list instead of the share
		// prompt.
		walkthroughDone();
		ActivityController<MultiplayerGamesActivity> c = Robolectric.buildActivity(MultiplayerGamesActivity.class).setup();
		MultiplayerGamesActivity games = c.get();
		// the prompt comes now and then (one resume in five) until the app has been shared
		for (int i = 0; i < 60 && find(games.getWindow().getDecorView(), app.getString(R.string.please_share_alpha)) == null; i++) {
			// A fresh pause and resume is another chance for the prompt; at one chance in five,
			// sixty resumes all miss with odds 0.8^60, about 0.0000015.
			c.pause().resume();
			// Lets what the resume posted show before the next search.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
		alertShowing(games, app.getString(R.string.please_share_alpha)).findViewById(R.id.btnPositive).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		// The invite is started for a result and identified by its action.
		Intent invite = shadowOf(games).getNextStartedActivityForResult().intent;
		assertEquals("com.google.android.gms.appinvite.ACTION_APP_INVITE", invite.getAction());
		// A canceled invite gives the failure toast and leaves the shared flag false, so the
		// prompt may come back.
		shadowOf(games).receiveResult(invite, Activity.RESULT_CANCELED, null);
		assertToast(app.getString(R.string.invitation_failed));
		assertFalse(Provider.getAppSharedAlpha(app));

		// The games list button starts the same invite without waiting for the prompt.
		games.findViewById(R.id.btnTestFindPlayers).performClick();
		invite = shadowOf(games).getNextStartedActivityForResult().intent;
		// The deep link names the sender by call sign in its from parameter.
		assertEquals("http://game-server.example/invite?from=Nova", invite.getExtras().get("com.google.android.gms.appinvite.DEEP_LINK").toString());
		// An OK result with invitation ids is what sets the shared flag.
		shadowOf(games).receiveResult(invite, Activity.RESULT_OK,
				new Intent().putExtra("com.google.android.gms.appinvite.RESULT_INVITATION_IDS", new String[]{"inv-1"}));
		assertToast(app.getString(R.string.invitation_sent));
		assertTrue(Provider.getAppSharedAlpha(app));
	}

	@Test
	public void statsUploadShowsUnlockAndScoreGoesUpOnSignIn() throws Exception {
		int me = TestSupport.registerPlayer(app, "Nova", true);
		walkthroughDone();
		// a game won while signed out, as the games list logs it
		Provider.logAddPlayerXP(app, 600);
		Provider.setPendingScore(app, 600);
		// The server already shows the XP on the next line, so the upload has finished by the time
		// submitStats2 returns.
		Provider.submitStats2(app, null);
		assertEquals(600, serverGet("api/player/" + me).getInt("xp"));
		MultiplayerGamesActivity games = Robolectric.buildActivity(MultiplayerGamesActivity.class).setup().get();
		// At 600 XP the games list shows an unlock alert; only the start of its text is matched.
		alertShowing(games, "The Carver can now be bought at the rank of");
		// signing in (the games list's client connects on start) hands the pending score to the leaderboard
		TestSupport.waitFor(() -> app.getSharedPreferences("PlayGamesStandIn", 0).getString("leaderboard_" + app.getString(R.string.leaderboard_xp), "").contains("\"score\":600"));
		// The pending score's key is per player id and is removed once handed over, so it is not
		// sent twice.
		assertFalse(app.getSharedPreferences("PosteroPrefs", 0).contains("PendingScore" + me));
	}

	@Test
	public void creditsThatFailedToUploadAreSentWithTheNext() throws Exception {
		int me = TestSupport.registerPlayer(app, "Nova", true);
		int down;
		// The socket binds a free port and closes at the end of the try, leaving a port nothing
		// listens on, so uploads there fail.
		try (ServerSocket s = new ServerSocket(0)) {
			down = s.getLocalPort();
		}
		pointAt(down);
		// This 10-credit upload fails; joinCreditUploads waits for its thread to end.
		Provider.logAddCredits(app, 10);
		joinCreditUploads();
		pointAt(TestSupport.serverPort());
		// Back on the real server, which has not received the failed 10 credits.
		assertEquals(0, serverGet("api/player/" + me).getInt("credits"));
		Provider.logAddCredits(app, 5);
		joinCreditUploads();
		// The next upload carries the failed 10 with the new 5, 10 + 5 = 15.
		assertEquals(15, serverGet("api/player/" + me).getInt("credits"));
		// The per-player unsent count is back to 0; the -1 default tells a missing key from a
		// reset one.
		assertEquals(0, app.getSharedPreferences("PosteroPrefs", 0).getInt("NewCreditsNotUploaded" + me, -1));
	}

	// ---- helpers

	private PosteroMessagingService service() {
		// A new service on every call, with onCreate already run.
		return Robolectric.buildService(PosteroMessagingService.class).create().get();
	}

	@SuppressWarnings("unchecked")
	private static RemoteMessage message(Object data) {
		// setData needs a String map; the unchecked cast lets table rows hold plain Objects.
		return new RemoteMessage.Builder("postero@fcm.example").setData((Map<String, String>) data).build();
	}

	@SuppressWarnings("unchecked")
	private static <V> Map<String, V> kv(Object... pairs) {
		Map<String, V> m = new HashMap<>();
		// Pairs alternate key then value; a repeated key keeps its last value, and values keep
		// their types so the same helper builds payloads and typed expected extras.
		for (int i = 0; i < pairs.length; i += 2) m.put((String) pairs[i], (V) pairs[i + 1]);
		return m;
	}

	private void pointAt(int port) {
		SettingsDef settings = Provider.getSettings(app);
		// The address is saved as host:port, so later requests from the app go to this port.
		settings.serverIP = "127.0.0.1:" + port;
		Provider.saveSettings(app, settings);
	}

	/** Past the walkthrough's last step, so the games list shows no walkthrough alerts. */
	private void walkthroughDone() throws Exception {
		// JSONObject.put returns the same object, so the changed state is saved in one call.
		Provider.savePlayerStateLocal(app, Provider.getPlayerState(app).put("walkthroughProgress", 9));
	}

	private static void joinCreditUploads() throws InterruptedException {
		// Only threads alive at this snapshot are joined; join returns quietly after 10 seconds,
		// leaving the following assertion to fail.
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (t instanceof Provider.SubmitCreditsThread) t.join(10000);
		}
	}

	/** What the stand-in server answers to a GET of this path ("" on failure). */
	private static String fetch(String path) {
		try (InputStream in = new URL("http://127.0.0.1:" + TestSupport.serverPort() + "/" + path).openStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		} catch (Exception e) {
			return "";
		}
	}

	private static JSONObject serverGet(String path) throws Exception {
		// A failed fetch gives "", which JSONObject rejects, so a failed GET fails the test
		// instead of reading as zero.
		return new JSONObject(fetch(path));
	}

	/** The alert (PosteroAlertBuilder's dialog) whose message holds this text, once it shows. */
	private static View alertShowing(Activity a, String text) {
		// The one-slot array lets the lambda keep the match it finds.
		View[] found = new View[1];
		TestSupport.waitFor(() -> (found[0] = find(a.getWindow().getDecorView(), text)) != null);
		View v = found[0];
		while (v.findViewById(R.id.btnPositive) == null) v = (View) v.getParent();
		return v;
	}

	private static View find(View v, String text) {
		// Matches by contains, depth first, so the first match in child order wins.
		if (v instanceof TextView && ((TextView) v).getText().toString().contains(text)) return v;
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View f = find(((ViewGroup) v).getChildAt(i), text);
				if (f != null) return f;
			}
		}
		return null;
	}

	private static void assertToast(String text) {
		// Only the latest toast is read, through the text view inside its custom view.
		TextView t = ShadowToast.getLatestToast().getView().findViewById(R.id.text);
		assertEquals(text, t.getText().toString());
	}
}
