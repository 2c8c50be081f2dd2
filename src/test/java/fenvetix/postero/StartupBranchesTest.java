/*
 * Exercises the start-up branches one at a time under Robolectric. It covers an empty call sign
 * that is refused, a registration that fails because nothing listens at the stored address, a
 * player found again by Play Games id after local data is wiped, a push token renewed after a
 * version change, and the offer to mail a logged error. Each test first points the app at the
 * local GameServer through TestSupport, directly or via registerPlayer. It then builds the screen
 * and polls the main looper for what background threads post back.
 */
package fenvetix.postero;

import static fenvetix.postero.TestSupport.nextStarted;
import static fenvetix.postero.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;

import fenvetix.postero.provider.Provider;
import fenvetix.postero.provider.SettingsDef;

/** The branches the start rests on: Startup's push token, MultiplayerEntry's sign-in and registration. */
@RunWith(RobolectricTestRunner.class)
public class StartupBranchesTest {

	private final Context app = RuntimeEnvironment.getApplication();

	/**
	 * Builds MultiplayerEntry and waits until sign-in has ended with the registration panel
	 * visible; only then are the call sign field and the Register button in play.
	 */
	private MultiplayerEntry signedInToRegister() {
		MultiplayerEntry entry = Robolectric.buildActivity(MultiplayerEntry.class).setup().get();
		waitFor(() -> entry.findViewById(R.id.rlRegister).getVisibility() == View.VISIBLE);
		return entry;
	}

	@Test
	public void emptyCallsignIsRefusedWithItsMessage() {
		TestSupport.useServer(app);
		MultiplayerEntry entry = signedInToRegister();
		entry.findViewById(R.id.btnRegister).performClick();
		// Runs whatever the click posted to the main looper before the field's error and the
		// started activities are read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(app.getString(R.string.callsign_error), ((EditText) entry.findViewById(R.id.txtCallsign)).getError().toString());
		// Nothing was started and no player ID was stored; 0 is what getPlayerID gives with no
		// player, as the test below shows after deletePlayerStateLocal.
		assertNull(shadowOf(entry).getNextStartedActivity());
		assertEquals(0, Provider.getPlayerID(app));
	}

	// no server answers at the stored address
	@Test
	public void registrationFailureIsShown() throws Exception {
		TestSupport.useServer(app);
		SettingsDef settings = Provider.getSettings(app);
		// Binds a loopback socket on a free port only to learn a port number, and closes it when
		// the try block ends, so the stored address names a port where nothing listens.
		try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			settings.serverIP = "127.0.0.1:" + closed.getLocalPort();
		}
		// Saved before the activity is built, so the entry screen registers against the dead
		// address.
		Provider.saveSettings(app, settings);
		MultiplayerEntry entry = signedInToRegister();
		((EditText) entry.findViewById(R.id.txtCallsign)).setText("Nova");
		entry.findViewById(R.id.btnRegister).performClick();
		// The error dialog is raised after the registration call fails off the main thread;
		// matching its title tells it apart from any other latest dialog.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() instanceof AlertDialog
				&& "Error during registration".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
		assertNull(shadowOf(entry).getNextStartedActivity());
		assertEquals(0, Provider.getPlayerID(app));
	}

	// app data cleared (a new install): the server knows the Play Games id and gives the player back
	@Test
	public void returningPlayerIsFoundAgainByGoogleId() throws Exception {
		// walkthroughDone is true so that the recovered player goes to the games list, not to
		// SpacePort.
		int id = TestSupport.registerPlayer(app, "Vega", true);
		String gid = Provider.getGoogleUserID(app);
		// Only the local copy is wiped; the server still holds the player under the Play Games id,
		// as after a fresh install.
		Provider.deletePlayerStateLocal(app);
		assertEquals(0, Provider.getPlayerID(app));

		MultiplayerEntry entry = Robolectric.buildActivity(MultiplayerEntry.class).setup().get();
		// With no local ID, the entry screen finds the player through the server; the asserts
		// check that the ID, call sign and Google id all come back locally.
		Intent next = nextStarted(entry);
		assertEquals(MultiplayerGamesActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(id, Provider.getPlayerID(app));
		assertEquals("Vega", Provider.getPlayerState(app).getString("callSign"));
		assertEquals(gid, Provider.getGoogleUserID(app));
	}

	// after an app update Startup asks for a new push token and sends it with the player's state
	@Test
	public void newTokenIsSentAfterAnAppUpdate() throws Exception {
		int id = TestSupport.registerPlayer(app, "Vega", true);
		// Startup keeps its push registration in a preferences file named after it; mode 0 is
		// MODE_PRIVATE.
		SharedPreferences gcm = app.getSharedPreferences("Startup", 0);
		// commit writes synchronously, so both values are on disk before Startup reads them; the
		// stored appVersion of 81 is what the test expects Startup to replace with 82.
		gcm.edit().putString("registration_id", "old-token").putInt("appVersion", 81).commit();
		Robolectric.buildActivity(Startup.class).setup();
		// The token request runs off the main thread, so the test polls until the stored token is
		// no longer the old one.
		waitFor(() -> !"old-token".equals(gcm.getString("registration_id", null)));
		assertEquals(82, gcm.getInt("appVersion", 0));
		String token = gcm.getString("registration_id", null);
		// Sending the token to the server is asynchronous too, so each poll downloads the player
		// state again and compares its registrationID with the token read once just above.
		waitFor(() -> Provider.downloadPlayerState(app, id) && token.equals(Provider.getPlayerState(app).optString("registrationID")));
	}

	@Test
	public void newErrorsOfferToSendTheErrorLog() {
		TestSupport.useServer(app);
		// An error is logged before the entry screen opens, so on start the screen shows the
		// prompt whose title is checked below.
		Provider.logError2(app, new IllegalStateException("hull breach"), "in test");
		MultiplayerEntry entry = Robolectric.buildActivity(MultiplayerEntry.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(app.getString(R.string.erros_found_title), ((TextView) entry.findViewById(R.id.title)).getText().toString());
		entry.findViewById(R.id.btnPositive).performClick();
		// idleFor advances the looper clock two seconds, so delayed posts from the positive button
		// run before the started intent is read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		Intent chooser = nextStarted(entry);
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser carries the ACTION_SEND intent in EXTRA_INTENT, and that intent's text must
		// include the logged exception's message.
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("hull breach"));
	}
}
