/*
 * Checks that SettingsDef falls back to its built-in server address when the "PosteroPrefs"
 * preferences hold no "ServerIPSetting" value.
 */
package fenvetix.postero.provider;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ServerSettingTest {

	private static SharedPreferences prefs(Context ctx) {
		return ctx.getSharedPreferences("PosteroPrefs", Context.MODE_PRIVATE);
	}

	@Test
	public void defaultServerIsUsedWhenNoneIsStored() {
		Context ctx = RuntimeEnvironment.getApplication();
		// Removed first so a value left by another test run cannot hide the default.
		prefs(ctx).edit().remove("ServerIPSetting").commit();
		assertEquals("game-server.example", new SettingsDef(prefs(ctx)).serverIP);
	}
}
