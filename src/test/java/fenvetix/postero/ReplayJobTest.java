package fenvetix.postero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import fenvetix.postero.provider.Level;
import fenvetix.postero.provider.Provider;
import fenvetix.postero.provider.SettingsDef;

/**
 * Community replays and maps, and a replay watched: Deneb plays (skips) the first turn of a game
 * against Mira and saves its replay from the end-of-turn dialog; the replays and maps are listed,
 * shared and used from CommunityReplays, and a replay is watched through LaunchReplayActivity and
 * ViewReplayActivity, whose renderer frames the test drives, then rated.
 */
@RunWith(RobolectricTestRunner.class)
public class ReplayJobTest {

	private final Context app = RuntimeEnvironment.getApplication();
	private JSONObject mira, deneb;
	private final JSONArray seats = new JSONArray();

	@Test
	public void replayFromCommunityWatchedAndRated() throws Exception {
		players();
		int id = recordReplay("Slingshot");

		as(mira);
		CommunityReplays cr = Robolectric.buildActivity(CommunityReplays.class).setup().get();
		ListView top = list(cr, R.id.container, "Slingshot");
		assertEquals("Deneb", text(top, row(top, "Slingshot"), R.id.txtSharedBy));
		ViewReplayActivity v = watch(open(cr, top, row(top, "Slingshot")));
		assertEquals(id, v.getIntent().getIntExtra("replayID", 0));
		RatingView stars = ratingShown(v);
		touch(stars, MotionEvent.ACTION_DOWN, 450);
		touch(stars, MotionEvent.ACTION_MOVE, 350);
		touch(stars, MotionEvent.ACTION_UP, 350);
		positive(v);
		assertTrue(v.isFinishing());
		TestSupport.waitFor(() -> shared(Provider.listReplays(app, 10, "date"), "Slingshot").optInt("rating") == 4);
	}

	/** A second viewing starts from the viewer's rating, and rating again replaces it. */
	@Test
	public void replayRatedAgainKeepsOneRatingPerViewer() throws Exception {
		players();
		int id = recordReplay("Second orbit");
		as(mira);
		Provider.submitReplayRating(app, id, 4);

		ViewReplayActivity v = watch(new Intent(app, LaunchReplayActivity.class).putExtra("replayID", id).putExtra("myReplay", false));
		assertEquals(4, v.getIntent().getIntExtra("userRating", 0));
		RatingView stars = ratingShown(v);
		touch(stars, MotionEvent.ACTION_DOWN, 150);
		touch(stars, MotionEvent.ACTION_UP, 150);
		positive(v);
		TestSupport.waitFor(() -> shared(Provider.listReplays(app, 10, "date"), "Second orbit").optInt("rating") == 2);
	}

	/** The player's own replay plays from the copy stored on saving, and is not offered for rating. */
	@Test
	public void ownReplayPlaysFromStoredCopyUnrated() throws Exception {
		players();
		recordReplay("Close pass");
		CommunityReplays cr = Robolectric.buildActivity(CommunityReplays.class).setup().get();
		// listed once, though the list was first fetched after the upload
		ListView mine = list(cr, R.id.container2, "Close pass");
		assertEquals(1, mine.getAdapter().getCount());
		Intent launch = open(cr, mine, 0);
		assertTrue(launch.getBooleanExtra("myReplay", false));
		// with the server out of reach only the stored copy can be played
		SettingsDef settings = Provider.getSettings(app);
		settings.serverIP = "127.0.0.1:1";
		Provider.saveSettings(app, settings);

		ViewReplayActivity v = watch(launch);
		assertEquals(0, v.getIntent().getIntExtra("replayID", -1));
		assertTrue(v.isFinishing());
		assertNull(shown(v, R.id.ratingsParent));
	}

	@Test
	public void communityReplaysAndMapsListedSharedAndUsed() throws Exception {
		players();
		as(mira);
		Provider.submitMap(app, level(R.xml.level2), "Asteroid belt", true, 0);
		as(deneb);
		Provider.submitMap(app, level(R.xml.level1), "Nebula run", true, 0);
		Provider.submitMap(app, level(R.xml.level3), "Twin moons", false, 0);
		int belt = shared(Provider.listMaps(app, 10, "date"), "Asteroid belt").getInt("id");
		Provider.submitMapRating(app, belt, 5);
		int longShot = recordReplay("Long shot");
		// rated, so they are among the ten best rated the server lists
		as(mira);
		Provider.submitMapRating(app, shared(Provider.listMaps(app, 10, "date"), "Nebula run").getInt("id"), 3);
		Provider.submitReplayRating(app, longShot, 5);
		as(deneb);
		JSONObject details = new JSONObject().put("caption", "Second look").put("minVersion", 1);
		Provider.submitReplay(app, details, Provider.GetFinalGameState(app), new JSONObject(Provider.GetLastGameState(app)), Provider.GetLastGameLevelDef(app),
				Provider.GetLastReplay(app), seats, false);

		CommunityReplays cr = Robolectric.buildActivity(CommunityReplays.class).setup().get();
		assertEquals(-1, row(list(cr, R.id.container, "Long shot"), "Second look"));
		ListView myReplays = list(cr, R.id.container2, "Long shot", "Second look");
		assertEquals(2, myReplays.getAdapter().getCount());
		ListView topMaps = list(cr, R.id.container3, "Asteroid belt", "Nebula run");
		assertTrue(row(topMaps, "Asteroid belt") < row(topMaps, "Nebula run"));
		assertEquals("Mira", text(topMaps, row(topMaps, "Asteroid belt"), R.id.txtSharedBy));
		ListView myMaps = list(cr, R.id.container4, "Nebula run", "Twin moons");
		assertEquals(2, myMaps.getAdapter().getCount());

		// shared a second after the others, so they come first by date
		long second = System.currentTimeMillis() / 1000;
		TestSupport.waitFor(() -> System.currentTimeMillis() / 1000 > second);
		share(cr, myReplays, row(myReplays, "Second look"));
		share(cr, myMaps, row(myMaps, "Twin moons"));
		TestSupport.waitFor(() -> shared(Provider.listReplays(app, 10, "date"), "Second look") != null && shared(Provider.listMaps(app, 10, "date"), "Twin moons") != null);
		cr.findViewById(R.id.btnViewLatest).performClick();
		assertEquals(0, row(list(cr, R.id.container, "Second look"), "Second look"));
		cr.findViewById(R.id.btnViewLatestMaps).performClick();
		assertEquals(0, row(list(cr, R.id.container3, "Twin moons"), "Twin moons"));

		cr.findViewById(R.id.btnViewTopMaps).performClick();
		ListView again = list(cr, R.id.container3, "Asteroid belt");
		Intent use = open(cr, again, row(again, "Asteroid belt"));
		assertEquals(belt, use.getIntExtra("mapID", 0));
		CreateGameMultiplayerActivity create = Robolectric.buildActivity(CreateGameMultiplayerActivity.class, use).setup().get();
		TestSupport.waitFor(() -> "custom".equals(((TextView) create.findViewById(R.id.txtLevel)).getText().toString()));
	}

	@Test
	public void sharedMapThatCannotBeFetchedIsReportedAndTheBuiltInMapKept() throws Exception {
		TestSupport.registerPlayer(app, "Vega", true);
		Intent use = new Intent(app, CreateGameMultiplayerActivity.class).putExtra("mapID", 424242);
		CreateGameMultiplayerActivity create = Robolectric.buildActivity(CreateGameMultiplayerActivity.class, use).setup().get();
		TestSupport.waitFor(() -> ShadowToast.getLatestToast() != null);
		assertEquals(app.getString(R.string.error), ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.text)).getText().toString());
		assertNotEquals("custom", ((TextView) create.findViewById(R.id.txtLevel)).getText().toString());
	}

	@Test
	public void latestTabsShowTheirListsAfterTheScreenIsRotated() throws Exception {
		TestSupport.registerPlayer(app, "Vega", true);
		Provider.submitMap(app, level(R.xml.level2), "Polar orbit", true, 0);
		CommunityReplays cr = Robolectric.buildActivity(CommunityReplays.class).setup().recreate().get();

		cr.findViewById(R.id.btnViewLatest).performClick();
		cr.findViewById(R.id.btnViewLatestMaps).performClick();
		assertTrue(cr.findViewById(R.id.btnViewLatest).isSelected());
		assertEquals(0, row(list(cr, R.id.container3, "Polar orbit"), "Polar orbit"));
	}

	/** A refresh asked for after a game reaches the maps list too, though the replays list loads first. */
	@Test
	public void refreshReachesMyMapsAfterMyReplays() throws Exception {
		int id = TestSupport.registerPlayer(app, "Vega", true);
		Provider.submitMap(app, level(R.xml.level2), "Polar orbit", true, 0);
		// a copy stored before that map was saved, as on another device
		app.getSharedPreferences("PosteroPrefs", Context.MODE_PRIVATE).edit().putString("PREFS_SAVED_MAPS_" + id, "[]").commit();
		Provider.setForceStatsRefresh();
		Provider.getPlayerReplays(app);
		assertEquals(1, Provider.getPlayerMaps(app).length());
	}

	// ---- the players and their game

	/** Mira and Deneb, one ship each; Deneb, registered last, is the local player and moves first. */
	private void players() throws Exception {
		JSONObject second = seat("Mira");
		mira = Provider.getPlayerState(app);
		seats.put(seat("Deneb")).put(second);
		deneb = Provider.getPlayerState(app);
	}

	private JSONObject seat(String name) throws Exception {
		int id = TestSupport.registerPlayer(app, name, true);
		JSONObject ship = TestSupport.saveShip(app, name + " One");
		return new JSONObject().put("id", id).put("name", name).put("xp", 0).put("accepted", true).put("alive", true).put("ships", new JSONArray().put(ship));
	}

	private void as(JSONObject player) {
		Provider.savePlayerStateLocal(app, player);
		Provider.setForceStatsRefresh();
	}

	private Level level(int xml) {
		return new Level(app.getResources().getXml(xml), app);
	}

	/**
	 * Deneb's first turn of a new game, opened as HandleStartGameActivity opens it, skipped; its
	 * replay saved and shared from the end-of-turn dialog. Returns the replay's id.
	 */
	private int recordReplay(String caption) throws Exception {
		Intent game = new Intent(app, MainActivityTestVersion.class).putExtra("levelDef", level(R.xml.level1).toXMLString(app)).putExtra("gameID", 77)
				.putExtra("multiplayer", true).putExtra("multiplayers", seats.toString());
		MainActivityTestVersion m = Robolectric.buildActivity(MainActivityTestVersion.class, game).setup().get();
		MyGLSurfaceView gl = start(m);
		drive(gl, () -> shown(m, R.id.btnPositive) != null);
		shown(m, R.id.btnPositive).performClick();
		drive(gl, () -> gl.getLastRecording() != null);
		m.findViewById(R.id.btnSkip).performClick();
		drive(gl, () -> shown(m, R.id.btnSaveReplay) != null);
		shown(m, R.id.btnSaveReplay).performClick();
		((EditText) shown(m, R.id.txtCaption)).setText(caption);
		((CheckBox) shown(m, R.id.chkShareReplay)).setChecked(true);
		positive(m);
		TestSupport.waitFor(() -> shared(Provider.listReplays(app, 10, "date"), caption) != null);
		int id = shared(Provider.listReplays(app, 10, "date"), caption).getInt("id");
		// the save ends with the copy kept on the device
		TestSupport.waitFor(() -> app.getSharedPreferences("PosteroPrefs", Context.MODE_PRIVATE).contains("PREFS_REPLAY_MULTIPLAYERS_" + id));
		return id;
	}

	/** The item of a server list with this caption, or null. */
	private static JSONObject shared(JSONArray items, String caption) {
		for (int i = 0; items != null && i < items.length(); i++) {
			if (caption.equals(items.optJSONObject(i).optString("caption"))) return items.optJSONObject(i);
		}
		return null;
	}

	/** The game screen loaded, its surface up and the intro skipped. */
	private MyGLSurfaceView start(GameActivity a) throws Exception {
		View loading = a.findViewById(R.id.txtLoading);
		TestSupport.waitFor(() -> loading.getVisibility() == View.GONE);
		MyGLSurfaceView gl = a.findViewById(R.id.glsurfaceview);
		renderer(gl).onSurfaceCreated(null, null);
		renderer(gl).onSurfaceChanged(null, 800, 480);
		drive(gl, () -> a.findViewById(R.id.btnSkipIntro).getVisibility() == View.VISIBLE);
		a.findViewById(R.id.btnSkipIntro).performClick();
		return gl;
	}

	/** LaunchReplayActivity from its Intent, then the ViewReplayActivity it opens, played to its end. */
	private ViewReplayActivity watch(Intent launch) throws Exception {
		LaunchReplayActivity l = Robolectric.buildActivity(LaunchReplayActivity.class, launch).setup().get();
		ViewReplayActivity v = Robolectric.buildActivity(ViewReplayActivity.class, TestSupport.nextStarted(l)).setup().get();
		assertTrue(l.isFinishing());
		MyGLSurfaceView gl = start(v);
		drive(gl, () -> v.isFinishing() || shown(v, R.id.ratingsParent) != null);
		return v;
	}

	private static MyRenderer renderer(MyGLSurfaceView gl) throws Exception {
		java.lang.reflect.Field f = MyGLSurfaceView.class.getDeclaredField("_renderer");
		f.setAccessible(true);
		return (MyRenderer) f.get(gl);
	}

	/** Frames as the GL thread draws them, with the surface's queued events run, until the condition holds (at most 300). */
	private static void drive(MyGLSurfaceView gl, BooleanSupplier until) throws Exception {
		MyRenderer r = renderer(gl);
		for (int i = 0; i < 300 && !until.getAsBoolean(); i++) {
			Thread.sleep(20);
			r.onDrawFrame(null);
			CountDownLatch done = new CountDownLatch(1);
			gl.queueEvent(done::countDown);
			assertTrue(done.await(5, TimeUnit.SECONDS));
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		}
		assertTrue("frames ran out", until.getAsBoolean());
	}

	// ---- the screens' views

	/** The list in this container once it shows a row of each caption. */
	private static ListView list(Activity a, int container, String... captions) {
		shadowOf(Looper.getMainLooper()).idle();
		ListView lv = (ListView) a.findViewById(container).findViewById(android.R.id.list);
		TestSupport.waitFor(() -> {
			for (String c : captions) if (row(lv, c) < 0) return false;
			return true;
		});
		return lv;
	}

	/** The row showing this caption, or -1. */
	private static int row(ListView lv, String caption) {
		for (int i = 0; lv.getAdapter() != null && i < lv.getAdapter().getCount(); i++) {
			if (caption.equals(text(lv, i, R.id.txtName))) return i;
		}
		return -1;
	}

	private static String text(ListView lv, int row, int id) {
		return ((TextView) lv.getAdapter().getView(row, null, lv).findViewById(id)).getText().toString();
	}

	/** Taps a row, then the dialog's use/view button; the screen that button starts. */
	private static Intent open(Activity a, ListView lv, int row) {
		lv.performItemClick(lv.getAdapter().getView(row, null, lv), row, row);
		shown(a, R.id.btnUseMap).performClick();
		return shadowOf(a).getNextStartedActivity();
	}

	private static void share(Activity a, ListView lv, int row) {
		lv.performItemClick(lv.getAdapter().getView(row, null, lv), row, row);
		shown(a, R.id.btnShareMap).performClick();
		positive(a);
	}

	/** The dialog's OK, which acts once its hide animation ends. */
	private static void positive(Activity a) {
		shown(a, R.id.btnPositive).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
	}

	private static RatingView ratingShown(ViewReplayActivity v) {
		RatingView stars = (RatingView) ((ViewGroup) shown(v, R.id.ratingsParent)).getChildAt(0);
		// five stars of 100 px, as laid out on screen
		stars.layout(0, 0, 500, 100);
		return stars;
	}

	private static void touch(View v, int action, float x) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, 50, 0));
	}

	/** The last shown view of this id (the top dialog's), or null. */
	private static View shown(Activity a, int id) {
		View found = null;
		for (View v : all(a.findViewById(R.id.rootView))) {
			if (v.getId() == id && v.isShown()) found = v;
		}
		return found;
	}

	private static List<View> all(View root) {
		List<View> out = new ArrayList<>();
		out.add(root);
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) out.addAll(all(((ViewGroup) root).getChildAt(i)));
		}
		return out;
	}
}
