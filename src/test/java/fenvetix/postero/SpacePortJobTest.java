/*
 * Drives the space port screens under Robolectric against the game server and checks ships,
 * credits and XP as both the app and the server record them. Each test first registers a player,
 * which sets pid; the credit helpers depend on pid because the pending-upload count is kept per
 * player. Activities are built by hand from the intents the previous screen started, and dialogs
 * are answered through confirm, which waits for their credit change to upload. GL renderers are
 * driven by calling their surface callbacks directly, and private fields are read through
 * reflection. The last two tests check ship JSON and the repair bot without any screen.
 */
package fenvetix.postero;

import static fenvetix.postero.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.opengl.GLSurfaceView;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import fenvetix.postero.drawable.Effects;
import fenvetix.postero.drawable.Lighting;
import fenvetix.postero.drawable.RepairBot;
import fenvetix.postero.provider.PositionedStaticModelLit4;
import fenvetix.postero.provider.Provider;
import fenvetix.postero.provider.ShipBuilder;
import fenvetix.postero.provider.ShipDef;
import fenvetix.postero.provider.SettingsDef;
import fenvetix.postero.provider.Vector3D;

/**
 * The space port against the game-server stand-in: a ship bought from SpacePort with credits and
 * saved, one upgraded and customised, and the rules these rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class SpacePortJobTest {

	private final Context app = RuntimeEnvironment.getApplication();
	/**
	 * Set by each test from registerPlayer before any helper runs; settled and serverCredits key
	 * their reads on it.
	 */
	private int pid;

	@Test
	public void buysAShipWithCreditsAndSavesItFromSpacePort() throws Exception {
		pid = TestSupport.registerPlayer(app, "Dock", true);
		// 2000 credits less the 1500 the Carver costs leaves the 500 asserted after the purchase.
		earn(2000, 600);
		ActivityController<SpacePort> portC = Robolectric.buildActivity(SpacePort.class).setup();
		SpacePort port = portC.get();
		waitFor(() -> spacePortGL(port) != null);
		port.findViewById(R.id.btnNew).performClick();
		// The New button starts the editor, and the editor starts the base picker for a result;
		// both intents are taken from the shadows in that order.
		EditPlayerShip editor = Robolectric.buildActivity(EditPlayerShip.class, shadowOf(port).getNextStartedActivity()).setup().get();
		Intent pick = shadowOf(editor).getNextStartedActivityForResult().intent;
		PlayerShipBases bases = Robolectric.buildActivity(PlayerShipBases.class, pick).setup().get();
		// Waits for the picker to load its bases before stepping; one step from the first base
		// reaches the Carver.
		waitFor(() -> text(bases, R.id.txtShipType).length() > 0);
		bases.findViewById(R.id.btnNextShip).performClick();
		assertEquals("Carver", text(bases, R.id.txtShipType));
		bases.findViewById(R.id.btnSelect).performClick();
		confirm(bases);
		assertTrue(bases.isFinishing());
		assertEquals(500, Provider.getPlayerState(app).getInt("credits"));

		// Hands the picker's result back to the editor by hand, since Robolectric does not return
		// it between separately built activities.
		shadowOf(editor).receiveResult(pick, Activity.RESULT_OK, shadowOf(bases).getResultIntent());
		// the new ship follows the starting Training Vessel
		waitFor(() -> Provider.getPlayerShips(app, false).optJSONObject(1) != null && Provider.getPlayerShips(app, false).optJSONObject(1).optInt("ID") > 0);
		assertEquals(R.drawable.ship_icon_glowy_2, shadowOf(((ImageView) editor.findViewById(R.id.ivShipIcon)).getDrawable()).getCreatedFromResId());
		((EditText) editor.findViewById(R.id.txtShipName)).setText("Hawk");
		editor.findViewById(R.id.btnSave).performClick();
		waitFor(editor::isFinishing);

		// Pausing and resuming makes the port reload its fleet so the saved ship can be tapped.
		portC.pause().resume();
		tapShip(port, "Carver");
		assertEquals("Hawk: power 16", text(port, R.id.txtShipName));
		// The port label comes from local data; this waits for the server copy to carry the new
		// name before CreditsSpent is checked.
		waitFor(() -> "Hawk".equals(Provider.getPlayerShips(app, true).optJSONObject(1).optString("Name")));
		JSONObject saved = Provider.getPlayerShips(app, false).getJSONObject(1);
		assertEquals(2, saved.getInt("ShipBaseID"));
		assertEquals(1500, saved.getInt("CreditsSpent"));
		assertEquals(500, serverCredits());
	}

	@Test
	public void upgradesAndCustomisesAShipFromSpacePort() throws Exception {
		pid = TestSupport.registerPlayer(app, "Forge", true);
		// No XP is given, so this test buys and upgrades only things that need none.
		earn(2000, 0);
		// a colour unlocked for the new ship, in the editor that bought it
		EditPlayerShip fresh = newShip(0);
		fresh.findViewById(R.id.btnCustomise).performClick();
		// Two seconds of main-looper time let the customise panel open before its grid is read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		row(fresh.findViewById(R.id.gvGlowColour), 0).performClick();
		fresh.getWindow().getDecorView().findViewById(R.id.btnUnlockForThisShip).performClick();
		// The unlock charge must finish uploading before the colour is picked again and saved.
		settled();
		row(fresh.findViewById(R.id.gvGlowColour), 0).performClick();
		fresh.findViewById(R.id.btnSave).performClick();
		waitFor(fresh::isFinishing);
		ActivityController<SpacePort> portC = Robolectric.buildActivity(SpacePort.class).setup();
		SpacePort port = portC.get();
		tapShip(port, "Crown");
		port.findViewById(R.id.btnModify).performClick();
		EditPlayerShip ed = Robolectric.buildActivity(EditPlayerShip.class, shadowOf(port).getNextStartedActivity()).setup().get();
		waitFor(() -> "Crown".equals(text(ed, R.id.txtBaseType)));
		// The preview view keeps its renderer in the private _renderer field; the surface calls
		// below run it without a GL thread, which exercises drawing on the loaded ship.
		GLSurfaceView.Renderer preview = (GLSurfaceView.Renderer) field(((ViewGroup) ed.findViewById(R.id.llPreview)).getChildAt(0), "_renderer");
		preview.onSurfaceCreated(null, null);
		preview.onSurfaceChanged(null, 800, 480);
		preview.onDrawFrame(null);

		ed.findViewById(R.id.btnUpgradePower).performClick();
		confirm(ed);
		// One power upgrade raises the generator from 20 to 21, as MaxEquipCredit shows later.
		assertEquals("5/21", text(ed, R.id.txtPowerBarLabel));
		ed.findViewById(R.id.btnSystems).performClick();
		prop(ed, 1, R.id.btnUpgrade);
		confirm(ed);
		ed.findViewById(R.id.btnHardware).performClick();
		// Hardware port 2 is bought and then given weapon 1; the second pair of clicks reopens
		// them to read the result.
		GridView ports = ed.findViewById(R.id.gvEquipWeapons), weapons = ed.findViewById(R.id.gvSpecialWeapons);
		row(ports, 2).performClick();
		confirm(ed);
		row(weapons, 1).performClick();
		confirm(ed);
		row(ports, 2).performClick();
		row(weapons, 1).performClick();
		assertEquals("Laser", ((TextView) row(ports, 2).findViewById(R.id.txtTitle)).getText());
		assertEquals("2/21", text(ed, R.id.txtPowerBarLabel));

		// the colour paid for stays unlocked for this ship; the next shows its lock
		ed.findViewById(R.id.btnCustomise).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(View.GONE, row(ed.findViewById(R.id.gvGlowColour), 0).findViewById(R.id.ivLocked).getVisibility());
		assertEquals(View.VISIBLE, row(ed.findViewById(R.id.gvGlowColour), 1).findViewById(R.id.ivLocked).getVisibility());
		preview.onDrawFrame(null);
		ed.findViewById(R.id.btnSave).performClick();
		waitFor(ed::isFinishing);

		// back in the port and reopened, the ship is as the server holds it: half of CreditsSpent for scrap
		portC.pause().resume();
		// Waits for the resumed port to hide Modify, so the tap that follows has to choose from
		// the reloaded fleet and cannot match the old selection.
		waitFor(() -> port.findViewById(R.id.btnModify).getVisibility() != View.VISIBLE);
		tapShip(port, "Crown");
		port.findViewById(R.id.btnModify).performClick();
		EditPlayerShip again = Robolectric.buildActivity(EditPlayerShip.class, shadowOf(port).getNextStartedActivity()).setup().get();
		waitFor(() -> "Crown".equals(text(again, R.id.txtBaseType)));
		again.findViewById(R.id.btnScrap).performClick();
		// 510 is half of the 1020 CreditsSpent that the server keeps for this ship.
		assertEquals("Scrap this ship for 510 credits?", text(again, R.id.message));

		// Five charges came off the 2000; only the first four are summed in CreditsSpent, which
		// leaves 880 on both sides.
		assertEquals(2000 - 20 - 200 - 500 - 300 - 100, Provider.getPlayerState(app).getInt("credits"));
		// the fleet as SpacePort shows it next, then as the server keeps it, after the starting Training Vessel
		JSONObject ship = Provider.getPlayerShips(app, false).getJSONObject(1);
		assertEquals(21, ship.getInt("MaxEquipCredit"));
		assertEquals(3, ship.getInt("HardwarePorts"));
		JSONObject fuel = ship.getJSONArray("equipProps").getJSONObject(0);
		assertEquals(6, fuel.getInt("MaxValue"));
		assertEquals(201, fuel.getInt("UpgradeCost"));
		assertEquals(1, ship.getJSONArray("weapons").getJSONObject(1).getInt("NumEquips"));
		// The ship's power is read from the local JSON and is 19.
		assertEquals(12 + 4 + 3, ShipBuilder.getPower(ship));
		// The red channel of the colour picked at grid index 0.
		assertEquals(0x1E / 255f, ShipDef.fromPlayerShip(ship).glowColour[0], 0.001f);
		// The server copy is read only after it has a Customisation entry, so the saved colour and
		// costs are all present.
		waitFor(() -> Provider.getPlayerShips(app, true).optJSONObject(1).has("Customisation"));
		ship = Provider.getPlayerShips(app, false).getJSONObject(1);
		assertEquals(20 + 200 + 500 + 300, ship.getInt("CreditsSpent"));
		assertEquals(201, ship.getJSONArray("equipProps").getJSONObject(0).getInt("UpgradeCost"));
		// The first type2 customisation lists this ship's ID among those it is unlocked for.
		assertEquals(ship.getInt("ID"), Provider.getPlayerShipCustomisations(app, true).getJSONArray("type2").getJSONObject(0)
				.getJSONArray("unlockedForShips").getInt(0));
		assertEquals(880, serverCredits());
	}

	@Test
	public void purchaseRefusedForTooFewCreditsOrTooLittleXP() throws Exception {
		pid = TestSupport.registerPlayer(app, "Pauper", true);
		// 1000 credits is short of the Carver's 1500; 600 XP stays below what the Raptor requires,
		// so its Select button is disabled.
		earn(1000, 600);
		// Opens the picker straight on base ID 2 in select mode, without going through the port or
		// the editor.
		Intent pick = new Intent(app, PlayerShipBases.class).putExtra("selectBase", true).putExtra("viewShipBaseID", 2);
		PlayerShipBases bases = Robolectric.buildActivity(PlayerShipBases.class, pick).setup().get();
		waitFor(() -> "Carver".equals(text(bases, R.id.txtShipType)));
		bases.findViewById(R.id.btnSelect).performClick();
		assertTrue(text(bases, R.id.message).contains("1500"));
		// Confirming a purchase the player cannot pay for leaves the picker open and the credits
		// unchanged.
		confirm(bases);
		assertFalse(bases.isFinishing());
		assertEquals(1000, Provider.getPlayerState(app).getInt("credits"));

		bases.findViewById(R.id.btnNextShip).performClick();
		assertEquals("Raptor", text(bases, R.id.txtShipType));
		assertFalse(bases.findViewById(R.id.btnSelect).isEnabled());
		assertEquals(1000, serverCredits());
	}

	@Test
	public void powerAndHardwareLimits() throws Exception {
		pid = TestSupport.registerPlayer(app, "Limit", true);
		earn(1000, 0);
		EditPlayerShip ed = newShip(0);
		ed.findViewById(R.id.btnSystems).performClick();
		// Props 1 to 4 are raised until their total reaches the generator's 20, so the bar reads
		// 0/20; fuel, prop 0, is left at its MaxValue of 5.
		for (int i = 0; i < 3; i++) prop(ed, 1, R.id.btnIncrease);
		prop(ed, 2, R.id.btnIncrease);
		prop(ed, 3, R.id.btnIncrease);
		prop(ed, 4, R.id.btnIncrease);
		// fuel stops at its MaxValue, hull at the generator's 20
		assertEquals(5, item(ed.findViewById(R.id.lvEquipProps), 0).getInt("Value"));
		assertEquals(3, item(ed.findViewById(R.id.lvEquipProps), 3).getInt("Value"));
		assertEquals("0/20", text(ed, R.id.txtPowerBarLabel));

		ed.findViewById(R.id.btnHardware).performClick();
		GridView ports = ed.findViewById(R.id.gvEquipWeapons);
		row(ports, 1).performClick();
		// Unequipping the weapon on port 1 frees its 2 power: 0/20 becomes 2/20.
		ed.findViewById(R.id.btnNone).performClick();
		assertEquals("2/20", text(ed, R.id.txtPowerBarLabel));
		// The two clicks use up the freed 2, so the weapon picked next has no power left and the
		// bar stays 0/20.
		prop(ed, 4, R.id.btnIncrease);
		prop(ed, 4, R.id.btnIncrease);
		row(ports, 1).performClick();
		row(ed.findViewById(R.id.gvSpecialWeapons), 0).performClick();
		assertEquals(1, item(ed.findViewById(R.id.gvSpecialWeapons), 0).getInt("NumEquips"));
		assertEquals("0/20", text(ed, R.id.txtPowerBarLabel));

		// Buying port 2 gives three ports, all enabled.
		row(ports, 2).performClick();
		confirm(ed);
		assertEquals(3, ports.getAdapter().getCount());
		for (int i = 0; i < 3; i++) assertTrue(item(ports, i).optBoolean("Enabled"));

		View upgrade = ed.findViewById(R.id.btnUpgradePower);
		int upgrades = 0;
		// Capped at 15 so a button that never disables cannot loop forever; the loop ends when the
		// generator hits its limit.
		for (; upgrades < 15 && upgrade.isEnabled(); upgrades++) {
			upgrade.performClick();
			confirm(ed);
		}
		// Ten upgrades take the generator from 20 to 30, and the 10 power left free shows as
		// 10/30.
		assertEquals(10, upgrades);
		assertEquals("10/30", text(ed, R.id.txtPowerBarLabel));
		// The 500 pays for the port; the ten power upgrades cost 20 through 29, which is
		// (20+29)*10/2 = 245, leaving 255.
		assertEquals(1000 - 500 - (20 + 29) * 10 / 2, Provider.getPlayerState(app).getInt("credits"));
	}

	@Test
	public void scrappedShipIsGoneFromTheFleet() throws Exception {
		pid = TestSupport.registerPlayer(app, "Breaker", true);
		// The Carver comes from the free-ship path, so the player has no credits before scrapping
		// it.
		newShip(1);
		SpacePort port = Robolectric.buildActivity(SpacePort.class).setup().get();
		tapShip(port, "Carver");
		port.findViewById(R.id.btnModify).performClick();
		EditPlayerShip ed = Robolectric.buildActivity(EditPlayerShip.class, shadowOf(port).getNextStartedActivity()).setup().get();
		waitFor(() -> "Carver".equals(text(ed, R.id.txtBaseType)));
		ed.findViewById(R.id.btnScrap).performClick();
		// 750 is half of 1500, the Carver's price in the first test.
		assertEquals("Scrap this ship for 750 credits?", text(ed, R.id.message));
		confirm(ed);
		assertTrue(ed.isFinishing());
		// only the starting Training Vessel is left
		assertEquals(1, Provider.getPlayerShips(app, false).length());
		assertEquals(750, Provider.getPlayerState(app).getInt("credits"));
		// Waits for the server to drop the ship before reading its credits.
		waitFor(() -> Provider.getPlayerShips(app, true).length() == 1);
		assertEquals(750, serverCredits());
	}

	@Test
	public void dockedShipsStayTappableWhenTheirRefreshCannotReachTheServer() throws Exception {
		pid = TestSupport.registerPlayer(app, "Adrift", true);
		ActivityController<SpacePort> portC = Robolectric.buildActivity(SpacePort.class).setup();
		SpacePort port = portC.get();
		waitFor(() -> spacePortGL(port) != null);
		// Makes the next resume reload the fleet, and the settings point the app at a closed
		// loopback port so that reload fails.
		Provider.setRefreshSpacePort();
		SettingsDef settings = Provider.getSettings(app);
		settings.serverIP = "127.0.0.1:1";
		Provider.saveSettings(app, settings);
		portC.pause().resume();
		waitFor(() -> ShadowToast.getLatestToast() != null);
		// The failure shows a toast with the generic error string, and the port keeps the fleet it
		// already had.
		assertEquals(app.getString(R.string.error), ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.text)).getText().toString());
		tapShip(port, "Training Vessel");
		assertTrue(text(port, R.id.txtShipName).startsWith("Training Vessel: power "));
	}

	@Test
	public void shipJsonReadByShipDefAndWrittenBackTheSame() throws Exception {
		// Props are listed in ID order 1 to 4, so the check below finds each one at ID-1.
		JSONObject ship = new JSONObject("{ID:7, Name:'Vega', ShipBaseID:2, HitRadius:0.215, DampenRate:1.75,"
				+ " equipProps:[{ID:1,Value:5,MaxMaxValue:8},{ID:2,Value:0,MaxMaxValue:8},{ID:3,Value:4,MaxMaxValue:9},{ID:4,Value:1,MaxMaxValue:7}],"
				+ " weapons:[{ID:1,Enabled:true,NumEquips:2,Power:2},{ID:3,Enabled:false,NumEquips:1,Power:3}]}");
		ShipDef def = ShipDef.fromPlayerShip(ship);
		JSONArray back = def.reflectProps();
		assertEquals(4, back.length());
		for (int i = 0; i < back.length(); i++) {
			JSONObject b = back.getJSONObject(i), p = ship.getJSONArray("equipProps").getJSONObject(b.getInt("ID") - 1);
			assertEquals(p.getInt("Value"), b.getInt("Value"));
			assertEquals(p.getInt("MaxMaxValue"), b.getInt("MaxMaxValue"));
		}
		// The enabled weapon with NumEquips 2 comes back as two ID 1 entries; the disabled ID 3
		// adds none.
		assertEquals("[{\"ID\":1},{\"ID\":1}]", def.reflectWeapons().toString());
		assertEquals(ShipBuilder.getPower(ship), def.getPower());

		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		// The details view is built from the ShipDef and from the raw JSON, and both must show the
		// same name and base.
		ShipDetailsView fromDef = new ShipDetailsView(a, def, R.layout.player_ship_details_ingame, R.layout.equip_property_item_ingame, new RelativeLayout(a));
		ShipDetailsView fromJson = new ShipDetailsView(a, ship, R.layout.player_ship_details_ingame, R.layout.equip_property_item_ingame, new RelativeLayout(a));
		for (ShipDetailsView v : new ShipDetailsView[]{fromDef, fromJson}) {
			assertEquals("Vega", ((TextView) v.getView().findViewById(R.id.txtShipName)).getText());
			assertEquals("Carver", ((TextView) v.getView().findViewById(R.id.txtShipType)).getText());
		}
	}

	/** The port's repair bot goes to a ship that is not docked, and home once no ship is left to repair. */
	@Test
	public void repairBotGoesToAnUndockedShipAndHomeWhenNoneIsLeft() {
		Lighting lights = new Lighting();
		ArrayList<PositionedStaticModelLit4> ships = new ArrayList<>();
		ships.add(new PositionedStaticModelLit4(null, new Vector3D(0f, 1f, 0f), lights));
		ships.add(new PositionedStaticModelLit4(null, new Vector3D(1f, 1f, 0f), lights));
		ArrayList<Integer> ids = new ArrayList<>(Arrays.asList(4, 5)), docked = new ArrayList<>(Arrays.asList(4));
		// the pick is random: each bot must find ship 5, the one left undocked
		RepairBot bot = null;
		// Sixteen bots all have to pick ship 5, which would be unlikely if a docked ship could be
		// picked.
		for (int n = 0; n < 16; n++) {
			bot = new RepairBot(0, null, null, null, new Effects(lights), lights, app);
			// about 2.3 s along x from home to 0.3 past the ship, 1 s across to it, then repairing
			for (int i = 0; i < 40; i++) bot.update(0.1f, ships, ids, docked);
			assertEquals(1.25f, bot.getLightPosition().x, 0.001f);
			assertEquals(1f, bot.getLightPosition().y, 0.001f);
		}
		// the last one, repairing ship 5, loses it
		bot.setShipRemoved(5);
		ArrayList<PositionedStaticModelLit4> none = new ArrayList<>();
		// 50 steps of 0.1 s with empty lists leave no target, so the bot ends at its home point
		// (-2.05, 0).
		for (int i = 0; i < 50; i++) bot.update(0.1f, none, new ArrayList<>(), new ArrayList<>());
		assertEquals(-2.05f, bot.getLightPosition().x, 0.001f);
		assertEquals(0f, bot.getLightPosition().y, 0.001f);
	}

	/** Credits and XP as games bring them: XP with the stats upload, credits as a delta, then the player read back. */
	private void earn(int credits, int xp) {
		// XP reaches the server only through the stats upload, so it is logged before
		// submitStats2.
		Provider.logAddPlayerXP(app, xp);
		Provider.submitStats2(app, null);
		Provider.logAddCredits(app, credits);
		settled();
		// The player state is downloaded only after settled, so the local state includes the new
		// credits.
		Provider.downloadPlayerState(app, pid);
	}

	/** A ship of the stand-in's base at baseIndex, made as the games list's free-ship redeem makes one; the editor stays open on it. */
	private EditPlayerShip newShip(int baseIndex) throws Exception {
		// Passing a shipBase extra makes the editor create and save a ship of that base when it
		// opens.
		Intent edit = new Intent(app, EditPlayerShip.class).putExtra("shipBase", Provider.getShipBases(app, false).getJSONObject(baseIndex).toString());
		EditPlayerShip ed = Robolectric.buildActivity(EditPlayerShip.class, edit).setup().get();
		// saved after the starting Training Vessel
		waitFor(() -> Provider.getPlayerShips(app, false).length() > 1 && Provider.getPlayerShips(app, false).optJSONObject(1).optInt("ID") > 0);
		return ed;
	}

	/** The space port's renderer is driven as its surface would, a frame before each tap, until a tap chooses a ship of that base. */
	private static void tapShip(SpacePort port, String baseName) throws Exception {
		// Both surface callbacks use 800x480, the same area the loops below tap across.
		waitFor(() -> spacePortGL(port) != null);
		SpacePortGL gl = spacePortGL(port);
		SpacePortRenderer r = (SpacePortRenderer) field(gl, "_renderer");
		r.onSurfaceCreated(null, null);
		r.onSurfaceChanged(null, 800, 480);
		View modify = port.findViewById(R.id.btnModify);
		// Reflection errors are wrapped because a BooleanSupplier cannot throw checked exceptions.
		// A tap counts only when Modify shows and the viewed ship is of the wanted base.
		BooleanSupplier chosen = () -> {
			try {
				JSONObject viewed = (JSONObject) field(port, "_viewedShip");
				return modify.getVisibility() == View.VISIBLE && viewed != null && baseName.equals(viewed.optString("BaseName"));
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		};
		// The grid runs from 20 with steps of 40: 20 columns by 12 rows, at most 240 taps. The
		// loop stops at the first tap that chooses the ship.
		for (int x = 20; x < 800 && !chosen.getAsBoolean(); x += 40) {
			for (int y = 20; y < 480 && !chosen.getAsBoolean(); y += 40) {
				// A frame is drawn before each tap, so picking uses the ship positions the
				// renderer currently holds.
				r.onDrawFrame(null);
				long t = SystemClock.uptimeMillis();
				gl.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
				gl.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
				// Runs the posted work the tap caused before the next check of chosen.
				shadowOf(Looper.getMainLooper()).idle();
			}
		}
		// Fails if no tap anywhere on the grid chose a ship of that base.
		assertTrue(chosen.getAsBoolean());
	}

	private static SpacePortGL spacePortGL(SpacePort port) {
		// The port places its GL view as the first child of llPortParent; this is null until the
		// port has added it.
		return (SpacePortGL) ((ViewGroup) port.findViewById(R.id.llPortParent)).getChildAt(0);
	}

	/** Taps the shown dialog's positive button, lets it animate away and its credits reach the server. */
	private void confirm(Activity a) {
		a.getWindow().getDecorView().findViewById(R.id.btnPositive).performClick();
		// The dialog's dismissal animation needs main-looper time before the next view is clicked.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		settled();
	}

	/** Waits until no credit change is left to upload (submit_credits answered). */
	private void settled() {
		// Reads the per-player count of unuploaded credit changes from PosteroPrefs; a missing key
		// counts as zero, so this also passes when nothing was queued.
		waitFor(() -> app.getSharedPreferences("PosteroPrefs", 0).getInt("NewCreditsNotUploaded" + pid, 0) == 0);
	}

	private int serverCredits() throws Exception {
		// Settling first keeps the download from returning a balance that pending local deltas
		// have not reached.
		settled();
		Provider.downloadPlayerState(app, pid);
		return Provider.getPlayerState(app).getInt("credits");
	}

	private static void prop(EditPlayerShip ed, int position, int button) {
		ListView lv = ed.findViewById(R.id.lvEquipProps);
		// A null convertView makes the adapter build a new row for that position, and the click
		// acts on that position's item.
		lv.getAdapter().getView(position, null, lv).findViewById(button).performClick();
	}

	private static View row(GridView grid, int position) {
		// Returns a newly built cell; clicks on it act through its listeners, since it is not the
		// cell on screen.
		return grid.getAdapter().getView(position, null, grid);
	}

	private static JSONObject item(android.widget.AdapterView<?> list, int position) {
		return (JSONObject) list.getAdapter().getItem(position);
	}

	private static String text(Activity a, int id) {
		// Searches the window's whole decor view, so views shown over the content, such as the
		// confirm dialog's message, are found as well.
		return ((TextView) a.getWindow().getDecorView().findViewById(id)).getText().toString();
	}

	private static Object field(Object o, String name) throws Exception {
		// getDeclaredField looks only at the object's own runtime class, so the field must be
		// declared there and not in a superclass.
		java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}
}
