/*
 * Robolectric tests that register players, feed game results through Provider, then open the
 * community, stats and quick ship view screens and check what they show. Each test runs real
 * activity lifecycles and clicks buttons. It then builds the next screen from the intent the click
 * started, and polls with TestSupport.waitFor because the screens do not show their data at once.
 * The private helpers make ships and results, draw one GL frame on the test thread, and read text
 * or list rows. The rank edges are checked directly against Provider.
 */
package fenvetix.postero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.opengl.GLSurfaceView;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;

import fenvetix.postero.provider.Provider;
import fenvetix.postero.provider.SettingsDef;
import fenvetix.postero.provider.ShipStats;

/**
 * The community hub from the games list, and the stats and leaderboards it opens, against the
 * game-server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class CommunityJobTest {

	/**
	 * Application context passed to every Provider and TestSupport call.
	 */
	private final Context app = RuntimeEnvironment.getApplication();

	@Test
	public void communityShowsPlayerSnippetsAndButtons() throws Exception {
		TestSupport.registerPlayer(app, "Altair", true);
		// more XP than any other ship on the server this month, with one win: still an Ensign
		play(ship("Arrow"), 5000, true);
		// The loop waits until the player stats report the 250 logged credits, so the credit check
		// later does not race the update.
		Provider.logAddCredits(app, 250);
		TestSupport.waitFor(() -> Provider.getPlayerStats(app, true).optInt("credits") == 250);
		GoogleApiClient client = new GoogleApiClient(app, () -> { });
		client.connect();
		// Idling the main looper lets the connection finish before the achievement unlock, which
		// the later 1/ count reads.
		shadowOf(Looper.getMainLooper()).idle();
		Games.Achievements.unlock(client, app.getString(R.string.achievement_first_win));

		// Built through setup, so onCreate, onStart and onResume have all run before any button is
		// clicked.
		MultiplayerGamesActivity games = Robolectric.buildActivity(MultiplayerGamesActivity.class).setup().get();
		Community c = open(games, R.id.btnStats, Community.class);
		TestSupport.waitFor(() -> "Altair".equals(text(c, R.id.txtPlayerName)));
		assertEquals("Ensign", text(c, R.id.txtRank));
		assertEquals("5000", text(c, R.id.txtXP));
		assertEquals("250", text(c, R.id.txtCredits));
		// The icon check compares the resource id that Robolectric's shadow recorded when the
		// drawable was created.
		assertEquals(R.drawable.profile_default, shadowOf(((android.widget.ImageView) c.findViewById(R.id.ivPlayerIcon)).getDrawable()).getCreatedFromResId());
		// Only the unlocked count is fixed. The total after the slash depends on how many
		// achievements are defined.
		assertTrue(text(c, R.id.txtAchievementsCount).startsWith("1/"));

		// the month's and the week's top ship, and the month's most destructive
		ViewFlipper vf = c.findViewById(R.id.vfSnippetParent);
		// Polls until all three snippet cards have been added before any of them is read.
		TestSupport.waitFor(() -> vf.getChildCount() == 3);
		assertEquals(app.getString(R.string.snippet_top_ship_month), ((TextView) vf.getChildAt(0).findViewById(R.id.txtTitle)).getText().toString());
		assertEquals("Arrow (Altair)", ((TextView) vf.getChildAt(0).findViewById(R.id.txtName)).getText().toString());
		// Card 1 is checked for its value only, which matches the XP of the single game played.
		assertEquals("5000 XP", ((TextView) vf.getChildAt(1).findViewById(R.id.txtValue)).getText().toString());
		assertEquals(app.getString(R.string.snippet_most_destroyed_month), ((TextView) vf.getChildAt(2).findViewById(R.id.txtTitle)).getText().toString());
		// the window shown, the flipper turns to the next card, whose ship shows once the old card is out
		vf.dispatchWindowVisibilityChanged(View.VISIBLE);
		// Moving the main looper clock on by seven seconds is expected to flip exactly once, from
		// card 0 to card 1.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
		assertEquals(1, vf.getDisplayedChild());
		// Finishing the out animation by hand lets the new card add its ship view, which is
		// checked next.
		end(vf.getOutAnimation());
		ViewGroup card = vf.getCurrentView().findViewById(R.id.llImageContainer);
		assertEquals(1, card.getChildCount());
		// Draws one frame of that ship view to make sure rendering does not throw.
		draw((GLSurfaceView) card.getChildAt(0));

		// Each call clicks one button and returns the class of the activity it launched. The order
		// does not matter, because each call reads the next started intent right after its own
		// click.
		assertEquals(CommunityReplays.class, started(c, R.id.btnReplays));
		assertEquals(Stats.class, started(c, R.id.btnStatsLeaderboards));
		assertEquals(SpacePort.class, started(c, R.id.btnPort));
		assertEquals(MultiplayerGamesActivity.class, started(c, R.id.btnPlay));
		c.findViewById(R.id.btnForum).performClick();
		// The forum button starts an intent whose data is the forum_url string.
		assertEquals(app.getString(R.string.forum_url), shadowOf(c).getNextStartedActivity().getDataString());
		c.findViewById(R.id.btnViewAchievements).performClick();
		// The achievements screen is started for a result, so its intent is taken from the
		// for-result queue, not the plain one.
		assertEquals("com.google.android.gms.games.VIEW_ACHIEVEMENTS", shadowOf(c).getNextStartedActivityForResult().intent.getAction());
	}

	@Test
	public void statsShowOwnPeriodsTopPlayersAndTopShips() throws Exception {
		TestSupport.registerPlayer(app, "Pollux", true);
		play(ship("Lance"), 300, true);
		// The second registration replaces the first as the local player, as the name checked
		// below shows. The first player played a 300 XP win and this one a 120 XP loss.
		TestSupport.registerPlayer(app, "Castor", true);
		int quill = ship("Quill");
		play(quill, 120, false);

		Community c = Robolectric.buildActivity(Community.class).setup().get();
		Stats s = open(c, R.id.btnStatsLeaderboards, Stats.class);
		TestSupport.waitFor(() -> "Castor".equals(text(s, R.id.txtPlayerName)));
		// The single game, a loss, gives 0 wins at 0.0% and 1 loss. play always logs 2 ships
		// destroyed.
		assertEquals("1", text(s, R.id.txtCaps));
		assertEquals("0 (0.0%)", text(s, R.id.txtWins));
		assertEquals("1", text(s, R.id.txtLosses));
		assertEquals("2", text(s, R.id.txtShipsDestroyed));

		// everyone on the server, most XP first; then by wins
		ListView players = s.findViewById(R.id.container).findViewById(android.R.id.list);
		TestSupport.waitFor(() -> row(players, "Pollux") >= 0 && row(players, "Castor") >= 0);
		// 300 XP against 120 puts the first player's row above the second.
		assertTrue(row(players, "Pollux") < row(players, "Castor"));
		assertEquals("120 XP", value(players, row(players, "Castor")));
		((Spinner) s.findViewById(R.id.container).findViewById(R.id.spOrderMode)).setSelection(3);
		// After selecting index 3, the wait holds until the first player's value column reads its
		// single win.
		TestSupport.waitFor(() -> row(players, "Pollux") >= 0 && "1".equals(value(players, row(players, "Pollux"))));
		assertTrue(row(players, "Pollux") < row(players, "Castor"));

		ListView ships = s.findViewById(R.id.container2).findViewById(android.R.id.list);
		TestSupport.waitFor(() -> row(ships, "Quill (Castor)") >= 0);
		int at = row(ships, "Quill (Castor)");
		// performItemClick needs a row view, so the adapter builds one. The click starts the quick
		// viewer with the ship as a JSON extra.
		ships.performItemClick(ships.getAdapter().getView(at, null, ships), at, at);
		Intent quick = shadowOf(s).getNextStartedActivity();
		assertEquals(quill, new JSONObject(quick.getStringExtra("ship")).getInt("ID"));
		// The captured intent is fed to a real activity to show that the extra alone is enough to
		// display the ship.
		ShipViewQuick3D view = Robolectric.buildActivity(ShipViewQuick3D.class, quick).setup().get();
		assertEquals("Quill (Castor)", text(view, R.id.txtShipName));
		draw((GLSurfaceView) ((ViewGroup) view.findViewById(R.id.llPreview)).getChildAt(0));

		// a game ends while the screen is open: today's figures hold it
		play(quill, 30, true);
		((Spinner) s.findViewById(R.id.spPlayerPeriod)).setSelection(4);
		// Period index 4 is expected to hold this game: 120 XP from the loss plus 30 from the new
		// win makes 150, and 1 win of 2 games shows 50.0%.
		TestSupport.waitFor(() -> "150".equals(text(s, R.id.txtXP)));
		assertEquals("1 (50.0%)", text(s, R.id.txtWins));
	}

	/** A period the server gives no figures for shows zeros, not the figures shown before. */
	@Test
	public void statsPeriodWithNoDataShowsZeros() throws Exception {
		TestSupport.registerPlayer(app, "Spica", true);
		play(ship("Wren"), 40, true);
		Stats s = Robolectric.buildActivity(Stats.class).setup().get();
		// Waits for the first figures, one win of one game, so that the zeros checked later are a
		// real change.
		TestSupport.waitFor(() -> "1 (100.0%)".equals(text(s, R.id.txtWins)));
		SettingsDef settings = Provider.getSettings(app);
		// Pointing the server at port 1 on the loopback address makes later requests fail to
		// connect, so the next period gets no figures.
		settings.serverIP = "127.0.0.1:1";
		Provider.saveSettings(app, settings);

		((Spinner) s.findViewById(R.id.spPlayerPeriod)).setSelection(3);
		TestSupport.waitFor(() -> "0".equals(text(s, R.id.txtWins)));
		assertEquals("0", text(s, R.id.txtXP));
		assertEquals("0", text(s, R.id.txtCaps));
		assertEquals("0", text(s, R.id.txtShipsDestroyed));
		// Accuracy shows a dash instead of a zero for the empty period.
		assertEquals("-", text(s, R.id.txtAccuracy));
		// The player name is not cleared along with the figures.
		assertEquals("Spica", text(s, R.id.txtPlayerName));
	}

	/** A rank needs both its XP and its wins; ranks.xml's first and last edges. */
	@Test
	public void rankFollowsXPAndWinsAtItsEdges() throws Exception {
		// 99 XP stays Cadet even with 5 wins, while 100 XP with 1 win reaches Ensign.
		assertEquals("Cadet", rank(99, 5));
		assertEquals("Ensign", rank(100, 1));
		// At the XP threshold but with no wins, the rank stays Cadet.
		assertEquals("Cadet", rank(100, 0));
		// With 9000 XP, 59 wins is one short of Admiral and 60 reaches it.
		assertEquals("Rear Admiral", rank(9000, 59));
		assertEquals("Admiral", rank(9000, 60));
		// Past the top rank, the next rank is still reported as Admiral.
		assertEquals("Admiral", Provider.getNextPlayerRank(app, new JSONObject().put("xp", 20000).put("wins", 200)).name);
	}

	private String rank(int xp, int wins) throws Exception {
		return Provider.getPlayerRank(app, new JSONObject().put("xp", xp).put("wins", wins)).name;
	}

	/** A game of the local player's ship reported as a game's end reports it: XP, a result and two ships destroyed. */
	private void play(int shipID, int xp, boolean win) {
		ShipStats s = new ShipStats(shipID, 1);
		s._xp = xp;
		s._wins = win ? 1 : 0;
		s._losses = win ? 0 : 1;
		s._shipsDestroyed = 2;
		// XP is logged for the player apart from the ship's stats, so the player and the ship
		// figures both rise by the same amount.
		Provider.logAddPlayerXP(app, xp);
		ArrayList<ShipStats> played = new ArrayList<>();
		played.add(s);
		Provider.submitStats2(app, played);
	}

	/** A ship of the stand-in's first base, saved for the local player as EditPlayerShip saves a new one. */
	private int ship(String name) throws Exception {
		// Returns the ID of the saved ship, which the quick view intent is checked against.
		return TestSupport.saveShip(app, name).getInt("ID");
	}

	/** Runs an animation to its end, as drawing the view would. */
	private static void end(Animation a) {
		Transformation t = new Transformation();
		long now = AnimationUtils.currentAnimationTimeMillis();
		// The first call starts the animation at now. The second comes one millisecond past the
		// duration hint, so the animation ends and its end listener fires.
		a.getTransformation(now, t);
		a.getTransformation(now + a.computeDurationHint() + 1, t);
	}

	/** One frame of a ship viewer, as its GL thread draws it. */
	private static void draw(GLSurfaceView v) throws Exception {
		// The renderer is read by reflection from a field named _renderer on the view's own class.
		// A view without that field makes this throw.
		java.lang.reflect.Field f = v.getClass().getDeclaredField("_renderer");
		f.setAccessible(true);
		GLSurfaceView.Renderer r = (GLSurfaceView.Renderer) f.get(v);
		// Called in the order a GL thread would use: surface created, a 400 by 300 size, then one
		// frame. The GL10 arguments are null.
		r.onSurfaceCreated(null, null);
		r.onSurfaceChanged(null, 400, 300);
		r.onDrawFrame(null);
	}

	private static <T extends Activity> T open(Activity from, int button, Class<T> screen) {
		from.findViewById(button).performClick();
		// Clicks the button, then builds the target activity from the intent the click started,
		// since Robolectric does not launch it by itself.
		return Robolectric.buildActivity(screen, shadowOf(from).getNextStartedActivity()).setup().get();
	}

	private static Class<?> started(Activity a, int button) throws Exception {
		a.findViewById(button).performClick();
		return Class.forName(shadowOf(a).getNextStartedActivity().getComponent().getClassName());
	}

	private static int row(ListView lv, String name) {
		// Returns the first row whose name matches, or -1 while the adapter is missing or has no
		// such row. Each row view is built fresh, with no view to recycle.
		for (int i = 0; lv.getAdapter() != null && i < lv.getAdapter().getCount(); i++) {
			if (name.equals(((TextView) lv.getAdapter().getView(i, null, lv).findViewById(R.id.txtName)).getText().toString())) return i;
		}
		return -1;
	}

	private static String value(ListView lv, int row) {
		return ((TextView) lv.getAdapter().getView(row, null, lv).findViewById(R.id.txtValue)).getText().toString();
	}

	private static String text(Activity a, int id) {
		// Expects the id to be a TextView in the activity. A missing view throws.
		return ((TextView) a.findViewById(id)).getText().toString();
	}
}
