package fenvetix.postero;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import fenvetix.postero.drawable.ModelLit4;
import fenvetix.postero.drawable.Ship;
import fenvetix.postero.drawable.Sprite;
import fenvetix.postero.drawable.objdata.ShipRingVerts;
import fenvetix.postero.drawable.objdata.ShipTwoVerts;
import fenvetix.postero.provider.Game;
import fenvetix.postero.provider.GameEventListener;
import fenvetix.postero.provider.GamePlayer;
import fenvetix.postero.provider.IRecordable;
import fenvetix.postero.provider.IWeapon;
import fenvetix.postero.provider.Level;
import fenvetix.postero.provider.MineExplodedListener;
import fenvetix.postero.provider.OptionsDef;
import fenvetix.postero.provider.PlayerDef;
import fenvetix.postero.provider.ProjectileCollisionListener;
import fenvetix.postero.provider.Provider;
import fenvetix.postero.provider.ShipBuilder;
import fenvetix.postero.provider.ShipDef;
import fenvetix.postero.provider.ShipDestroyedListener;
import fenvetix.postero.provider.SoundProvider;
import fenvetix.postero.provider.TextureUtils;
import fenvetix.postero.provider.WeaponCollisionListener;
import fenvetix.postero.provider.WeaponExpiredListener;
import fenvetix.postero.provider.WeaponType;

public class MyRenderer implements GLSurfaceView.Renderer {


	public static enum TouchMode {none, startTurn, aim, startAim, startThrust, thrust, awaitingResponse, secondaryFireWeapon, setTarget, pendingWeapon, replay, selectShip }

	private boolean _blnReplay = false;
	private boolean _restoringPartialTurn = false;
	private JSONObject _savedState = null;
	private static long _simulationAge = 0;
	public static float[][] teamColours = new float[][] {
		new float[] { 1.0f, 0.0f, 0.0f, 1.0f},
		new float[] { 0.0f, 1.0f, 0.0f, 1.0f},
		new float[] { 0.45f, 0.45f, 1.0f, 1.0f},
		new float[] { 0.91f, 0.89f, 0.13f, 1.0f}};
	private JSONArray _offlineShips = null;
	private Handler dampenHandler = null;

	private int lastAShip;

	private TouchMode touchMode;
	private Game theGame;
	private String prevFrame = null;
	private float turnTimeMove;
	private float turnTimeShoot;
	private Context _context;

	private ModelLit4 _droneModel;
	private Sprite _torpedoSprite;
	private Sprite _torpedoFlare;
	private Sprite _areaChargeSprite;
	private Sprite _clusterSprite;
	private Sprite _cannonSprite;
	private Sprite _laserTerminalSprite;
	private Sprite _damperSprite;
	private Sprite _thrustSprite;
	private int _envMapID;
	private HashMap<Integer, ModelLit4> playerShipModels;
	private HashMap<Integer, ModelLit4> playerShipRingModels;
	private HashMap<Integer, ShipDef> playerShipDefs;
	private Level _levelDef;
	private OptionsDef _options;
	private HashMap<Integer, Integer> preLoadedTextures;
	private int[] _emissionNebPixels;
	private ShipBuilder _shipBuilder;
	private JSONArray _multiplayers;
	private boolean introMode = false;
	private ArrayList<IRecordable> currentRecordItems;
	private boolean _blnEnableRecording;
	ReentrantReadWriteLock weaponsThreadLock;
	private boolean blnSimPaused = false;
	private long _lastSimulationAge = 0;
	private WeaponExpiredListener weaponExpired;
	private ProjectileCollisionListener projectileCollision;
	private WeaponCollisionListener nonProjectileWeaponCollision;
	private MineExplodedListener mineExploded;
	private ShipDestroyedListener shipDestroyed;
	private GameEventListener gameEventListener;
	private SoundProvider c_soundProvider;

	private void buildNewGame()
	{
		// The weapon list is replaced under the write lock because other threads read
		// activeWeapons under this lock. New ships receive the fresh list, so it must be swapped
		// before any are built.
		weaponsThreadLock.writeLock().lock();
		try
		{
			theGame.activeWeapons = new ArrayList<>();
		}
		finally
		{
			weaponsThreadLock.writeLock().unlock();
		}
		ModelLit4 shipModel;
		ModelLit4 ringModel;
		
		// Detail 0 and 1 load the textured ship; higher values use an untextured, flat-coloured
		// ship with only the ring keeping its environment map.
		if (_options.detail <= 1)
		{

			shipModel = new ModelLit4(ShipTwoVerts.ship_twoVerts, ShipTwoVerts.ship_twoNormals, null, ShipTwoVerts.ship_twoTexCoords, ShipTwoVerts.ship_twoGlowTexCoords, TextureUtils.loadTexture2(_context, R.drawable.metal, _options.textureDetail), TextureUtils.loadTexture2(_context, R.drawable.ship_two_glow_map, _options.textureDetail), TextureUtils.loadTexture2(_context, _envMapID, _options.textureDetail), TextureUtils.loadTexture2(_context,R.drawable.normal, _options.textureDetail), null, new float[]{0, 1, 0.4f, 1}, 0.43f, _options.enableLighting);
			ringModel = new ModelLit4(ShipRingVerts.ship_ring_lowVerts, ShipRingVerts.ship_ring_lowNormals, null, ShipRingVerts.ship_ring_lowTexCoords, null, null, null, TextureUtils.loadTexture2(_context, _envMapID, _options.textureDetail), null, null, null, 0.43f, _options.enableLighting);
		}
		else
		{
			shipModel = new ModelLit4(ShipTwoVerts.ship_twoVerts, ShipTwoVerts.ship_twoNormals, null, null, null, null, null, null, null, null, new float[]{0, 1, 0.4f, 1}, 0.43f, _options.enableLighting);
			ringModel = new ModelLit4(ShipRingVerts.ship_ring_lowVerts, ShipRingVerts.ship_ring_lowNormals, null, null, null, null, null, TextureUtils.loadTexture2(_context, _envMapID, _options.textureDetail), null, null, null, 0.43f, _options.enableLighting);
		}

		theGame.players = new ArrayList<GamePlayer>();
		GamePlayer newPlayer;
		boolean firstPlayer = true;
		int teamColourIndex = 0;
		JSONArray playerShipsToLoad;
		JSONObject playerShip;
		int humanCount = 0;
		for (PlayerDef GED_PlayerDef : _levelDef.players)
		{
			newPlayer = null;
			playerShipsToLoad = null;
			try
			{
				// Online seating applies only when the first multiplayer entry has an "id".
				// Players are then matched to entries by humanCount, so bots consume no entry and
				// the Nth human level slot takes the Nth entry.
				if (_multiplayers != null && _multiplayers.length() > 0 && _multiplayers.getJSONObject(0).has("id"))
				{
					// A JSONException here, including an index past the end of _multiplayers, is
					// only logged. newPlayer is then still null and the inventory clone below
					// throws a NullPointerException.
					playerShip = _multiplayers.getJSONObject(humanCount);
					newPlayer = new GamePlayer(playerShip.getInt("id"), theGame, GED_PlayerDef.isBot, GED_PlayerDef.botSkill);
					newPlayer.name = playerShip.getString("name");
					if (playerShip.has("ships"))
						playerShipsToLoad = playerShip.getJSONArray("ships");
				}
				else
				{
					int playerID;
					if (_levelDef._isMission && !GED_PlayerDef.isBot && GED_PlayerDef.playerID > 0)
						playerID = GED_PlayerDef.playerID;
					else
						playerID = Provider.getNewID();
					newPlayer = new GamePlayer(playerID, theGame, GED_PlayerDef.isBot, GED_PlayerDef.botSkill);
					newPlayer.name = GED_PlayerDef.name;
					// Saved offline loadouts are indexed by human count too; bots always get their
					// ships from the level definition.
					if (_offlineShips != null && !GED_PlayerDef.isBot)
						playerShipsToLoad = _offlineShips.getJSONArray(humanCount);
					// Any offline build switches recording off, so ships created afterwards are
					// not added to currentRecordItems.
					_blnEnableRecording = false;
				}
			} catch (JSONException e)
			{
				String strTo = "_multiplayer.toString() error";
				try
				{
					strTo = _multiplayers.toString();
				} catch (Exception e1)
				{
				}
				Provider.logError2(_context.getApplicationContext(), e, "Object _multiplayers: "+strTo);
			}
			newPlayer.inventory = _levelDef.inventory.clone();
			// Colour follows level slot order, not player ID. More than four level players would
			// run past teamColours.
			newPlayer.teamColour = teamColours[teamColourIndex];
			newPlayer.ships = new ArrayList<>();
			if (newPlayer.inventory.hasItem(WeaponType.torpedo))
				newPlayer.selectedWeaponType = WeaponType.torpedo;
			else
				newPlayer.selectedWeaponType = WeaponType.laser;

			// Offline, the first level slot becomes the active player. Online, it is the first
			// player whose ID matches the local player ID, and later matches are ignored.
			if (_multiplayers == null && firstPlayer)
				theGame.activePlayer = newPlayer;
			else if (newPlayer.getID() == Provider.getPlayerID(_context) && theGame.activePlayer == null)
				theGame.activePlayer = newPlayer;

			teamColourIndex++;

			if (!GED_PlayerDef.isBot)
				humanCount++;
			int shipCount = 0;
			// Each player's ships share one model slot; a saved-ship entry whose ID has no cached
			// models leaves the previous ship's models in place, and only a null slot falls back
			// to the default ship and ring.
			boolean firstShip = true;
			// kept for the player's following ships unless replaced
			ModelLit4 playerShipModel = null;
			ModelLit4 playerRingModel = null;
			float totalNewPlayerEnergy = 0.0f;
			for (ShipDef GED_ShipDef : GED_PlayerDef.ships)
			{
				// A saved loadout overrides the level ship only while entries remain. Extra level
				// ships beyond the saved list use the built model when baseID is positive,
				// otherwise the models kept from the previous ship.
				if (playerShipsToLoad != null && shipCount < playerShipsToLoad.length())
				{
					playerShip = null;
					try
					{
						playerShip = playerShipsToLoad.getJSONObject(shipCount);
						if (playerShip != null)
						{
							int shipID = playerShip.getInt("ID");
							if (playerShipModels.containsKey(shipID) && playerShipRingModels.containsKey(shipID))
							{
								playerShipModel = playerShipModels.get(shipID);
								playerRingModel = playerShipRingModels.get(shipID);
							}
						}
					} catch (JSONException e)
					{

						String strTo2 = "playerShip.toString() error";
						try
						{
							strTo2 = "playerShip: " + playerShip.toString();
						} catch (Exception e1)
						{
						}
						Provider.logError2(_context.getApplicationContext(), e, strTo2);

					}
				}
				else if (GED_ShipDef.baseID > 0)
				{
					playerShipModel = _shipBuilder.buildShipModel(GED_ShipDef, _envMapID, 1.0f);
				}
				if (playerShipModel == null)
					playerShipModel = shipModel;
				if (playerRingModel == null)
					playerRingModel = ringModel;


				Ship newShip = new Ship(Provider.getNewID(), newPlayer.getID(), GED_ShipDef, theGame.bodies, theGame.activeWeapons, theGame.powerUps, theGame.mines, theGame.targets, theGame.asteroidField, projectileCollision, shipDestroyed, theGame.theLighting, newPlayer.teamColour, playerShipModel, playerRingModel, _damperSprite, _thrustSprite, preLoadedTextures.get(R.drawable.debris_cloud2), preLoadedTextures.get(R.drawable.laser), preLoadedTextures.get(R.drawable.hull_shield), _context, c_soundProvider);
				// The order matters: the per-level dampen overrides are applied before bots are
				// forced to undampened flight, so bots end undampened even on level 1003.
				if (_levelDef.ID == 1003)
					newShip.overrideFlightDampen(true);
				if (_levelDef.ID == 1007)
					newShip.overrideFlightDampen(false);
				// Fuel is reset before the boost, so the boost on levels 1003 and 1013 applies on
				// top of the fresh fuel value.
				newShip.resetFuel();
				if (_levelDef.ID == 1003 || _levelDef.ID == 1013)
					newShip.setFuelBoost(5.0f);
				if (GED_PlayerDef.isBot)
					newShip.overrideFlightDampen(false);
				newShip.setDampenHandler(dampenHandler);
				// Offline, every ship reports game events. Online, only the local player's ships
				// do.
				if (_multiplayers == null || newPlayer.getID() == Provider.getPlayerID(_context))
				{
					newShip.setGameEventListener(gameEventListener);
				}

				newPlayer.ships.add(newShip);
				if (_blnEnableRecording)
					currentRecordItems.add(newShip);
				// One step at 1/30 s with time 0 builds the ship's matrices before the first draw.
				newShip.Simulate(0, 1.0 / 30.0); //1 frame to update matrices

				shipCount++;

				if (firstPlayer)
					firstPlayer = false;
				// Only the player's first ship becomes active and applies its definition to the
				// inventory.
				if (firstShip)
				{
					newPlayer.setActiveShip(newShip);
					newPlayer.inventory.applyPlayerShip(newShip.getShipDef());
					firstShip = false;
				}
				// Starting energy is the sum over all the player's ships, e.g. two ships at 50 and
				// 30 give 80.
				totalNewPlayerEnergy = totalNewPlayerEnergy + GED_ShipDef.startingEnergy;



				}
			newPlayer.setStartingEnergy(totalNewPlayerEnergy);
			theGame.players.add(newPlayer);
			// The same model maps are passed again for every player; the last call simply wins.
			theGame.setShipModels(playerShipModels, playerShipRingModels, playerShipDefs);

		}
	}

	/**
	 * First half of a restore: it reads the saved timing and flags and creates the Game.
	 * buildGameFromState must run afterwards to fill it.
	 */
	private void startBuildGameFromState()
	{
		try
		{
			_lastSimulationAge = _simulationAge = _savedState.getLong("simulationAge");
			// Replay and intro keep their own touch mode instead of the saved one.
			if (!_blnReplay && !introMode)
				touchMode = TouchMode.valueOf(_savedState.getString("touchMode"));
			turnTimeMove = (float) _savedState.getDouble("turnTimeMove");
			turnTimeShoot = (float) _savedState.getDouble("turnTimeShoot");
			// A replay always starts paused, whatever the saved flag.
			if (_blnReplay)
				blnSimPaused = true;
			else
				blnSimPaused = _savedState.getBoolean("blnSimPaused");
			theGame = new Game(_savedState.getJSONObject("game").getInt("id"), _context, preLoadedTextures, _envMapID, _levelDef, projectileCollision, nonProjectileWeaponCollision, weaponExpired, shipDestroyed, dampenHandler, mineExploded, 1.0 / 30.0, _simulationAge, _multiplayers, c_soundProvider);
			if (gameEventListener != null)
				theGame.setGameEventListener(gameEventListener);
		} catch (JSONException e)
		{
			String strTo = "_savedState.toString() error";
			try
			{
				strTo = "_savedState: " + _savedState.toString();
			} catch (Exception e1)
			{
			}
			Provider.logError2(_context.getApplicationContext(), e, strTo);
		}
	}

	/**
	 * Second half of a restore. It needs theGame from startBuildGameFromState and sets models and
	 * sprites before restoring state, which builds ships and weapons from them.
	 */
	private void buildGameFromState()
	{
		try
		{
			// Clearing prevFrame makes the next recorded frame start afresh rather than diff
			// against a stale one.
			prevFrame = null;

			theGame.setShipModels(playerShipModels, playerShipRingModels,
					playerShipDefs);
			theGame.setSprites(_torpedoSprite, _torpedoFlare, _areaChargeSprite, _clusterSprite, _cannonSprite, _laserTerminalSprite, _droneModel);
			theGame.restoreStateJSON(_savedState.getJSONObject("game"), this._restoringPartialTurn);
			for (GamePlayer player : theGame.players)
			{
				if (player.ships != null)
				{
					for (Ship sh : player.ships)
					{
						// Restored ships are always recorded here, unlike buildNewGame, which
						// checks _blnEnableRecording.
						currentRecordItems.add(sh);
						if (_emissionNebPixels != null)
							sh.setEmissionNebPixels(_emissionNebPixels, 512, 512, 1.1f);
					}
				}
			}
			for (IWeapon w: theGame.activeWeapons)
			{
				// Only weapons that implement IRecordable are recorded.
				if (w instanceof IRecordable)
					currentRecordItems.add((IRecordable)w);
			}
			// This assumes activePlayer was restored; lastAShip keeps its old value when there is
			// no active ship.
			if (theGame.activePlayer.activeShip != null)
				lastAShip = theGame.activePlayer.activeShip.getID();
		}
		catch (JSONException e)
		{
			Provider.logError2(_context.getApplicationContext(), e, "");
		}

	}


	
	

}
