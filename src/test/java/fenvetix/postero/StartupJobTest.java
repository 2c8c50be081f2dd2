/*
 * Runs a new player's whole first start end to end, printing each screen's visible texts as it
 * goes. launch drives Startup by hand, with its starfield frames drawn through reflection, until
 * Launch shows; it then clicks Launch and builds the MultiplayerEntry that Startup starts. The
 * test registers a call sign, picks the first ship with WalkthroughTutorialTest.pickShip, feeds
 * SpacePort's result back to the entry screen and checks the tutorial that follows. It then marks
 * the walkthrough finished in the local player state and launches again, which must go straight to
 * MultiplayerGamesActivity.
 */
package fenvetix.postero;

import static fenvetix.postero.TestSupport.nextStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import fenvetix.postero.provider.Provider;

/**
 * The program's start as a new player goes, against the game-server stand-in: Startup, Launch,
 * MultiplayerEntry, sign-in, a call sign registered, the walkthrough's first step (the starting ship
 * picked in the space port for the first tutorial); then, the walkthrough done, the same player
 * starts again and reaches the games list. Each screen reached is printed with the texts it shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartupJobTest {

	@Test
	public void newPlayerRegistersThenReachesGamesList() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		// Points the app at the local GameServer and clears any player left in Provider's static
		// state, so the run starts as a new player.
		TestSupport.useServer(app);
		System.out.println("-- game-server stand-in at " + Provider.getSettings(app).serverIP);

		MultiplayerEntry entry = launch();
		// The registration panel shows only after sign-in completes on the looper.
		TestSupport.waitFor(() -> entry.findViewById(R.id.rlRegister).getVisibility() == View.VISIBLE);
		show(entry);
		((EditText) entry.findViewById(R.id.txtCallsign)).setText("Nova");
		entry.findViewById(R.id.btnRegister).performClick();
		// A newly registered player has not begun the walkthrough, so the entry screen's next
		// screen is SpacePort.
		Intent walkthrough = nextStarted(entry);
		assertEquals(SpacePort.class.getName(), walkthrough.getComponent().getClassName());
		JSONObject player = Provider.getPlayerState(app);
		assertEquals("Nova", player.getString("callSign"));
		// the push token Startup stored went to the server with the registration
		assertEquals(app.getSharedPreferences("Startup", 0).getString("registration_id", null), player.getString("registrationID"));
		// The avatar upload finishes on its own thread after the screen change, so the test polls
		// Provider's flag.
		TestSupport.waitFor(() -> Provider.getProfileImageUploaded(app));
		System.out.println("-- registered \"Nova\" as player " + Provider.getPlayerID(app) + ", push token and avatar sent");
		// the walkthrough's first step: the starting ship, picked in the port and handed back, flies the first tutorial
		SpacePort port = WalkthroughTutorialTest.pickShip(walkthrough);
		show(port);
		// receiveResult hands SpacePort's result code and intent to the entry screen as if the
		// port had returned; the entry then starts the tutorial with the picked ship.
		shadowOf(entry).receiveResult(walkthrough, shadowOf(port).getResultCode(), shadowOf(port).getResultIntent());
		Intent tutorial = nextStarted(entry);
		assertEquals(TutorialGameActivity.class.getName(), tutorial.getComponent().getClassName());
		// offlineShips is JSON text for a list of fleets, each a list of ships; element [0][0] is
		// the single picked ship.
		assertEquals("Training Vessel", new JSONArray(tutorial.getStringExtra("offlineShips")).getJSONArray(0).getJSONObject(0).getString("BaseName"));
		System.out.println("-- picked the starting Training Vessel; the first tutorial starts");

		// the walkthrough's last tutorial marks it done, as TutorialGameActivity does
		Provider.savePlayerStateLocal(app, player.put("walkthroughProgress", 4).put("walkthroughSubProgress", 30));
		System.out.println("-- walkthrough done; the player starts the app again");
		// With progress 4 and sub-progress 30 stored, the second launch must skip SpacePort and
		// open the games list.
		MultiplayerEntry again = launch();
		Intent games = nextStarted(again);
		show(again);
		assertEquals(MultiplayerGamesActivity.class.getName(), games.getComponent().getClassName());
		// The entry screen finishes after handing over to the games list, so it is not left under
		// it.
		assertTrue(again.isFinishing());
		// The games list is built from the started intent only so its texts can be printed.
		show(Robolectric.buildActivity(MultiplayerGamesActivity.class, games).setup().get());
	}

	/** Startup until its Launch button shows, then Launch, then MultiplayerEntry as it opens. */
	static MultiplayerEntry launch() {
		Startup startup = Robolectric.buildActivity(Startup.class).setup().get();
		// The GL view is the first child of llGLParent; no GL thread draws it here, so frames are
		// driven by hand before waiting.
		drawStarfield((TestGL) ((ViewGroup) startup.findViewById(R.id.llGLParent)).getChildAt(0));
		View btnLaunch = startup.findViewById(R.id.btnLaunch);
		// Launch only becomes visible after Startup's start-up work posts back to the looper.
		TestSupport.waitFor(() -> btnLaunch.getVisibility() == View.VISIBLE);
		show(startup);
		btnLaunch.performClick();
		// Launch must start MultiplayerEntry and finish Startup; the entry is then built from that
		// same intent, so its extras carry over.
		Intent next = shadowOf(startup).getNextStartedActivity();
		assertEquals(MultiplayerEntry.class.getName(), next.getComponent().getClassName());
		assertTrue(startup.isFinishing());
		return Robolectric.buildActivity(MultiplayerEntry.class, next).setup().get();
	}

	/** Frames of the starfield behind Startup, driven as TestGL's GL thread would. */
	private static void drawStarfield(TestGL gl) {
		// _renderer is private in TestGL, so it is read by reflection. It then gets the calls a GL
		// thread would make: surface created, sized to 1280 by 720, then 60 frames.
		try {
			java.lang.reflect.Field f = TestGL.class.getDeclaredField("_renderer");
			f.setAccessible(true);
			TestRenderer r = (TestRenderer) f.get(gl);
			r.onSurfaceCreated(null, null);
			r.onSurfaceChanged(null, 1280, 720);
			for (int i = 0; i < 60; i++) r.onDrawFrame(null);
		} catch (ReflectiveOperationException e) {
			// Wraps the checked reflective exception so callers need no throws clause.
			throw new IllegalStateException(e);
		}
	}

	// kept for the other job tests that call it from here
	/** Prints the screen's name and the texts it shows. */
	static void show(Activity a) {
		// Idles the main looper first, so texts set by posted work are included in the printout.
		shadowOf(Looper.getMainLooper()).idle();
		List<String> texts = new ArrayList<>();
		collect(a.getWindow().getDecorView(), texts);
		System.out.println("== " + a.getClass().getSimpleName() + ": " + String.join(" | ", texts));
	}

	/**
	 * Depth-first walk in child order that skips a view that is not VISIBLE along with its whole
	 * subtree. An empty TextView with a hint contributes the hint, and texts that are blank after
	 * trimming are dropped.
	 */
	private static void collect(View v, List<String> texts) {
		if (v.getVisibility() != View.VISIBLE) return;
		if (v instanceof TextView) {
			CharSequence t = ((TextView) v).getText();
			if (t.length() == 0 && ((TextView) v).getHint() != null) t = ((TextView) v).getHint();
			if (t.toString().trim().length() > 0) texts.add(t.toString().trim());
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), texts);
		}
	}
}
